package app.ads

import android.app.Activity
import app.data.DataStore
import app.di.AdConfigProvider
import app.dialog.listeners.ButtonClickHandler
import app.dialog.listeners.DismissClickListener
import app.locator.ServiceLocator
import app.calendar.month.DependencyResolver
import com.jalvivex.core.monetization.R
import kotlin.Lazy
import kotlin.LazyThreadSafetyMode

object UpgradeDialogHelper : AdConfigProvider {

    val premiumStatus: Lazy<Any?> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED, DependencyResolver(this, 25))

    fun showUpgradeDialog(activity: Activity?, messageId: Int) {
        if (!(premiumStatus.value as DefaultPremiumChecker).isPremium() && activity != null && !activity.isFinishing) {
            val positiveListener = ButtonClickHandler(activity, 6)
            val negativeListener = DismissClickListener(6)

            val builder = K1.b_2(activity)
            builder.w(R.string.upgrade)
            builder.o(messageId)
            builder.t(android.R.string.ok, positiveListener)
            builder.q(android.R.string.cancel, negativeListener)
            builder.l()
        }
    }


    override fun getDataStore(): DataStore? {
        return ServiceLocator.dataStore()
    }


}
