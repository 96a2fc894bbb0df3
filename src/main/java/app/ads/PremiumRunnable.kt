/*
 * Delivers the premium state to the owner's listener on the UI thread; any kind other than 0 or 1
 * also broadcasts that the premium version was purchased.
 */
package app.ads

import android.content.Intent

class PremiumRunnable(
    val owner: PremiumManager,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> owner.listener?.onPremiumStateChanged(false)
            1 -> owner.listener?.onPremiumStateChanged(true)
            else -> {
                owner.listener?.onPremiumStateChanged(true)
                val intent = Intent()
                intent.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED")
                owner.context.sendBroadcast(intent)
            }
        }
    }
}
