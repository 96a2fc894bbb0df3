/*
 * On dismissal, records the current time under PREF_LAST_AD_DISPLAY_TIME through the singleton
 * AdManager, so showInterstitialIfDue measures its interval from when the ad was closed. The other
 * events do nothing.
 */
package app.ads

import androidx.core.content.edit
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

public class InterstitialDisplayCallback() : FullScreenContentCallback() {
    override fun onAdClicked() {

    }

    override fun onAdDismissedFullScreenContent() {
        // If no AdManager instance exists, no time is recorded.
        AdManager.getInstance()?.let { adManager ->
            // Save the time when the interstitial ad was most recently displayed
            adManager.prefs.edit {
                putLong(AdManager.PREF_LAST_AD_DISPLAY_TIME, System.currentTimeMillis())
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
    }

    override fun onAdShowedFullScreenContent() {
    }
}
