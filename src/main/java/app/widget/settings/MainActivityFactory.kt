/*
 * Kind 0 builds a PremiumManager for the main activity; any other kind returns the is_first_use
 * flag, which reads as true when it was never stored.
 */
package app.widget.settings

import com.jalvivex.vera.calendarwidgets.activities.MainActivity
import app.ads.PremiumManager

class MainActivityFactory(val activity: MainActivity, val kind: Int) :
    () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> PremiumManager(activity, activity)
            else -> {
                val preferences = activity.preferences.value
                preferences.getBoolean("is_first_use", true)
            }
        }
    }
}
