package app.widget.settings

import android.util.Log
import androidx.preference.ListPreference
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform

/**
 * Logs a failed consent call: 19 is a consent-info update, 20 a consent-form load. Also holds the
 * summary helper of the list preferences.
 */
class ConsentFailureHandler(val kind: Int) :
    ConsentInformation.OnConsentInfoUpdateFailureListener,
    UserMessagingPlatform.OnConsentFormLoadFailureListener {

    override fun onConsentInfoUpdateFailure(error: FormError) {
        Log.w("Consent", "consent info update failed ($kind): ${error.message}")
    }

    override fun onConsentFormLoadFailure(error: FormError) {
        Log.w("Consent", "consent form load failed ($kind): ${error.message}")
    }

    companion object {
        /** Shows the entry of [value] (an entry value, as an int or a string) as the summary. */
        @JvmStatic
        fun updateSummary(preference: ListPreference, value: Any?) {
            val index = preference.findIndexOfValue(value?.toString())
            preference.summary = if (index >= 0) preference.entries[index] else null
        }
    }
}
