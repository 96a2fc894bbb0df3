package app.compat

import androidx.appcompat.app.AppCompatDelegate

/** Sets the app-wide night mode (an AppCompatDelegate MODE_NIGHT_* value). */
object NightModeController {
    @JvmStatic
    fun applyMode(mode: Int) {
        AppCompatDelegate.setDefaultNightMode(mode)
    }
}
