package app.widget

import android.content.SharedPreferences
import app.locator.ServiceLocator

/** Per-widget preference keys (appwidget<id>_...). */
class WidgetPreferenceStore {
    /** The preferences file the keys are kept in: the app's, resolved on first use. */
    val preferences: Lazy<SharedPreferences> = lazy { ServiceLocator.dataStore().get<SharedPreferences>() }
}
