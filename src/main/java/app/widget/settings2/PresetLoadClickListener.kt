/*
 * Applies a stored widget preset when the user picks it from a list dialog. The clicked position i
 * indexes the parallel presetNames and presetIds arrays. The id becomes the activity's presetId
 * and selects the theme loaded from the widget preferences. That theme goes into the view model,
 * the activity is re-themed and refreshed, and a toast and the action-bar subtitle show the preset
 * name. Kind 0 expects a DayAndWeekWidgetSettingsActivityBase and any other kind a
 * MonthByWeekWidgetSettingsActivityBase; the wrong activity type throws ClassCastException.
 */
package app.widget.settings2

import android.content.DialogInterface
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.calendar.list.WidgetThemeLoader
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

class PresetLoadClickListener(
    val activity: AppCompatActivity,
    val presetNames: Array<String>,
    val presetIds: Array<String>,
    val currentPresetName: String?,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val parentActivity = activity as DayAndWeekWidgetSettingsActivityBase
                // The dialog is dismissed before any other work, so it is already closed if a
                // later step throws.
                di.dismiss()
                // Ids are stored as strings, so a non-numeric id throws NumberFormatException. An
                // i beyond either array's length throws ArrayIndexOutOfBoundsException.
                val which = Integer.valueOf(presetIds[i])
                parentActivity.presetId = which
                val name = presetNames[i]
                val prefs = parentActivity.widgetPreferences()
                val theme = WidgetThemeLoader.loadDayTheme(
                    parentActivity,
                    prefs,
                    which
                )
                parentActivity.calendarViewModel.setTheme(theme)
                // Kotlin's != compares with equals and handles null, so onCalendarsChanged runs
                // only when the preset's calendar selection differs from currentPresetName.
                if (theme.calendarsToDisplay != currentPresetName)
                    parentActivity.onCalendarsChanged()
                parentActivity.applyTheme(theme)
                parentActivity.refreshViews()

                parentActivity.updatePresetViews()
                val toastText = parentActivity.resources.getString(
                    R.string.preset_loaded
                ).format(*arrayOf<Any>(name))
                val actionBar = parentActivity.supportActionBar
                actionBar?.subtitle = name
                Toast.makeText(
                    parentActivity,
                    toastText, Toast.LENGTH_SHORT
                ).show()
                parentActivity.onSettingsChanged()

            }
            else -> {
                val parentActivity = activity as MonthByWeekWidgetSettingsActivityBase
                di.dismiss()

                val which = Integer.valueOf(presetIds[i])
                parentActivity.presetId = which
                val name = presetNames[i]

                val prefs = parentActivity.widgetPreferences()
                val theme = WidgetThemeLoader.loadWeekTheme(parentActivity, prefs, which)
                // The view model receives the result of copy(), while the loaded theme object
                // itself is what applyTheme gets.
                parentActivity.getThemeViewModel().setTheme(theme.copy())
                // TextUtils.equals treats two nulls as equal, which matches the != test in the day
                // branch.
                if (!TextUtils.equals(theme.calendarsToDisplay, currentPresetName))
                    parentActivity.onCalendarsChanged()
                parentActivity.applyTheme(theme)
                parentActivity.refreshViews()
                parentActivity.updatePresetViews()
                val toastText =
                    parentActivity.resources.getString(R.string.preset_loaded)
                        .format(*arrayOf<Any>(name))
                // Unlike the day branch's safe call, this branch asserts with !! that the action
                // bar exists and throws if there is none.
                parentActivity.supportActionBar!!.subtitle = name
                Toast.makeText(
                    parentActivity, toastText,
                    Toast.LENGTH_SHORT
                ).show()
                parentActivity.onSettingsChanged()

            }
        }
    }

}
