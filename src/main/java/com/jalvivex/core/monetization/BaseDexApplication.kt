package com.jalvivex.core.monetization

import android.app.Application
import app.actions.billingModule
import app.actions.colorPaletteModule
import app.actions.consentModule
import app.actions.providersModule
import app.actions.repositoriesModule
import app.actions.themeModule
import app.actions.viewModelsModule
import app.actions.widgetServicesModule
import app.ads.AdManager
import app.ads.BillingManager
import app.calendar.widget.WidgetUpdater
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The application: starts Koin with the app's modules, then the ad and billing managers that the
 * screens reach through their static instances.
 */
open class BaseDexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A new Application may start in the same process (tests), so the old container goes first.
        GlobalContext.stopKoin()
        startKoin {
            androidContext(this@BaseDexApplication)
            modules(
                repositoriesModule, viewModelsModule, providersModule, widgetServicesModule(),
                consentModule, colorPaletteModule, billingModule, themeModule, monetizationValues, widgetValues
            )
        }
        AdManager.instance = AdManager()
        BillingManager.instance = BillingManager(this)
    }

    private companion object {
        /**
         * The purchase and ad values that the ad and billing managers look up by name: the values
         * of app/koin/ModuleDefinitions.kt (kinds 3 to 8 and its default), which is not in the
         * build yet. The ad unit ids are empty: no ads are served here.
         */
        val monetizationValues = module {
            single(named("inAppPurchaseProductName")) { "com.example.vera.calwidgets.premium_upgrade" }
            single(named("premiumVersionKey")) { "premium_upgrade_purchased" }
            for (adUnit in listOf("interstitialAdUnitId", "appOpenAdUnitId", "debugRewardedAdUnitId", "releaseRewardedAdUnitId")) {
                single(named(adUnit)) { "" }
            }
            single(named("remoteConfigAdIntervalProperty")) { "interstitial_interval" }
        }

        /**
         * What the widget providers and their renderer look up that app/koin/ModuleDefinitions.kt
         * gives (kinds 12, 15 and 28): the classes of their settings and day popup screens, and
         * the holder of the events they last loaded.
         */
        val widgetValues = module {
            single(named("monthByWeekWidgetConfigureActivity")) { "com.jalvivex.vera.calendarwidgets.activities.MonthByWeekWidgetSettingsActivityImpl" }
            single(named("dayAndWeekWidgetConfigureActivity")) { "com.jalvivex.vera.calendarwidgets.activities.DayAndWeekWidgetSettingsActivityImpl" }
            single(named("popupEventListActivity")) { "com.jalvivex.widgets.presentation.activities.PopupEventListActivity" }
            single { WidgetUpdater() }
        }
    }
}
