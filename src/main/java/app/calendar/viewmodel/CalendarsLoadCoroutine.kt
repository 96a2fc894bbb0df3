/*
 * Queries eventSource on the IO dispatcher for events between startTime and endTime, passing
 * search_indent, then hands them to action on the calling context.
 */
package app.calendar.viewmodel

import app.repository.EventRepository2
import app.widget.settings2.WidgetDataLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CalendarViewModel.loadCalendarsCoroutine(
    startTime: Long,
    endTime: Long,
    search_indent: String,
    action: WidgetDataLoader
) {
    val source = eventSource.value as EventRepository2
    val events = withContext(Dispatchers.IO) {
        val list = source.queryEvents(startTime, endTime, false, search_indent)
        list
    }
    action.invoke(events)

}
