package app.widget.settings2

import android.view.KeyEvent
import android.widget.CompoundButton
import app.alarm.AlarmScheduler
import app.filter.ChipSelection
import com.google.android.material.chip.Chip
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Groups 0 to 2 need a CalendarListWidgetSettingsActivityBase as activity, any other group a Chip;
 * a mismatch throws ClassCastException.
 */
class CalendarListCheckListener(
    private val activity: KeyEvent.Callback,
    private val themeGroup: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (themeGroup) {
            0 -> {
                val dialog = activity as CalendarListWidgetSettingsActivityBase
                dialog.viewModel.updateSettings(dialog.currentTheme.copy(showMyEvents = isChecked))
                // Checking with no background image stored opens the image picker for any image
                // type.
                if (isChecked && dialog.currentTheme.blurBackgroundUri == null) {
                    dialog.imagePickerLauncher.a("image/*")
                }
                // Runs whether or not the picker was opened.
                dialog.updateCustomBackgroundVisibility()
                dialog.updateBackground(true)
            }

            1 -> {
                val dialog = activity as CalendarListWidgetSettingsActivityBase
                // Inverted: checked means followSystemColor is false.
                dialog.viewModel.updateSettings(dialog.currentTheme.copy(followSystemColor = !isChecked))
                // Rows are redrawn with the new theme.
                dialog.applyThemeToList(dialog.currentTheme)
                dialog.eventListAdapter?.notifyDataSetChanged()
            }

            2 -> {
                val dialog = activity as CalendarListWidgetSettingsActivityBase
                dialog.viewModel.updateSettings(dialog.currentTheme.copy(showPastEvents = isChecked))
                // Events are reloaded after the past-events setting changes.
                dialog.loadEvents()
            }

            else -> {
                val chip = activity as Chip
                val group = chip.z
                if (group != null) {
                    // Selection is touched only when chip.z is set, and observers are notified
                    // only when check or uncheck reports a change.
                    val selection = (group as AlarmScheduler).selection as ChipSelection
                    val changed = if (isChecked) selection.check(
                        chip
                    ) else selection.uncheck(chip, selection.selectionRequired)
                    if (changed) selection.notifySelectionChanged()
                }
                // chip.y gets the same event after the selection update, even when chip.z is null.
                if (chip.y != null) {
                    chip.y!!.onCheckedChanged(button, isChecked)
                }
            }
        }
    }
}
