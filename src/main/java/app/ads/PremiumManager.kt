/*
 * Keeps a premium flag in SharedPreferences and relays each change to a listener on the UI thread.
 * Once refreshPurchases has attached this instance, BillingManager calls setPremium after each
 * purchase query. startPurchase starts the purchase flow through the shared BillingManager. The
 * preference key and the SharedPreferences come lazily from the data store.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.lookup.Qualifiers
import app.premium.PendingActionRunner
import app.store.DataStore
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

class PremiumManager(val context: Context, var listener: PendingActionRunner?) : AdConfigProvider {
    /** A screen that is its own listener. */
    constructor(context: Context) : this(context, context as? PendingActionRunner)

    val premiumKey: Lazy<Any?>
    val prefs: Lazy<Any?>

    init {
        val key = Qualifiers.named("premiumVersionKey")
        val mode = LazyThreadSafetyMode.SYNCHRONIZED
        premiumKey = lazy(mode) { getAdConfig().get<String>(key) }
        prefs = lazy(mode) { getAdConfig().get<SharedPreferences>() }
    }

    /**
     * Needs an Activity context and product details already loaded in BillingManager. A missing
     * instance, a non-Activity context or unset flow parameters all end in the empty catch, so
     * nothing is shown.
     */
    fun startPurchase() {
        try {
            val manager = BillingManager.instance
                ?: throw IllegalStateException("BillingClient must be initialized")
            BillingManager.launchBillingFlow(manager, context as Activity)
        } catch (e: Exception) {
        }
    }

    /**
     * There are three outcomes. True with the flag already set runs kind 1 and writes nothing.
     * True with the flag unset stores true and runs kind 2, which also broadcasts. False stores
     * false and runs kind 0. With a non-Activity context the flag is still written, but the
     * listener is not told.
     */
    fun setPremium(isPremium: Boolean) {
        val context = context
        val sp = prefs.value as SharedPreferences
        val key = premiumKey.value as String
        if (isPremium) {
            if (sp.getBoolean(key, false)) {
                val runnable = PremiumRunnable(this, 1)
                if (context is Activity) {
                    context.runOnUiThread(runnable)
                }
            } else {
                val editor = sp.edit()
                editor.putBoolean(key, true)
                editor.apply()
                val runnable = PremiumRunnable(this, 2)
                if (context is Activity) {
                    context.runOnUiThread(runnable)
                }
            }
        } else if (!isPremium) {
            val editor = sp.edit()
            editor.putBoolean(key, false)
            editor.apply()
            val runnable = PremiumRunnable(this, 0)
            if (context is Activity) {
                context.runOnUiThread(runnable)
            }
        }
    }

    /**
     * Unlike startPurchase, this throws a missing BillingManager instance to the caller. Attaching
     * first makes the queried result reach this instance.
     */
    fun refreshPurchases() {
        // Update BillingManager with the current PremiumManager instance.
        val manager = BillingManager.instance
            ?: throw IllegalStateException("BillingClient must be initialized")
        manager.premiumManager = this

        // Then query purchases.
        val current = BillingManager.instance
            ?: throw IllegalStateException("BillingClient must be initialized")
        current.queryPurchases()
    }

    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

}
