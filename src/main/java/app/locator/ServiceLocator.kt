package app.locator

import android.content.ComponentCallbacks
import app.store.DataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.context.GlobalContext

/** Reaches the dependency container that the application started. */
object ServiceLocator {
    @JvmStatic
    fun dataStore(): DataStore = GlobalContext.get()

    /** The container that [owner] looks its services up in. */
    @JvmStatic
    fun getScope(owner: ComponentCallbacks): DataStore = owner.getKoin()
}
