package app.actions

import android.appwidget.AppWidgetManager
import android.content.Intent
import app.preferences.SettingsFragment
// Imports of the parked branches below:
// import app.calendar.CalendarEvent
// import app.calendar.CalendarPriorityItem
// import app.dates.CalendarUtils
// import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
// import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity
// import java.util.Calendar
// import java.util.TimeZone

/**
 * kind picks the owner cast: 0 is the priority dialog, 1 is settings, 2 is month widget settings,
 * and any other value is today widget settings. An owner of the wrong type throws
 * ClassCastException.
 */
class ResultCallback(val owner: Any, val kind: Int) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (kind) {
            // Parked until the calendar priority dialog joins the build (its issue): CalendarPriorityDialogFragment
            // is not compiled yet.
            /*
            0 -> (owner as CalendarPriorityDialogFragment).run {
                (result as List<CalendarPriorityItem>?).let {
                    adapter.items.apply {
                        // A null result leaves the list empty.
                        clear()
                        it?.let { addAll(it) }
                    }
                    // Notifies the adapter's observers that the whole data set changed
                    adapter.c.b()
                }
            }
            */
            1 -> (owner as SettingsFragment).run {
                (result as Int)
                    .let { colorTheme ->
                        preferences.edit().putInt("preferences_app_palette_theme", colorTheme)
                            .apply()

                        colorPickerDialog = null

                        requireActivity().let { context ->
                            settingsStoreLazy.value.getWidgetComponents(context).forEach {
                                // Each widget component gets an explicit update broadcast so it
                                // redraws with the new palette. The component is named, so its
                                // class is not loaded here.
                                Intent().apply {
                                    component = it.componentName
                                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                                }.let { context.sendBroadcast(it) }
                            }
                        }
                    }
            }
            // Parked until the month and today widget settings screens join the build (their issue):
            // MonthByWeekWidgetSettingsActivityBase and TodayWidgetSettingsActivity are not compiled yet.
            /*
            2 -> (owner as MonthByWeekWidgetSettingsActivityBase).run {
                (result as List<CalendarEvent>?).let {
                    holidays = it
                    monthPreview?.holidays = it
                    refreshPreview()
                }
            }
            else -> (owner as TodayWidgetSettingsActivity).run {
                (result as List<CalendarEvent>?).let {
                    // A null result leaves events null. Otherwise the list keeps all-day events
                    // that cover today and timed events that start at or after now.
                    events = it?.let {
                        arrayListOf<CalendarEvent>().apply {
                            // Both calendars use the widget's time zone, so "today" follows that
                            // zone, not the device's.
                            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId.value)).let { today ->
                                val todayJulianDay = CalendarUtils.getJulianDay(today)

                                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId.value)).let { tomorrow ->
                                    CalendarUtils.toNextDay(tomorrow)
                                    CalendarUtils.toStartOfDay(tomorrow)
                                    it.forEach {
                                        when {
                                            it.isAllDay -> {
                                                // The range is inclusive at both ends. Example: an
                                                // event spanning days 10 to 12 is kept on days 10,
                                                // 11 and 12.
                                                if (it.startDay <= todayJulianDay && it.endDay >= todayJulianDay) {
                                                    add(it)
                                                }
                                            }
                                            else -> {
                                                // A timed event that started before now is dropped,
                                                // even if it is still running.
                                                if (it.startTimeMillis >= today.timeInMillis) {
                                                    add(it)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    updatePreview()
                }
            }
            */
        }
    }
}
