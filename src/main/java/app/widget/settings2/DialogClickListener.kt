/*
 * Handles dialog button presses for the day and week settings activity, choosing the action by the
 * mode given at construction. Mode 0 closes the activity. Mode 1 deletes the current preset from
 * the joined name and id lists in the preset preferences, removes its widget preferences and
 * refreshes the screen. Mode 2, and any other mode, sets a flag so that the header tap or minutes
 * error message is not shown again. The dialog and button index arguments are ignored.
 */
package app.widget.settings2

import android.content.DialogInterface
import android.widget.Toast
import settings.AppPreferences
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import java.util.regex.Pattern

class DialogClickListener(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        when (mode) {
            0 -> activity.finish()
            // Id 0 is the value set after a deletion, so while it is current the click does
            // nothing.
            1 -> if (activity.currentPresetId != 0) {
                val prefs = activity.presetPreferences()
                var preset: String? = null
                // Both keys must be present; the !! throws if either is missing.
                val presetNames = prefs.getString("day_and_week_widget_preset_names", null)!!
                val presetIds = prefs.getString("day_and_week_widget_preset_ids", null)!!

                // Preset names and ids are stored as lists joined by "*&_"
                val presetNamesArray: Array<String> =
                    if (presetNames.contains("*&_")) presetNames.split(Pattern.quote("*&_").toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    else arrayOf(presetNames)
                val presetIdsStringsArray: Array<String> =
                    if (presetIds.contains("*&_")) presetIds.split(Pattern.quote("*&_").toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    else arrayOf(presetIds)

                val presetCount = presetNamesArray.size
                val presetNamesString = StringBuilder()
                val presetIdsString = StringBuilder()

                // With a single stored preset both keys are cleared outright, and that lone name
                // is used in the toast.
                if (presetCount == 1) {
                    preset = presetNamesArray[0]
                    val prefsEditor = prefs.edit()
                    prefsEditor.putString("day_and_week_widget_preset_names", null)
                    prefsEditor.putString("day_and_week_widget_preset_ids", null)
                    prefsEditor.apply()
                } else {
                    // Names and ids are matched by position, so both lists must have the same
                    // length; a non-numeric id makes toInt throw.
                    for (j in 0 until presetCount) {
                        val id = presetIdsStringsArray[j].toInt()
                        if (id == activity.currentPresetId)
                            preset = presetNamesArray[j]
                        else {
                            presetNamesString.append(presetNamesArray[j]).append("*&_")
                            presetIdsString.append(presetIdsStringsArray[j]).append("*&_")
                        }
                    }

                    val prefsEditor = prefs.edit()

                    prefsEditor.putString(
                        "day_and_week_widget_preset_names", presetNamesString.toString()
                            .let {
                                // Example: names "A*&_B*&_C", ids "1*&_2*&_3" and current id 2
                                // leave builders "A*&_C*&_" and "1*&_3*&_"; the trailing separator
                                // is cut to give "A*&_C" and "1*&_3".
                                if (it.endsWith("*&_")) it.substring(
                                    0, it.lastIndexOf(
                                        "*&_"
                                    )
                                ) else it
                            }
                    )
                    prefsEditor.putString(
                        "day_and_week_widget_preset_ids", presetIdsString.toString().let {
                            if (it.endsWith("*&_")) it.substring(
                                0,
                                it.lastIndexOf("*&_")
                            ) else it
                        }
                    )
                    prefsEditor.apply()
                }
                AppPreferences.removeWidgetPreferences(prefs, activity.currentPresetId)
                // Clearing the id before onPresetsChanged and updateMenuItems means they see no
                // preset selected, and the subtitle is cleared to match.
                activity.currentPresetId = 0
                activity.onPresetsChanged()
                // preset is null if no stored id matched, and String.format then shows it as
                // "null".
                Toast.makeText(
                    activity, String.format(
                        activity.resources
                            .getString(R.string.preset_deleted), preset
                    ), Toast.LENGTH_SHORT
                )
                    .show()

                activity.supportActionBar?.subtitle = null
                activity.updateMenuItems()
            }

            2 -> {

                val prefs = activity.prefs
                val prefsEditor = prefs.edit()
                // Sets the flag read under this key; apply commits it in the background.
                prefsEditor.putBoolean("preferences_dont_show_header_tap_message", true)
                prefsEditor.apply()
            }

            else -> {
                val prefs = activity.prefs
                val prefsEditor = prefs.edit()
                prefsEditor.putBoolean("preferences_dont_show_minutes_error_message", true)
                prefsEditor.apply()
            }
        }
    }
}
