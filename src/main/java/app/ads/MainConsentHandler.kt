package app.ads

import app.compat.BitmapBlur
import app.widget.settings.ConsentFailureHandler
import com.google.android.gms.internal.consent_sdk.zza
import com.jalvivex.vera.calendarwidgets.activities.MainActivity
import m2.c_2
import m2.e_2
import m2.j_2

// Consent status values: 1 = not required, 2 = required, 3 = obtained.
class MainConsentHandler(private val activity: MainActivity) : e_2, j_2 {
    override fun onConsentFormLoadSuccess(c_: c_2) {
        val consentStatus = BitmapBlur.consentInformation!!.getConsentStatus()
        if (consentStatus != 1) {
            if (consentStatus == 2) {
                c_.show(activity, ConsentDismissListener(activity))
                return
            }
            if (consentStatus != 3) {
                return
            }
        }
        BitmapBlur.adManager?.initAds()
    }

    override fun onConsentInfoUpdateSuccess() {
        val consentStatus = BitmapBlur.consentInformation!!.getConsentStatus()
        if (consentStatus != 1) {
            if (consentStatus == 2) {
                if (BitmapBlur.consentInformation!!.isConsentFormAvailable()) {
                    zza.zza(activity).zzc()
                        .zzb(MainConsentHandler(activity), ConsentFailureHandler(20))
                }
                return
            }
            if (consentStatus != 3) {
                return
            }
        }
        if (BitmapBlur.consentInformation!!.canRequestAds()) {
            BitmapBlur.adManager?.initAds()
        }
    }
}
