package app.print

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetRefresher(private val owner: DayWidget) {

    /**
     * Loads the widget events on the IO dispatcher, then updates the widget on the main thread.
     * Since it is a suspend function, make sure to call it within a coroutine.
     */
    suspend fun refresh() {

        // Events and the background bitmap are loaded first, so the main-thread update draws with
        // both ready.
        withContext(Dispatchers.IO) {
            EventLoader(owner).load()
        }

        withContext(Dispatchers.Main) {
            WidgetUpdateCoroutine(owner)(this)
        }
    }
}
