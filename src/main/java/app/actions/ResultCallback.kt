package app.actions

import android.appwidget.AppWidgetManager
import android.content.Intent
import app.calendar.CalendarUtils
import app.calendar.ListEvent
import app.preferences.SettingsFragment
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity
import java.util.Calendar
import java.util.TimeZone
// Imports of the parked branches below:
import app.calendar.CalendarPriorityItem
import app.calendar.CalendarEvent
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * kind picks the owner cast: 0 is the priority dialog, 1 is settings, 2 is month widget settings,
 * and any other value is today widget settings. An owner of the wrong type throws
 * ClassCastException.
 */
class ResultCallback(val owner: Any, val kind: Int) : Function1<Any?, Unit> {
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> (owner as CalendarPriorityDialogFragment).run {
                (result as List<CalendarPriorityItem>?).let {
                    adapter.items.apply {
                        // A null result leaves the list empty.
                        clear()
                        it?.let { addAll(it) }
                    }
                    // Notifies the adapter's observers that the whole data set changed
                    adapter.notifyDataSetChanged()
                }
            }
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
            2 -> (owner as MonthByWeekWidgetSettingsActivityBase).run {
                (result as List<CalendarEvent>?).let {
                    // The preview draws the loaded events at its next refresh.
                    eventList = it
                    refreshWidget()
                }
            }
            else -> (owner as TodayWidgetSettingsActivity).run {
                (result as List<ListEvent>?).let {
                    // A null result leaves events null. Otherwise the list keeps all-day events
                    // that cover today and timed events that have not yet ended.
                    events = it?.let {
                        arrayListOf<ListEvent>().apply {
                            // Both calendars use the widget's time zone, so "today" follows that
                            // zone, not the device's.
                            Calendar.getInstance(TimeZone.getTimeZone(timeZoneId as String)).let { today ->
                                val todayJulianDay = CalendarUtils.getJulianDay(today)

                                Calendar.getInstance(TimeZone.getTimeZone(timeZoneId as String)).let { tomorrow ->
                                    CalendarUtils.addDay(tomorrow)
                                    CalendarUtils.toStartOfDay(tomorrow)
                                    it.forEach {
                                        when {
                                            it.allDay -> {
                                                // The range is inclusive at both ends. Example: an
                                                // event spanning days 10 to 12 is kept on days 10,
                                                // 11 and 12.
                                                if (it.startDay <= todayJulianDay && it.endDay >= todayJulianDay) {
                                                    add(it)
                                                }
                                            }
                                            else -> {
                                                // A timed event still running that starts no later
                                                // than today is kept, as on the widget (TodayEventsLoader).
                                                if (it.end >= today.timeInMillis && it.startDay <= todayJulianDay) {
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
        }
    }
}
