package app.ads

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/** Marks the ads SDK ready once its initialization completes. */
class WidgetConfig(private val adManager: AdManager) : OnInitializationCompleteListener {
    override fun onInitializationComplete() {
        AdManager.adsInitialized = true
    }
}
