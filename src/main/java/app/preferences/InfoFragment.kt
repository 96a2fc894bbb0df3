/*
 * Builds the info screen: a header with the build-version text plus the installed version name,
 * and a list of info entries whose taps InfoItemClickListener handles. The entries and their
 * adapter are created only on the first view creation and kept in fields. On later view creations
 * the same adapter is reused. The click listener reads the same items list that the adapter shows.
 */
package app.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ads.ConsentProvider
import app.ads.PrivacyOptionsChecker
import app.consent.ConsentManager
import com.google.android.ump.ConsentInformation
import com.jalvivex.calendarplus.widgets.integration.R
import org.koin.android.ext.android.inject

class InfoFragment : Fragment() {

    var versionLabel: TextView? = null
    var listView: ListView? = null
    var items: ArrayList<InfoItem>? = null
    var rootView: View? = null
    var adapter: InfoAdapter? = null
    val consentManagerLazy = inject<ConsentProvider>(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.info, container, false)
        versionLabel = rootView?.findViewById(R.id.versionLabel)

        val buf = resources.getString(R.string.preferences_build_version)
        val bufVersion = StringBuilder(buf)
        // If the package lookup throws, the label keeps only the resource text, without the colon
        // and version.
        try {
            bufVersion.append(":").append(requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0).versionName)
        } catch (ignored: Exception) {
        }

        versionLabel?.text = bufVersion.toString()

        listView = rootView?.findViewById(android.R.id.list)
        listView?.onItemClickListener = InfoItemClickListener(this)

        if (adapter == null) {
            // The consent entry is offered only when privacy options are not required and the
            // cached consent status differs from NOT_REQUIRED. A null cached instance also counts
            // as differing, so the entry is shown.
            val createConsentLink: Boolean = if ((consentManagerLazy.value as PrivacyOptionsChecker).isPrivacyOptionsRequired()) {
                false
            } else {
                ConsentManager.consentInformation?.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
            }
            // Each type number chosen here selects an action in InfoItemClickListener. When type 2
            // is left out, later entries shift position but keep their types.
            items = ArrayList()
            items!!.add(InfoItem(getString(R.string.feedback), 0))
            items!!.add(InfoItem(getString(R.string.opensource_license), 1))
            if (createConsentLink) {
                items!!.add(InfoItem(getString(R.string.gdpr_consent), 2))
            }
            items!!.add(InfoItem(getString(R.string.privacy_policy), 3))

            adapter = InfoAdapter(activity!!, items)
        }
        listView?.adapter = adapter

        return rootView
    }
}
