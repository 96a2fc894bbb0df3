package app.ads

import android.app.Activity

/** Callbacks of the upgrade (premium purchase) flow; a screen overrides the ones it offers. */
interface UpgradeListener {
    fun onUpgradeRequested()

    fun onPurchaseResult(success: Boolean)

    fun onRestoreResult(success: Boolean) {}

    fun onPurchaseRequested() {}

    fun showUpgradeDialog(activity: Activity) {}

    fun showUpgradeDialogWith(activity: Activity, messageId: Int) {}

    fun isUpgraded(): Boolean = false

    fun onUpgradeStarted() {}

    fun showWhatsNew() {}

    fun showInterstitialAd() {}
}
