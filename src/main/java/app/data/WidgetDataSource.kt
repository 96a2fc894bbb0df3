package app.data

import android.content.Context
import android.content.SharedPreferences

/** The stored settings of the placed widgets. */
class WidgetDataSource(val context: Context, val preferences: SharedPreferences)
