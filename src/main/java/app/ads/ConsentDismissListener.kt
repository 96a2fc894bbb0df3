package app.ads

import app.widget.settings.ConsentFailureHandler
import com.google.android.gms.internal.consent_sdk.zza
import com.jalvivex.vera.calendarwidgets.activities.MainActivity
import m2.b_2

class ConsentDismissListener(private val activity: MainActivity) :
    b_2 {
    override fun a() {
        zza.zza(activity).zzc().zzb(MainConsentHandler(activity), ConsentFailureHandler(20))
    }
}
