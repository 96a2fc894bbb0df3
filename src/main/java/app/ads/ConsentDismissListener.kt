/*
 * On dismissal, whatever the error, loads the consent form again with a MainConsentHandler, which
 * uses the new status to decide whether to show it again or start ads.
 */
package app.ads

import app.widget.settings.ConsentFailureHandler
import com.google.android.ump.ConsentForm
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.jalvivex.vera.calendarwidgets.activities.MainActivity

class ConsentDismissListener(private val activity: MainActivity) :
    ConsentForm.OnConsentFormDismissedListener {
    override fun onConsentFormDismissed(error: FormError?) {
        UserMessagingPlatform.loadConsentForm(activity, MainConsentHandler(activity), ConsentFailureHandler(20))
    }
}
