/*
 * Builds the list of events for the widget's current day. It reads the time zone, preference and
 * repository from TodayWidgetState, then queries the repository on the IO dispatcher from now
 * until the last second of the day. All-day events are kept when they span today's Julian day, and
 * timed events when they have not yet ended. A null or empty query result is returned as null.
 */
package app.today

import android.content.SharedPreferences
import app.calendar.CalendarUtils
import app.calendar.ListEvent
import app.data.EventRepository
import app.data.TimeZoneSource
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each value read from widgetState is resolved lazily on its first access, so the first load
 * triggers those lookups.
 */
class TodayEventsLoader(private val widgetState: TodayWidgetState) {
    suspend fun load(): List<ListEvent>? {
        val timeZoneId = (widgetState.timeZoneLazy.value as TimeZoneSource).getTimeZoneId(null)

        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        // This instant is both the query's start and the cutoff below which timed events count as
        // finished.
        calendar.timeInMillis = System.currentTimeMillis()
        // Upper bound of the query: the start of tomorrow, moved back one second.
        val todayEndTimeMillis = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)).apply {
            CalendarUtils.toStartOfDay(this)
            CalendarUtils.addDay(this)
            add(Calendar.SECOND, -1)
        }.timeInMillis

        val julianTodayStartDay = CalendarUtils.getJulianDay(calendar)

        val preferences = widgetState.sharedPreferencesLazy.value as SharedPreferences
        // A missing preference is treated as false, so declined events are included.
        val hideDeclined = preferences.getBoolean("preferences_hide_declined", false)
        val repository = widgetState.repositoryLazy.value as EventRepository

        // A null from the query leaves load at once with null, through the return inside run.
        val events =
            withContext(Dispatchers.IO) {
                repository.queryEvents(calendar.timeInMillis, todayEndTimeMillis, hideDeclined, null)
            } as List<ListEvent>? ?: run { return null }

        if (events.isEmpty()) {
            return null
        }

        val filteredEvents = mutableListOf<ListEvent>()
        for (event in events) {
            when {
                event.allDay -> {
                    // All-day events are compared by Julian day; an event spanning days 100 to 102
                    // is kept when today is day 101.
                    if (event.startDay <= julianTodayStartDay && event.endDay >= julianTodayStartDay) {
                        filteredEvents.add(event)
                    }
                }
                else -> {
                    // A timed event that ends exactly now is kept. If every event is filtered out,
                    // the result is an empty list rather than null.
                    if (event.end >= calendar.timeInMillis) {
                        filteredEvents.add(event)
                    }
                }
            }
        }
        return filteredEvents
    }
}
