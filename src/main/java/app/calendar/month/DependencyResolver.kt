package app.calendar.month

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.ads.ConsentProvider
import app.calendar.CalendarEventsProvider
import app.calendar.CalendarPreferences
import app.calendar.EventSource2
import app.calendar.data.SortOptionsParser
import app.calendar.repository.CalendarRepository
import app.calendar.repository.EventRepository
import app.calendar.repository.SettingsRepository
import app.calendar.repository.TimeZoneSource
import app.config.AdConfigProvider
import app.resources.ResourceProvider
import app.sync.SyncManager
import kotlin.jvm.internal.Lambda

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
        // receive. The cast throws ClassCastException if e is not an H4.a_2.
        0 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        1 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, CalendarRepository::class)
        2 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, CalendarPreferences::class)
        3 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, TimeZoneSource::class)
        4 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, ConsentProvider::class)
        5 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, TimeZoneSource::class)
        6 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        7 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, ResourceProvider::class)
        8 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, Context::class)
        9 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        10 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, TimeZoneSource::class)
        11 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, EventRepository::class)
        12 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        13 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, CalendarEventsProvider::class)
        14 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, TimeZoneSource::class)
        15 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        16 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, EventRepository::class)
        17 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, EventSource2::class)
        18 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SettingsRepository::class)
        19 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, Application::class)
        20 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        21 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SortOptionsParser::class)
        22 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        23 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, Context::class)
        24 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        25 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SortOptionsParser::class)
        26 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        27 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SharedPreferences::class)
        // Index 13 and the else branch both resolve CalendarEventsProvider.
        28 -> (o2.b_2.s().e as H4.a_2).d.b(null, null, SyncManager::class)
        else -> (o2.b_2.s().e as H4.a_2).d.b(null, null, CalendarEventsProvider::class)
    }
}
