package app.ads

/** Callbacks of the upgrade (premium purchase) flow. */
interface UpgradeListener {
    fun onUpgradeRequested()

    fun onPurchaseResult(success: Boolean)

    fun onRestoreResult(success: Boolean)
}
