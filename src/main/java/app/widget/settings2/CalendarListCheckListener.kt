package app.widget.settings2

import android.view.KeyEvent
import android.widget.CompoundButton
// Imports of the parked branch below:
// import app.alarm.AlarmScheduler
// import app.filter.ChipSelection
// import com.google.android.material.chip.Chip
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Groups 0 to 2 need a CalendarListWidgetSettingsActivityBase as activity (0 custom background,
 * 1 new design, 2 empty days); a mismatch throws ClassCastException.
 */
class CalendarListCheckListener(
    private val activity: KeyEvent.Callback,
    private val themeGroup: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (themeGroup) {
            0 -> {
                val dialog = activity as CalendarListWidgetSettingsActivityBase
                dialog.viewModel.setTheme(dialog.currentTheme.copy(useCustomBackground = isChecked))
                // Checking with no background image stored opens the image picker for any image
                // type.
                if (isChecked && dialog.currentTheme.blurBackgroundUri == null) {
                    dialog.imagePickerLauncher.launch("image/*")
                }
                // Runs whether or not the picker was opened.
                dialog.updateCustomBackgroundVisibility()
                dialog.loadBackgroundBitmap(true)
            }

            1 -> {
                val dialog = activity as CalendarListWidgetSettingsActivityBase
                // Inverted: checked means the new design, so the old (ancien) layout is off.
                dialog.viewModel.setTheme(dialog.currentTheme.copy(ancien = !isChecked))
                // Rows are redrawn with the new theme.
                dialog.setupPreviewFromTheme(dialog.currentTheme)
                dialog.eventsAdapter?.notifyDataSetChanged()
            }

            2 -> {
                val dialog = activity as CalendarListWidgetSettingsActivityBase
                dialog.viewModel.setTheme(dialog.currentTheme.copy(showEmptyDays = isChecked))
                // Events are reloaded after the empty-days setting changes.
                dialog.loadEvents()
            }

            // Parked for good: this is the material Chip's own checked listener, which the library
            // runs itself (its internal CheckableGroup, of which app/filter/ChipSelection.kt is a copy).
            /*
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
            */
        }
    }
}
