package app.ads

import androidx.core.content.edit
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

public class AppOpenDisplayCallback(
    private val manager: AdManager

): FullScreenContentCallback() {
    /**
     * appOpenAd must be cleared before loadAppOpenAd, which returns early while it holds an ad
     * under four hours old.
     */
    override fun onAdDismissedFullScreenContent() {
        // Drop the shown ad so a fresh one gets loaded.
        manager.appOpenAd = null
        manager.appOpenShowing = false

        // Note when we last showed an app open ad, so we don’t overwhelm the user.
        manager.prefs.edit {
            putLong(AdManager.PREF_LAST_APP_OPEN_AD_DISPLAY_TIME, System.currentTimeMillis())
        }

        // Immediately start loading the next app open ad.
        manager.loadAppOpenAd()
    }

    public override fun onAdFailedToShowFullScreenContent(adError: AdError) {

    }

    public override fun onAdShowedFullScreenContent() {
        // While this is true, the foreground handler only requests a load and never shows another
        // app open ad.
        manager.appOpenShowing = true
    }
}
