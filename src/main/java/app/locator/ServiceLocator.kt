package app.locator

import app.store.DataStore
import org.koin.core.context.GlobalContext

/** Reaches the dependency container that the application started. */
object ServiceLocator {
    @JvmStatic
    fun dataStore(): DataStore = GlobalContext.get()
}
