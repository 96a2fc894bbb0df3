package app.data

import android.content.Context
import android.content.SharedPreferences
import settings.AppPreferences

/** The stored settings of the placed widgets: by default the app's preferences file. */
class WidgetDataSource(
    val context: Context,
    val preferences: SharedPreferences = AppPreferences.getPreferences(context)
)
