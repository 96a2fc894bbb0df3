package app.calendar.month

import app.calendar.widget.WidgetUpdater
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetEventLoader(private val widget: MonthWidgetRenderer) {
    suspend fun load() {
        // Any failure other than cancellation is swallowed so the runner still reaches the tap task. If loading throws,
        // entries keep their previous value.
        try {
            widget.entries = widget.repository.loadEvents(widget.widgetId, widget.rangeStart, widget.rangeEnd)

            val scopeLazy = widget.scopeLazy
            val widgetUpdater = scopeLazy.value
            widgetUpdater.updateEvents(widget.entries)
            // This restores holidays, which WidgetRemoteViewsUpdate cleared, with the new entries.
            widget.coordinator.holidays = widget.entries

            withContext(Dispatchers.Default) {

                WidgetBitmapLoader(widget).load()
            }
        } catch (e: CancellationException) {
            widget.coordinator.holidays = widget.entries
            throw e
        } catch (_: Exception) {
            widget.coordinator.holidays = widget.entries
        }
    }
}
