package app.print

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EventLoader(private val owner: DayWidget) {

    suspend fun load() {
        // Any failure other than cancellation, including in the background load, is caught and reported, so state already set before
        // it stays.
        try {

            val calendarEvents = owner.repository.loadEvents(
                owner.appWidgetId,
                owner.rangeStart,
                owner.rangeEnd
            )

            // Update widget instance state
            owner.events = calendarEvents

            // Update renderer
            owner.renderer.setEvents(calendarEvents)

            // Load the blurred background bitmap
            withContext(Dispatchers.Default) {
                // The bitmap loads after the events are set.
                BitmapLoader(owner).load()
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
