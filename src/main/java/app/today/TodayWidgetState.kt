package app.today

import android.app.PendingIntent
import app.calendar.CalendarEvent
import config.AdConfigProvider
import inject.DependencyInitializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.LazyThreadSafetyMode
import locator.ServiceLocator
import provider.ProviderFactory
import qualifier.Qualifiers
import store.DataStore

/**
 * Every dependency is built on first access under a lock, so concurrent callers share one instance
 * each.
 */
class TodayWidgetState : AdConfigProvider {
    val settingsLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyInitializer(this, 8))

    override val dataStore: DataStore get() = ServiceLocator.dataStore()

    val widgetProviderLazy =
        lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            ProviderFactory(this, Qualifiers.named("todayWidgetProvider"), 7)
        )

    val sharedPreferencesLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyInitializer(this, 9))

    val timeZoneLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyInitializer(this, 10))

    val repositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyInitializer(this, 11))

    /**
     * SupervisorJob keeps one failing child from cancelling the scope or its other children. Work
     * defaults to the IO dispatcher.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var pendingEvents: List<CalendarEvent>? = null

    var pendingIntent: PendingIntent? = null
}
