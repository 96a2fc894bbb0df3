package app.ads

/** Whether the app is upgraded, and whether the user must be offered the privacy options. */
interface PrivacyOptionsChecker {
    fun isAvailable(): Boolean

    fun markUpgraded()

    fun isPrivacyOptionsRequired(): Boolean
}
