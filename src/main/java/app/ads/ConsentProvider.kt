/*
 * Stores and reads the premium flag under premiumKey in the default preferences and answers
 * PrivacyOptionsChecker with it; the privacy-options check asks ConsentManager's UMP consent
 * information instead.
 */
package app.ads

import android.content.Context
import androidx.preference.PreferenceManager
import app.consent.ConsentManager
import com.google.android.ump.ConsentInformation

/**
 * The premium state, kept under [premiumKey] in the default preferences, which only a completed
 * purchase sets.
 */
class ConsentProvider(private val context: Context, private val premiumKey: String) : PrivacyOptionsChecker {
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    fun isPremium(): Boolean = preferences.getBoolean(premiumKey, false)

    fun grantPremium() {
        // apply writes in the background, but a read right after already sees true.
        preferences.edit().putBoolean(premiumKey, true).apply()
    }

    override fun isAvailable(): Boolean = isPremium()

    override fun markUpgraded() = grantPremium()

    /**
     * False while ConsentManager has no consent information.
     */
    override fun isPrivacyOptionsRequired(): Boolean =
        ConsentManager.consentInformation?.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
}
