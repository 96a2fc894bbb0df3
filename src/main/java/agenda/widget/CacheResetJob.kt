/*
 * Moves the list refresh onto the main thread. EventsUpdater runs it as its last step.
 */
package agenda.widget

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CacheResetJob(
    private val widget: AgendaRemoteViewsFactory,
) {
    suspend fun reset() {
        withContext(Dispatchers.Main) {
            ListViewNotifier(widget).notifyListView()
        }
    }
}
