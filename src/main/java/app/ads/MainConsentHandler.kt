/*
 * Drives consent for MainActivity: an update either loads the form or starts ads, and a loaded
 * form is shown while consent is still required. Dismissal reloads the form through
 * ConsentDismissListener, so the form keeps coming back until the status becomes not required or
 * obtained, and then ads are initialised.
 */
package app.ads

import app.consent.ConsentManager
import app.widget.settings.ConsentFailureHandler
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.jalvivex.vera.calendarwidgets.activities.MainActivity

// Consent status values: 1 = not required, 2 = required, 3 = obtained.
class MainConsentHandler(private val activity: MainActivity) :
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentFormLoadSuccess(c_: ConsentForm) {
        val consentStatus = ConsentManager.consentInformation!!.getConsentStatus()
        // Status 0 reaches the inner return and does nothing; statuses 1 and 3 fall through to
        // initAds.
        if (consentStatus != 1) {
            if (consentStatus == 2) {
                c_.show(activity, ConsentDismissListener(activity))
                return
            }
            if (consentStatus != 3) {
                return
            }
        }
        ConsentManager.adManager?.initAds()
    }

    override fun onConsentInfoUpdateSuccess() {
        val consentStatus = ConsentManager.consentInformation!!.getConsentStatus()
        if (consentStatus != 1) {
            if (consentStatus == 2) {
                if (ConsentManager.consentInformation!!.isConsentFormAvailable()) {
                    UserMessagingPlatform.loadConsentForm(
                        activity, MainConsentHandler(activity), ConsentFailureHandler(20))
                }
                return
            }
            if (consentStatus != 3) {
                return
            }
        }
        // Unlike onConsentFormLoadSuccess, this path starts ads only when canRequestAds also
        // agrees.
        if (ConsentManager.consentInformation!!.canRequestAds()) {
            ConsentManager.adManager?.initAds()
        }
    }
}
