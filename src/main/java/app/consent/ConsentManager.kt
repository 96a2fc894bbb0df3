package app.consent

import app.ads.AdManager
import com.google.android.ump.ConsentInformation

/** The consent state shared by the consent handlers and the ad manager. */
object ConsentManager {
    @JvmField
    var adManager: AdManager? = null

    @JvmField
    var consentInformation: ConsentInformation? = null
}
