package settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.locator.ServiceLocator

/**
 * The app's preferences: the default preferences file, the one the preference screens and the
 * dependency container's SharedPreferences use.
 */
object AppPreferences {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /** Drops the preferences of a removed widget: its "appwidget<id>_" keys and its start time. */
    @JvmStatic
    fun removeWidgetPreferences(prefs: SharedPreferences, appWidgetId: Int) {
        val editor = prefs.edit()
        for (key in prefs.all.keys) {
            if (key.startsWith("appwidget${appWidgetId}_") || key == "$appWidgetId.startTime") editor.remove(key)
        }
        editor.apply()
    }

    /** The app-wide value of a switch of the preferences screen (false when never set). */
    @JvmStatic
    fun getDefaultBoolean(key: String): Boolean =
        ServiceLocator.dataStore().get<SharedPreferences>().getBoolean(key, false)
}
