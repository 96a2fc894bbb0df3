package app.calendar.month

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.ads.ConsentProvider
import app.calendar.CalendarEventsProvider
import app.calendar.EventSource2
import app.calendar.data.CalendarRepository
import app.calendar.data.SortOptionsParser
import app.config.AdConfigProvider
import app.data.EventRepository
import app.data.TimeZoneSource
import kotlin.jvm.internal.Lambda
import kotlin.reflect.KClass
import org.koin.core.context.GlobalContext
// Imports of the parked branches below:
// import app.calendar.CalendarPreferences
// import app.calendar.repository.SettingsRepository
// import app.resources.ResourceProvider
// import app.sync.SyncManager

// Resolves one dependency from the DI container; which one is chosen by index.
class DependencyResolver(adConfigProvider: AdConfigProvider, val index: Int) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * The index is fixed at construction, so an instance always asks for the same type. The lookup
     * runs again on every call, and nothing is cached in this class. Any index above 28, or below
     * 0, falls to the else branch.
     */
    override fun invoke(): Any? = when (index) {
        // Indices are positions, not type codes: several map to the same type, such as
        // SharedPreferences at 0, 6, 9, 12 and others. Renumbering changes what existing callers
        // receive. 2, 7, 18 and 28 are parked until their classes join the build (no caller in
        // the build asks for them yet).
        0 -> resolve(SharedPreferences::class)
        1 -> resolve(CalendarRepository::class)
        // 2 -> resolve(CalendarPreferences::class)
        3 -> resolve(TimeZoneSource::class)
        4 -> resolve(ConsentProvider::class)
        5 -> resolve(TimeZoneSource::class)
        6 -> resolve(SharedPreferences::class)
        // 7 -> resolve(ResourceProvider::class)
        8 -> resolve(Context::class)
        9 -> resolve(SharedPreferences::class)
        10 -> resolve(TimeZoneSource::class)
        11 -> resolve(EventRepository::class)
        12 -> resolve(SharedPreferences::class)
        13 -> resolve(CalendarEventsProvider::class)
        14 -> resolve(TimeZoneSource::class)
        15 -> resolve(SharedPreferences::class)
        16 -> resolve(EventRepository::class)
        17 -> resolve(EventSource2::class)
        // 18 -> resolve(SettingsRepository::class)
        19 -> resolve(Application::class)
        20 -> resolve(SharedPreferences::class)
        21 -> resolve(SortOptionsParser::class)
        22 -> resolve(SharedPreferences::class)
        23 -> resolve(Context::class)
        24 -> resolve(SharedPreferences::class)
        25 -> resolve(SortOptionsParser::class)
        26 -> resolve(SharedPreferences::class)
        27 -> resolve(SharedPreferences::class)
        // Index 13 and the else branch both resolve CalendarEventsProvider.
        // 28 -> resolve(SyncManager::class)
        else -> resolve(CalendarEventsProvider::class)
    }

    /** The container's value of [type]. */
    private fun resolve(type: KClass<*>): Any? = GlobalContext.get().get(type)
}
