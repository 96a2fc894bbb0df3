/*
 * Holds the today widget's dependencies as synchronized lazies, each built by a resolver with its
 * own index or qualifier, together with a coroutine scope and two mutable fields for pending data.
 * The getters at the end cast these lazy values to their concrete types when read.
 */
package app.today

import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import app.calendar.ListEvent
import app.calendar.month.DependencyResolver
import app.config.AdConfigProvider
import app.data.TimeZoneSource
import app.locator.ServiceLocator
import app.lookup.Qualifiers
import app.store.DataStore
import injection.QualifiedLookup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.LazyThreadSafetyMode

class TodayWidgetState : AdConfigProvider {
    /**
     * SYNCHRONIZED means concurrent first reads run the resolver only once; after that, every read
     * returns the same value.
     */
    val settingsLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyResolver(this, 8))

    override fun getAdConfig(): DataStore = ServiceLocator.dataStore()

    val widgetProviderLazy =
        lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            QualifiedLookup(this, Qualifiers.named("todayWidgetProvider"), 7)
        )

    val sharedPreferencesLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyResolver(this, 9))

    val timeZoneLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyResolver(this, 10))

    val repositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyResolver(this, 11))

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var pendingEvents: List<ListEvent>? = null

    var pendingIntent: PendingIntent? = null

    // The names WidgetRefreshTask reads the values above by.
    val settings get() = settingsLazy.value as Context
    /**
     * These getters cast on every read, so a resolved value of another type throws
     * ClassCastException.
     */
    val widgetProvider get() = widgetProviderLazy.value as String
    val sharedPreferences get() = sharedPreferencesLazy.value as SharedPreferences
    val timeZoneData get() = timeZoneLazy.value as TimeZoneSource
    /**
     * Aliases pendingIntent and stays null until something assigns it.
     */
    val launchCalendarIntent get() = pendingIntent
}
