/*
 * Applies a time picked in a MaterialTimePicker as the widget's start or end time. A caseIndex of
 * 0 casts the activity to the day-and-week settings screen; any other value casts it to the
 * month-by-week screen, and a cast to the wrong type throws. Each path reads the picker's hour and
 * minute, rejects some orderings against the other bound, and saves a theme copy. It then writes
 * the time into the activity's time object, formats it into a text view and redraws.
 */
package app.widget.settings2

import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import app.ui.DayAndWeekBinding

class TimePickerClickListener(
    private val isStartTime: Boolean,
    private val activity: AppCompatActivity,
    private val timePicker: MaterialTimePicker,
    private val caseIndex: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (caseIndex) {
            0 -> {
                val activity = activity as DayAndWeekWidgetSettingsActivityBase
                if (isStartTime) {
                    val hour = timePicker.hour
                    val minutes = timePicker.minute

                    // The start is accepted if the end hour is 0, the end minute is 0, or the new
                    // hour is at most the end hour. Only hours are compared. With an end of 17:30,
                    // a start of 18:00 is rejected but 17:45 is accepted. With an end of 17:00,
                    // any start is accepted.
                    if (
                        (activity.endTime().hour == 0)
                        || (activity.endTime().minute == 0)
                        || (hour <= activity.endTime().hour)
                    ) {
                        activity.calendarViewModel.setTheme(
                            activity.currentTheme().copy(
                                startHour = hour,
                                startMinute = minutes
                            )
                        )
                        // The time object is updated after the theme, so toMillis below formats
                        // the new start rather than the old one.
                        activity.startTime().hour = hour
                        activity.startTime().minute = minutes
                        val timeMillis = activity.startTime().toMillis(true)
                        val format24Hour = DateUtils.FORMAT_24HOUR

                        // This path takes 12- or 24-hour format from the theme's use24H flag. The
                        // month path takes it from the system setting instead.
                        val flags = DateUtils.FORMAT_SHOW_TIME or
                                (if (activity.currentTheme().use24H) format24Hour else DateUtils.FORMAT_12HOUR)

                        val startTimeString = DateUtils.formatDateTime(activity, timeMillis, flags)
                        (activity.binding!!.content as DayAndWeekBinding).startHourTextview.text = startTimeString
                        activity.refreshPreview()

                        // Picks that fall exactly on the hour do not call onMinutesSelected.
                        if (minutes != 0) {
                            activity.onMinutesSelected()
                        }
                    }
                } else {
                    val hour = timePicker.hour
                    val minutes = timePicker.minute

                    // An end hour of 0 always passes. Any other end hour below the start hour
                    // returns without changes. An equal hour passes whatever the minutes, so with
                    // a start of 9:30, an end of 9:00 is accepted and 8:00 is rejected.
                    if (hour != 0 && hour < activity.startTime().hour) return

                    activity.calendarViewModel.setTheme(
                        activity.currentTheme().copy(
                            endHour = if (hour == 0) 24 else hour,
                            endMinute = minutes
                        )
                    )
                    activity.endTime().hour = hour
                    activity.endTime().minute = minutes
                    val timeMillis = activity.endTime().toMillis(true)
                    val format24Hour = DateUtils.FORMAT_24HOUR

                    val flags = DateUtils.FORMAT_SHOW_TIME or
                            (if (activity.currentTheme().use24H) format24Hour else DateUtils.FORMAT_12HOUR)

                    val endTimeString = DateUtils.formatDateTime(activity, timeMillis, flags)
                    (activity.binding!!.content as DayAndWeekBinding).endHourTextview.text = endTimeString
                    activity.refreshPreview()

                    if (minutes != 0) {
                        activity.onMinutesSelected()
                    }
                }
            }

            else -> {
                val activity = activity as MonthByWeekWidgetSettingsActivityBase
                if (isStartTime) {
                    val hour = timePicker.hour
                    val minutes = timePicker.minute

                    // In this path getTimeInstance holds the end time (the end branch writes it)
                    // and getTimeUtc holds the start. A start is rejected only when the end has
                    // both a nonzero hour and a nonzero minute and the new hour is later. With an
                    // end of 17:30, a start of 18:00 returns; with an end of 17:00, it is
                    // accepted.
                    if (activity.getTimeInstance().hour != 0) {
                        if (activity.getTimeInstance().minute != 0) {
                            if (hour > activity.getTimeInstance().hour) return
                        }
                    }

                    activity.getThemeViewModel().setTheme(
                        activity.getThemeVO().copy(
                            startHour = hour,
                            startMinute = minutes
                        )
                    )
                    activity.getTimeUtc().hour = hour
                    activity.getTimeUtc().minute = minutes

                    val timeMillis = activity.getTimeUtc().toMillis(true)
                    val format24Hour = DateUtils.FORMAT_24HOUR

                    val flags = DateUtils.FORMAT_SHOW_TIME or
                            (if (DateFormat.is24HourFormat(activity)) format24Hour else DateUtils.FORMAT_12HOUR)

                    activity.binding!!.advanced.startHourTextview.text =
                        DateUtils.formatDateTime(activity, timeMillis, flags)
                    activity.refreshWidget()
                } else {
                    val hour = timePicker.hour
                    val minutes = timePicker.minute

                    // This applies the same rule as the day-and-week end check, here measured
                    // against the start held in getTimeUtc.
                    if (hour != 0 && hour < activity.getTimeUtc().hour) return

                    activity.getThemeViewModel().setTheme(
                        activity.getThemeVO().copy(
                            endHour = hour,
                            endMinute = minutes
                        )
                    )
                    activity.getTimeInstance().hour = hour
                    activity.getTimeInstance().minute = minutes

                    val timeMillis = activity.getTimeInstance().toMillis(true)
                    val format24Hour = DateUtils.FORMAT_24HOUR

                    val flags = DateUtils.FORMAT_SHOW_TIME or
                            (if (DateFormat.is24HourFormat(activity)) format24Hour else DateUtils.FORMAT_12HOUR)

                    activity.binding!!.advanced.endHourTextview.text =
                        DateUtils.formatDateTime(activity, timeMillis, flags)
                    // This screen redraws through refreshWidget. Nothing here calls
                    // onMinutesSelected, whatever minute was picked.
                    activity.refreshWidget()
                }
            }
        }
    }
}
