package com.jalvivex.core.monetization

import android.app.Application
import app.actions.billingModule
import app.actions.colorPaletteModule
import app.actions.consentModule
import app.actions.definitionsModule
import app.actions.providersModule
import app.actions.repositoriesModule
import app.actions.themeModule
import app.actions.viewModelsModule
import app.actions.widgetServicesModule
import androidx.lifecycle.ProcessLifecycleOwner
import app.ads.AdManager
import app.ads.AppLifecycleObserver
import app.ads.BillingManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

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
                consentModule, colorPaletteModule, billingModule, themeModule, definitionsModule
            )
        }
        AdManager.instance = AdManager()
        BillingManager.instance = BillingManager(this)
        // App-open ads: shown when the process comes to the foreground, over the tracked activity.
        val appOpenObserver = AppLifecycleObserver().apply { manager = AdManager.instance }
        registerActivityLifecycleCallbacks(appOpenObserver)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appOpenObserver)
    }
}
