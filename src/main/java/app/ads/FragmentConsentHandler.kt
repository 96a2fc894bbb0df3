/*
 * Loads and shows the consent form for a FragmentActivity whenever consent info updates and the
 * status is anything but not required. The dismiss callback is empty, so nothing follows the form.
 */
package app.ads

import androidx.fragment.app.FragmentActivity
import app.consent.ConsentManager
import app.widget.settings.ConsentFailureHandler
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

// Used with [FragmentActivities]
class FragmentConsentHandler(private val activity: FragmentActivity) :
    UserMessagingPlatform.OnConsentFormLoadSuccessListener,
    ConsentInformation.OnConsentInfoUpdateSuccessListener {
    override fun onConsentFormLoadSuccess(c_: ConsentForm) {
        c_.show(activity) { }
    }

    override fun onConsentInfoUpdateSuccess() {
        // 1 = consent not required
        if (ConsentManager.consentInformation!!.getConsentStatus() != 1) {
            if (ConsentManager.consentInformation!!.isConsentFormAvailable()) {
                UserMessagingPlatform.loadConsentForm(
                    activity, FragmentConsentHandler(activity), ConsentFailureHandler(20))
            }
        }
    }
}
