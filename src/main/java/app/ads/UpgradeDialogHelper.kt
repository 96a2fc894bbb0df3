/*
 * Offers an upgrade through an alert dialog with OK and Cancel buttons. The dialog appears only
 * when the premium check reports unavailable and the activity is still alive. The checker comes
 * lazily from the data store and is resolved only once.
 */
package app.ads

import android.app.Activity
import app.config.AdConfigProvider
import app.dialog.listeners.ButtonClickHandler
import app.dialog.listeners.DismissClickListener
import app.locator.ServiceLocator
import app.store.DataStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.core.monetization.R
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

object UpgradeDialogHelper : AdConfigProvider {
    /** The helper itself, under the name its callers reach it by. */
    val instance get() = this

    /** Whether the premium version was bought (the Koin PrivacyOptionsChecker). */
    val premiumStatus: Lazy<PrivacyOptionsChecker> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<PrivacyOptionsChecker>() }

    /**
     * A null or finishing activity is skipped; messageId is the string resource used for the
     * dialog body.
     */
    fun showUpgradeDialog(activity: Activity?, messageId: Int) {
        if (!premiumStatus.value.isAvailable() && activity != null && !activity.isFinishing) {
            val positiveListener = ButtonClickHandler(activity, 6)
            val negativeListener = DismissClickListener(6)

            val builder = MaterialAlertDialogBuilder(activity)
            builder.setTitle(R.string.upgrade)
            builder.setMessage(messageId)
            builder.setPositiveButton(android.R.string.ok, positiveListener)
            builder.setNegativeButton(android.R.string.cancel, negativeListener)
            builder.show()
        }
    }


    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }


}
