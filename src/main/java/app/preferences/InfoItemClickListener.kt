/*
 * Handles a tap on an info list row according to the tapped item's type: opening a mailto link,
 * launching the license activity, refreshing consent information, or viewing the privacy policy
 * page. The item is found by position in the fragment's items list, which is the list the adapter
 * shows. Any type without a branch does nothing.
 */
package app.preferences

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.AdapterView
import app.ads.FragmentConsentHandler
import app.ads.PrivacyOptionsChecker
import app.consent.ConsentManager
import app.widget.settings.ConsentFailureHandler
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.jalvivex.vera.calendarwidgets.activities.OpenSourceLicenseActivity

class InfoItemClickListener(val fragment: InfoFragment) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        val item = fragment.items!![position]

        when (item.type) {
            0 -> {
                val intent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("mailto:support@mail.example"))

                // Failures, such as no app handling the mailto link, are swallowed, so the tap has
                // no visible effect.
                try {
                    fragment.startActivity(intent)
                } catch (ignored: Exception) {
                }
            }
            1 -> fragment.startActivity(
                Intent(
                    fragment.activity,
                    OpenSourceLicenseActivity::class.java
                )
            )
            2 -> {
                val activity = fragment.activity
                // Checked again at tap time. When privacy options are required, or the fragment
                // has no activity, the tap does nothing.
                if (activity != null && !(fragment.consentManagerLazy.value as PrivacyOptionsChecker).isPrivacyOptionsRequired()) {
                    try {
                        val params = ConsentRequestParameters.Builder().build()

                        // Always fetch a fresh consent information instance and cache it
                        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
                        // Cached so InfoFragment's consent-link check reads this instance's status
                        // when the list is next built.
                        ConsentManager.consentInformation = consentInformation

                        consentInformation.requestConsentInfoUpdate(
                            activity,
                            params,
                            FragmentConsentHandler(activity),
                            ConsentFailureHandler(19)
                        )
                    } catch (ignored: Exception) {
                    }
                }
            }
            // A tap while detached from an activity is ignored.
            3 -> if (fragment.activity != null) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.iubenda.com/privacy-policy/POLICY_ID"))

                    fragment.startActivity(intent)
                } catch (ignored: Exception) {
                }
            }
        }

    }
}
