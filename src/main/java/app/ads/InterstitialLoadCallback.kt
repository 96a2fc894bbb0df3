/*
 * When an interstitial loads, hands it to the singleton AdManager and marks it ready. It then
 * attaches a paid-event listener and an InterstitialDisplayCallback for dismissal timing.
 */
package app.ads

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialLoadCallback() : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        // The interstitialAd reference will be null until
        // an ad is loaded.
        AdManager.getInstance()?.let {
            it.interstitialAd = interstitialAd
            // The ad was just assigned and is non-null, so adReady is always true here.
            it.adReady = it.interstitialAd != null
        }

        // The display callback is attached even when no AdManager instance received the ad.
        interstitialAd.apply {
            onPaidEventListener = OnPaidEventListener {
            }

            fullScreenContentCallback = InterstitialDisplayCallback()
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        loadAdError.message
    }
}
