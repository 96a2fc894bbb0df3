package app.widget.settings2

import android.content.SharedPreferences
import app.calendar.data.CalendarRepository
import app.calendar.data.EventComparator
import app.calendar.data.SortOptionsParser
import app.data.TimeZoneSource
import app.preferences.RunnableTask
import app.util.HolidayMapLoader
import app.util.toEndOfDay
import app.util.toStartOfDay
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
        val timezoneId = (activity.dateView.value as TimeZoneSource).getTimeZone()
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
        calendar.toStartOfDay()
        val dayStart = calendar.timeInMillis
        calendar.toEndOfDay()

        // The repository applies the widget's calendars to display and its hide-declined setting
        // (keys carrying the widget ID, so every widget has its own settings).
        val repository = activity.closeButton.value as CalendarRepository
        // The query runs on the IO dispatcher from the day's start to its end, so only that one
        // day is loaded.
        val events = withContext(Dispatchers.IO) {
                repository.loadEvents(widgetId, dayStart, calendar.timeInMillis)
        }

        val savedPriorities = (activity.titleView.value as SharedPreferences).getString(
                String.format("appwidget%d_calendar_priorities", widgetId), null
        )
        val eventSortOrder = (activity.titleView.value as SharedPreferences).getString(
                String.format("appwidget%d_event_sort_order", widgetId), null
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
