package app.calendar.widget

import app.calendar.CalendarEvent

/** The events the month widgets last loaded, and the all-day events dismissed per calendar. */
class WidgetUpdater {
    var events: List<CalendarEvent> = emptyList()
    val dismissedEvents = HashMap<Long, MutableSet<Long>>()

    fun updateEvents(list: List<*>?) {
        events = list.orEmpty().filterIsInstance<CalendarEvent>()
    }
}
