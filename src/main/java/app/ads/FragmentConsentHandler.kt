package app.ads

import androidx.fragment.app.FragmentActivity
import app.compat.BitmapBlur
import app.widget.settings.ConsentFailureHandler
import com.google.android.gms.internal.consent_sdk.zza
import m2.c_2
import m2.e_2
import m2.j_2

// Used with [FragmentActivities]
class FragmentConsentHandler(private val activity: FragmentActivity) : e_2,
    j_2 {
    override fun onConsentFormLoadSuccess(c_: c_2) {
        c_.show(activity, WidgetState())
    }

    override fun onConsentInfoUpdateSuccess() {
        // 1 = consent not required
        if (BitmapBlur.consentInformation!!.getConsentStatus() != 1) {
            if (BitmapBlur.consentInformation!!.isConsentFormAvailable()) {
                zza.zza(activity).zzc()
                    .zzb(FragmentConsentHandler(activity), ConsentFailureHandler(20))
            }
        }
    }
}
