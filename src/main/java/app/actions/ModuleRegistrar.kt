package app.actions

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.R
import app.ads.ConsentProvider
import app.ads.PrivacyOptionsChecker
import app.calendar.CalendarEventsProvider
import app.calendar.CalendarFilters
import app.calendar.CalendarPriorityItem
import app.calendar.CalendarSettings
import app.calendar.ColorPalette
import app.calendar.Holiday
import app.calendar.WidgetSettingsFactory
import app.calendar.data.CalendarRepository
import app.calendar.viewmodel.CalendarViewModel
import app.core.ContextProvider
import app.core.ThemeInitializer
import app.data.EventRepository
import app.data.NotificationSettings
import app.data.ReminderSettings
import app.data.TimeZoneSource
import app.sort.BillingService
import app.sort.SortItem
import app.ui.sort.SortCriteriaLabels
import app.data.WidgetDataSource
import app.koin.ModuleDefinitions
import app.koin.StringQualifiers
import app.setup.ConsentQualifiers
import app.calendar.data.SortOptionsParser
import app.calendar.menu.EventIntentRouter
import app.calendar.widget.WidgetUpdater
import app.data.DefaultValues
import app.widget.WidgetPreferenceStore
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

// Text form of a holiday: its title, by which the holiday filter matches
val holidayId: (Holiday) -> String = { it.title }

// Registers the calendar repository
val repositoriesModule = module {
    single { CalendarRepository(get()) }
}

// Registers the calendar view model; a new instance per request
val viewModelsModule = module {
    factory { CalendarViewModel() }
}

// Registers preferences, the qualified string values and shared helpers
val providersModule = module {
    // This is the default preferences file, the same one androidx preference screens write to.
    single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(androidContext()) }
    // Each string is read on first lookup and then cached for the container's life, so a later
    // locale change does not refresh it.
    single(StringQualifiers.stringKeyA) { androidContext().getString(R.string.string_key_a) }
    single(StringQualifiers.stringKeyB) { androidContext().getString(R.string.string_key_b) }
    single(StringQualifiers.stringKeyC) { androidContext().getString(R.string.string_key_c) }
    single(StringQualifiers.stringKeyD) { androidContext().getString(R.string.string_key_d) }
    single(StringQualifiers.stringKeyE) { androidContext().getString(R.string.string_key_e) }
    single(StringQualifiers.stringKeyF) { androidContext().getString(R.string.string_key_f) }
    single(StringQualifiers.stringKeyG) { androidContext().getString(R.string.string_key_g) }
    single(StringQualifiers.stringKeyK) { androidContext().getString(R.string.string_key_k) }
    single(StringQualifiers.stringKeyL) { androidContext().getString(R.string.string_key_l) }
    single(StringQualifiers.stringKeyH) { androidContext().getString(R.string.string_key_h) }
    single(StringQualifiers.stringKeyI) { androidContext().getString(R.string.string_key_i) }
    single(StringQualifiers.stringKeyJ) { androidContext().getString(R.string.string_key_j) }
    single(StringQualifiers.stringKeyM) { androidContext().getString(R.string.string_key_m) }
    single { WidgetPreferenceStore() }
    single { ContextProvider() }
    single { CalendarSettings() }
}

// True when the drawing settings use theme 0
val useOddScheduledVersion: (WidgetSettingsFactory) -> Boolean = { drawingSettings -> drawingSettings.theme == 0 }

// Priority of a calendar priority item: the calendar id, written in priority order
val priorityOf: (CalendarPriorityItem) -> Any? = { it.id }

// Groups the data services used by the widget
internal fun widgetServicesModule(): Module = module {
    single { TimeZoneSource() }
    single { EventRepository(get()) }
    // Both arguments are resolved by type, so swapping their bindings' types changes what is
    // passed.
    single { WidgetDataSource(get(), get()) }
    // singleOf fills every constructor parameter by type, so each must have a binding in a loaded
    // module.
    singleOf(::ReminderSettings)
    singleOf(::NotificationSettings)
    single {
        // The labels come from the BillingService of billingModule, so that module must be
        // loaded too, or this fails when first resolved.
        SortOptionsParser(get(), get())
    }
    single { CalendarEventsProvider(get(), get(), get()) }

    // Filters are created anew for every request
    factory { CalendarFilters() }
}

// Registers the consent value and its provider
val consentModule = module {
    single(ConsentQualifiers.consentKey) { androidContext().getString(R.string.consent_key) }
    // The qualifier is needed because several String singles exist and a plain get would not pick
    // this one.
    single { ConsentProvider(androidContext(), get(ConsentQualifiers.consentKey)) } binds arrayOf(PrivacyOptionsChecker::class)
}

// Provides the shared color palette
val colorPaletteModule = module {
    single { ColorPalette() }
}

val billingModule = module {
    // Bound to BillingService explicitly, so lookups must ask for that type.
    single<BillingService> { SortCriteriaLabels }
}

// Key of a sort item as "criteria:DIRECTION", the form SortOptionsParser reads
val sortItemKey: (SortItem) -> String = { "${it.criteria}:${it.direction.name}" }

// Registers the theme initializer
val themeModule = module {
    single { ThemeInitializer() }
}

// The values of app/koin/ModuleDefinitions.kt (its kind) that the screens, widgets and the ad and
// billing managers look up, each under the name or type they ask for. The calendar repository
// (kind 0), view model (1), event repository (21) and sort options parser (24) are the ones
// registered above.
val definitionsModule = module {
    single(named("inAppPurchaseProductName")) { ModuleDefinitions(3)(this, it) as String }
    single(named("premiumVersionKey")) { ModuleDefinitions(4)(this, it) as String }
    // The ad unit ids are empty: no ads are served here.
    single(named("interstitialAdUnitId")) { ModuleDefinitions(5)(this, it) as String }
    single(named("appOpenAdUnitId")) { ModuleDefinitions(6)(this, it) as String }
    single(named("debugRewardedAdUnitId")) { ModuleDefinitions(7)(this, it) as String }
    single(named("releaseRewardedAdUnitId")) { ModuleDefinitions(8)(this, it) as String }
    // The list and today widgets' provider classes, which their row factory, refresh and settings
    // screen update
    single(named("listWidgetProvider")) { ModuleDefinitions(9)(this, it) as String }
    single(named("todayWidgetProvider")) { ModuleDefinitions(10)(this, it) as String }
    // The settings and day popup screens the widgets' taps open
    single(named("monthByWeekWidgetConfigureActivity")) { ModuleDefinitions(12)(this, it) as String }
    single(named("dayAndWeekWidgetConfigureActivity")) { ModuleDefinitions(13)(this, it) as String }
    single(named("popupEventListActivity")) { ModuleDefinitions(15)(this, it) as String }
    single { ModuleDefinitions(16)(this, it) as EventIntentRouter }
    single { ModuleDefinitions(26)(this, it) as DefaultValues }
    // The holder of the events the month widgets last loaded
    single { ModuleDefinitions(28)(this, it) as WidgetUpdater }
    // Any kind past 28 gives the ad pacing key
    single(named("remoteConfigAdIntervalProperty")) { ModuleDefinitions(29)(this, it) as String }
}
