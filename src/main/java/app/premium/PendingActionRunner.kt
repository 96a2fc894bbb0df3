package app.premium

/** Told when the premium state changes or a purchase ends; each screen overrides what it needs. */
interface PendingActionRunner {
    fun onPremiumStateChanged(isPremium: Boolean) = onPurchaseResult(isPremium)

    /** What the screens implement for a premium state change. */
    fun onPurchaseResult(success: Boolean) {}

    fun onPurchaseUpdate(success: Boolean) {}

    fun runPendingAction() {}
}
