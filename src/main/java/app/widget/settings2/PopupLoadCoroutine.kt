package app.widget.settings2

import android.content.SharedPreferences
import app.calendar.data.EventQuery
import app.calendar.data.EventRepository
import app.calendar.data.TimeZoneSource
import app.calendar.data.EventComparator
import app.calendar.data.SortOptionsParser
import app.preferences.RunnableTask
import app.time.CalendarUtils
import app.util.HolidayMapLoader
import com.google.android.gms.internal.ads.a_2
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the events of the selected day for the popup's widget, sorts them by
 * the widget's settings and posts the result to the UI thread.
 */
class PopupLoadCoroutine(private val activity: PopupEventListActivity) {

    suspend fun load() {
        val timezoneId = (activity.dateView.value as TimeZoneSource).getTimeZoneId(null)
        // Without the extra the widget ID is -1, so the keys refer to no real widget and the
        // defaults apply.
        val widgetId = activity.intent.getIntExtra(
                "appWidgetId",
                -1
        )
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId))
        // A missing selectedTime falls back to 0, so the epoch instant in the configured zone
        // decides the day.
        calendar.timeInMillis = activity.intent.getLongExtra("selectedTime", 0L)
        val selectedJulianDay = CalendarUtils.getJulianDay(calendar)

        // Each preference key template carries the widget ID through %d, so every widget has its
        // own settings.
        val hideDeclinedEventsKey = a_2.o(
                arrayOf<Any>(Integer.valueOf(widgetId)), 1,
                "appwidget%d_hide_declined_events", "format(...)"
        )
        val prefs = activity.titleView.value as SharedPreferences
        val hideDeclinedEvents = prefs.getBoolean(hideDeclinedEventsKey, false)

        val calendarsToDisplayKey = a_2.o(
                arrayOf<Any>(Integer.valueOf(widgetId)), 1,
                "appwidget%d_calendars_to_display", "format(...)"
        )
        val calendarsToDisplay = prefs.getString(calendarsToDisplayKey, null)

        val repository = activity.closeButton.value as EventRepository
        // The query runs on the IO dispatcher with the same start and end Julian day, so only that
        // one day is loaded.
        val events = withContext(
                Dispatchers.IO,
                EventQuery(repository, selectedJulianDay, selectedJulianDay, hideDeclinedEvents, calendarsToDisplay, null)
        )

        val savedPriorities = (activity.titleView.value as SharedPreferences).getString(
                a_2.o(
                        arrayOf<Any>(Integer.valueOf(widgetId)), 1,
                        "appwidget%d_calendar_priorities", "format(...)"
                ), null
        )
        val eventSortOrder = (activity.titleView.value as SharedPreferences).getString(
                a_2.o(
                        arrayOf<Any>(Integer.valueOf(widgetId)), 1,
                        "appwidget%d_event_sort_order", "format(...)"
                ), null
        )
        val sortOptionsParser = activity.loadingView.value as SortOptionsParser
        // Sorting happens only when the query returned a list; with no saved priorities, null is
        // passed to the comparator.
        val sorted = if (events != null) {
            val priorities = savedPriorities?.let { HolidayMapLoader.parseHolidayMap(it) }
            val sortOptions = sortOptionsParser.parseSortOptions(eventSortOrder)
            events.sortedWith(EventComparator(sortOptions, priorities))
        } else {
            null
        }

        // Posting through the decor view hands the result to the UI thread, including a null
        // result when the query returned nothing.
        activity.window.decorView.post(RunnableTask(activity, sorted, 2))
    }
}
