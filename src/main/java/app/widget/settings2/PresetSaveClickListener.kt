/*
 * Saves the activity's current theme as a preset when the user confirms a naming dialog. The theme
 * is written through WidgetThemeLoader under presetIndex. The typed name and the index are then
 * appended to two delimited strings in the given SharedPreferences, with existingNames and
 * existingIds holding the previously stored values. Afterwards a toast, the action-bar subtitle
 * and the activity's presetId reflect the new preset. Kind 0 uses the day-and-week activity and
 * its preference keys; any other kind uses the month-by-week activity and its own keys.
 */
package app.widget.settings2

import android.content.DialogInterface
import android.content.SharedPreferences
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import app.calendar.list.WidgetThemeLoader
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import app.ui.SpinnerGroupBinding
// import monthviews.MonthSettingsBinding
// import text.StringUtils

class PresetSaveClickListener(
    val activity: AppCompatActivity,
    val preferences: SharedPreferences,
    val presetIndex: Int,
    val nameInput: EditText,
    val existingNames: String?,
    val existingIds: String?,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            0 -> {
                val parentActivity = activity as DayAndWeekWidgetSettingsActivityBase
                // The size style is the selected position of the widget-size spinner. binding!!
                // throws if the view binding is not set.
                val sizeStyle =
                    ((parentActivity.binding!!.spinnerGroup as SpinnerGroupBinding).widgetSizeSpinner as AppCompatSpinner).selectedItemPosition
                WidgetThemeLoader.saveDayTheme(
                    parentActivity, parentActivity.currentTheme(),
                    preferences, presetIndex, sizeStyle
                )

                val editor = preferences.edit()
                val presetName = nameInput.text.toString()

                // Entries are joined with the "*&_" separator: existing "Home*&_Work" plus the
                // name "Gym" becomes "Home*&_Work*&_Gym". With no existing value, the name is
                // stored alone.
                val newNames = existingNames?.let {
                    it + "*&_" + presetName
                } ?: presetName

                // The index is appended the same way, so "3*&_7" with presetIndex 9 becomes
                // "3*&_7*&_9".
                val newIds = existingIds?.plus("*&_")?.plus(presetIndex) ?: "-2147483648"
                editor.putString("day_and_week_widget_preset_names", newNames)
                editor.putString("day_and_week_widget_preset_ids", newIds)
                // apply updates the in-memory preferences at once and writes to disk
                // asynchronously, so readers in this process see the new lists right away.
                editor.apply()

                val text =
                    parentActivity.resources.getString(R.string.preset_saved)
                        .format(*arrayOf<Any>(presetName))
                Toast.makeText(parentActivity, text, Toast.LENGTH_LONG).show()
                parentActivity.supportActionBar!!.subtitle = presetName

                parentActivity.presetId = presetIndex
                parentActivity.updatePresetViews()
                parentActivity.onSettingsChanged()

            }
            else -> {
                val parentActivity = activity as MonthByWeekWidgetSettingsActivityBase

                // The week variant takes its size style from a different spinner in the binding,
                // and it also passes isMonthMode to the saver.
                val sizeStyle =
                    (parentActivity.binding!!.searchTransition.resultsDropdown as AppCompatSpinner).selectedItemPosition
                WidgetThemeLoader.saveWeekTheme(
                    parentActivity, parentActivity.currentTheme(),
                    preferences, presetIndex, parentActivity.isMonthMode,
                    sizeStyle
                )

                val editor = preferences.edit()
                // The name is taken verbatim from the EditText, with no trimming or validation.
                val presetName = nameInput.text.toString()

                val newNames = existingNames?.let {
                    it + "*&_" + presetName
                } ?: presetName

                val newIds = existingIds?.plus("*&_")?.plus(presetIndex) ?: "-2147483648"
                // These keys differ from the day branch's, so the two widget families keep
                // separate preset lists.
                editor.putString("month_widget_preset_names", newNames)
                editor.putString("month_widget_preset_ids", newIds)
                editor.apply()

                val text =
                    parentActivity.resources.getString(R.string.preset_saved)
                        .format(*arrayOf<Any>(presetName))
                Toast.makeText(parentActivity, text, Toast.LENGTH_LONG).show()
                parentActivity.supportActionBar!!.subtitle = presetName

                parentActivity.presetId = presetIndex
                parentActivity.updatePresetViews()
                parentActivity.onSettingsChanged()
            }
        }
    }

}
