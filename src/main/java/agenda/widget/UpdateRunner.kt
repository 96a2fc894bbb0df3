/*
 * Runs one widget refresh. It loads the timezone on IO first, because EventsUpdater reads
 * widget.timezone, then rebuilds events.
 */
package agenda.widget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UpdateRunner(
    private val widget: AgendaRemoteViewsFactory,
) {
    suspend fun runUpdate() {
        widget.timezone = withContext(Dispatchers.IO) {
            TimezoneLoader(widget).load()
        }

        withContext(Dispatchers.IO) {
            EventsUpdater(widget).update(this)
        }
    }
}
