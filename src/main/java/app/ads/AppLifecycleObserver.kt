/*
 * Connects lifecycle callbacks to an AdManager. Activity start and resume record the current
 * activity on the manager. The i callback either prepares and shows the held app-open ad or asks
 * the manager to load a new one. Nothing happens until manager is assigned.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.e_2
import androidx.lifecycle.x_2
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.store.DataStore
import com.PinkiePie

/**
 * Observer for app-level lifecycle events and Activity callbacks.
 */
class AppLifecycleObserver : e_2, AdConfigProvider, Application.ActivityLifecycleCallbacks {

    /**
     * Assigned from outside this class; while it is null, every callback here does nothing.
     */
    var manager: AdManager? = null

    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    /**
     * Each failed check calls loadAppOpenAd instead of showing. The checks are: an app-open ad is
     * already showing, none is held, the held one is 4 hours old or more, or one was shown under 5
     * minutes ago (1 × 5 × 60,000 = 300,000 ms). In the fresh-ad cases, loadAppOpenAd itself
     * returns early. Otherwise AppOpenDisplayCallback is attached before the PinkiePie.DianePie
     * call, which runs only when currentActivity is a LayoutJob.
     */
    override fun i(owner: x_2) {
        // Show App Open ad on foreground if enabled
        manager ?: return
        if (!AdManager.isAdsAllowed) return
        if (manager?.appOpenShowing == true) {
            manager?.loadAppOpenAd()
            return
        }
        if ((manager?.appOpenAd == null) ||
            (System.currentTimeMillis() - (manager?.loadedAtMillis ?: 0L) >= (4L * 3600_000L))) {
            manager?.loadAppOpenAd()
            return
        }
        if (System.currentTimeMillis() -
            (manager?.prefs?.getLong(AdManager.PREF_LAST_APP_OPEN_AD_DISPLAY_TIME, 0L)
                ?: 0L) < (1L * 5L * 60_000L)) {
            manager?.loadAppOpenAd()
            return
        }

        val callback = AppOpenDisplayCallback(manager!!)
        manager?.appOpenAd?.setFullScreenContentCallback(callback)
        if (manager?.currentActivity is LayoutJob && manager?.appOpenAd != null) {
            PinkiePie.DianePie()
        }
    }

    override fun a(owner: x_2) {
    }

    override fun b(owner: x_2) {
    }

    override fun c(owner: x_2) {
    }

    override fun f(owner: x_2) {
    }

    override fun l(owner: x_2) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    /**
     * Both started and resumed update currentActivity, so it tracks the most recent foreground
     * activity.
     */
    override fun onActivityStarted(activity: Activity) {
        manager?.currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        manager?.currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
