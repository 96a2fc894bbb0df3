/*
 * Stores each loaded app-open ad and its load time on the given AdManager, which later uses them
 * for the 4-hour freshness check; a failed load leaves the manager unchanged.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

public class AppOpenLoadCallback(
    private val adManager: AdManager
): AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        adManager.appOpenAd = ad
        adManager.loadedAtMillis = System.currentTimeMillis()
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
    }
}
