/*
 * Handles the button taps of the settings screen's dialogs, choosing the action by the kind fixed
 * at construction rather than by the dialog or button passed to onClick. Kind 0 deletes the
 * selected preset from two parallel, delimited preference strings, then removes its widget
 * preferences, resets the selection and refreshes the preset views, subtitle and menu. Kind 1
 * closes the activity, kinds 2 to 5 each reset one theme colour and redraw the widget, and any
 * other kind stores a boolean preference.
 */
package app.widget.settings2

import android.content.DialogInterface
import android.widget.Toast
import settings.AppPreferences
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import java.util.regex.Pattern

class SettingsDialogClickListener(
    val activity: MonthByWeekWidgetSettingsActivityBase,
    val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(
        di: DialogInterface,
        i: Int,
    ) {
        when (kind) {
            0 ->
                if (activity.selectedPresetId != 0) {
                    val prefs = activity.presetPreferences()
                    val builtInPresetNames = prefs.getString("month_widget_preset_names", null)
                    val builtInPresetIds = prefs.getString("month_widget_preset_ids", null)
                    // Both strings must exist. Names and ids are parallel lists, so entry j of one
                    // belongs with entry j of the other.
                    if (builtInPresetNames == null || builtInPresetIds == null) return
                    // A string without the delimiter counts as one entry. Splitting drops trailing
                    // empty pieces, so "A*&_B*&_" gives two entries, not three.
                    val presetNamesArray: Array<String> = if (builtInPresetNames.contains("*&_")) {
                        val t =
                            builtInPresetNames.split(Pattern.quote("*&_").toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        t
                    } else {
                        arrayOf(builtInPresetNames)
                    }
                    val presetIdsArray: Array<String> = if (builtInPresetIds.contains("*&_")) {
                        val t =
                            builtInPresetIds.split(Pattern.quote("*&_").toRegex())
                                .dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        t
                    } else {
                        arrayOf(builtInPresetIds)
                    }
                    // The loop below indexes presetIdsArray by this same count, so the ids string
                    // needs at least as many entries as the names string.
                    val lght = presetNamesArray.size

                    var builtIn: String? = null
                    val newPresetNames = StringBuilder()
                    val newPresetIds = StringBuilder()

                    // With a single preset, that preset is taken as the deleted one without its id
                    // being checked, and both strings are set to null.
                    if (lght == 1) {
                        builtIn = presetNamesArray[0]
                        val editor = prefs.edit()
                        editor.putString("month_widget_preset_names", null)
                        editor.putString("month_widget_preset_ids", null)
                        editor.apply()
                    } else {
                        for (j in 0 until lght) {
                            // Each id is parsed as an int, and a non-numeric entry throws
                            // NumberFormatException. Example: names "A*&_B*&_C", ids "1*&_2*&_3"
                            // and selected id 2 give "A*&_C", "1*&_3" and builtIn "B".
                            if (presetIdsArray[j].toInt() != activity.selectedPresetId) {
                                newPresetNames.append(presetNamesArray[j])
                                newPresetNames.append("*&_")
                                newPresetIds.append(presetIdsArray[j])
                                newPresetIds.append("*&_")
                            } else {
                                builtIn = presetNamesArray[j]
                            }
                        }

                        val editor = prefs.edit()
                        var newPresetNamesFinalCleaned = newPresetNames.toString()
                        var newPresetIdsFinalCleaned = newPresetIds.toString()
                        // Every kept entry was followed by a delimiter, so cutting at the last
                        // occurrence removes only the final one. If no entry was kept, the string
                        // stays empty.
                        if (newPresetNamesFinalCleaned.endsWith("*&_")) {
                            newPresetNamesFinalCleaned =
                                newPresetNamesFinalCleaned.substring(
                                    0,
                                    newPresetNamesFinalCleaned.lastIndexOf(
                                        "*&_",
                                    ),
                                )
                        }

                        if (newPresetIdsFinalCleaned.endsWith("*&_")) {
                            newPresetIdsFinalCleaned =
                                newPresetIdsFinalCleaned.substring(
                                    0,
                                    newPresetIdsFinalCleaned.lastIndexOf(
                                        "*&_",
                                    ),
                                )
                        }

                        editor.putString(
                            "month_widget_preset_names",
                            newPresetNamesFinalCleaned,
                        )
                        editor.putString(
                            "month_widget_preset_ids",
                            newPresetIdsFinalCleaned,
                        )
                        editor.apply()
                    }

                    // This runs before the selection is reset because it needs the id of the
                    // preset being deleted.
                    AppPreferences.removeWidgetPreferences(prefs, activity.selectedPresetId)

                    activity.selectedPresetId = 0

                    activity.updatePresetViews()
                    // The preset-deleted message is formatted with the deleted preset's name.
                    Toast.makeText(
                        activity,
                        String.format(
                            activity.resources.getString(R.string.preset_deleted),
                            builtIn,
                        ),
                        Toast.LENGTH_SHORT,
                    ).show()

                    activity.titleBar()?.setSubtitle(null)

                    activity.invalidatePresetMenu()
                }

            1 -> activity.finish()

            // 2 to 5: the colour picker's "Default" button puts the today, line, all-day and
            // non-all-day colours back to the theme's default (Int.MIN_VALUE).
            2 -> {
                // The copied theme differs only in this field. The panel then shows the default
                // value, and refreshWidget redraws with the new theme.
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        todayHighlightColor = Int.MIN_VALUE,
                    ),
                )
                activity.binding!!.theme.todayColorPanel.setColor(Int.MIN_VALUE)
                activity.refreshWidget()
            }

            3 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        lineColor = Int.MIN_VALUE,
                    ),
                )
                activity.binding!!.theme.lineColorPanel.setColor(Int.MIN_VALUE)
                // The line colour also becomes the grid colour on the model coordinator, which
                // kinds 2, 4 and 5 leave unchanged.
                activity.monthByWeekModelCoordinator.setGridColor(Int.MIN_VALUE)
                activity.refreshWidget()
            }

            4 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(alldayEventColor = Int.MIN_VALUE),
                )
                activity.binding!!.theme.alldayColorPanel.setColor(Int.MIN_VALUE)
                // Passing null clears any error shown on this panel.
                MonthByWeekWidgetSettingsActivityBase.setColorPanelError(activity.binding!!.theme.alldayColorPanel, null)
                activity.refreshWidget()
            }

            5 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(nonAlldayEventColor = Int.MIN_VALUE),
                )
                activity.binding!!.theme.nonAlldayColorPanel.setColor(Int.MIN_VALUE)
                MonthByWeekWidgetSettingsActivityBase.setColorPanelError(activity.binding!!.theme.nonAlldayColorPanel, null)
                activity.refreshWidget()
            }

            else -> {
                // Any kind above 5, or below 0, writes true under this key in the widget
                // preferences. apply saves the change asynchronously.
                val prefs = activity.getWidgetPrefs()
                val editor = prefs.edit()
                editor.putBoolean("preferences_dont_show_header_tap_message", true)
                editor.apply()
            }
        }
    }
}
