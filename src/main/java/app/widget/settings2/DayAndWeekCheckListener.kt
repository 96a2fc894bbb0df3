/*
 * Reacts to the check boxes of the day-and-week widget settings screen, with one listener per box
 * and kind choosing the theme flag. Each branch copies the activity's current theme with one flag
 * set to the new checked state and passes it to settingsModel().setTheme. It then redraws what
 * depends on that flag: mostly the preview, but in some cases the header, the background, the hour
 * labels or the whole screen. Branches that read currentTheme() do so only after setTheme.
 */
package app.widget.settings2

import android.text.format.DateUtils
import android.view.View
import android.widget.CompoundButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import app.ui.DayAndWeekBinding

class DayAndWeekCheckListener(
    @JvmField val `$this`: DayAndWeekWidgetSettingsActivityBase,
    @JvmField val kind: Int
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Any kind outside 0 to 12, negatives included, lands in the else branch and sets
     * hideDeclinedEvents.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (this.kind) {
            0 -> {
                val theme = this.`$this`.currentTheme.copy(showDates = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            1 -> {
                val theme = this.`$this`.currentTheme.copy(highlightTodayDayOfWeek = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            2 -> {
                val theme = this.`$this`.currentTheme.copy(useDoubleLineHeader = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // Unlike most branches, this one skips refreshPreview and updates the header theme
                // and header buttons instead.
                this.`$this`.updateHeaderTheme(this.`$this`.currentTheme().theme)
                this.`$this`.updateHeaderButtons(isChecked, true)
                // The hint dialog appears only when the box is switched on and the stored flag is
                // false or missing, since false is the default. OK just closes it, and the neutral
                // button hands the click to DialogClickListener kind 2.
                if (isChecked && !this.`$this`.preferences().getBoolean("preferences_dont_show_header_tap_message", false)) {
                    val dontShowListener = DialogClickListener(this.`$this`, 2)
                    val builder = MaterialAlertDialogBuilder(this.`$this`)
                    builder.setTitle(R.string.use_double_header_toast)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setNeutralButton(R.string.dont_show_again, dontShowListener)
                    builder.show()
                }
            }
            3 -> {
                val theme = this.`$this`.currentTheme.copy(adjustEventTextColor = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            4 -> {
                val theme = this.`$this`.currentTheme.copy(dimPastEvents = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            5 -> {
                // Only the theme is stored, and nothing on screen is redrawn for this flag.
                val theme = this.`$this`.currentTheme.copy(autoAdvancingAtMidnight = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
            }
            6 -> {
                val theme = this.`$this`.currentTheme.copy(useCustomBackground = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // The image picker opens only when blur is switched on and no background image is
                // stored yet.
                if (isChecked && this.`$this`.currentTheme().blurBackgroundUri == null) {
                    this.`$this`.imagePicker.launch("image/*")
                }
                // This runs in both states of the box, after the picker may have been launched.
                this.`$this`.updateBackgroundSelection(this.`$this`.currentTheme().theme)
            }
            7 -> {
                val theme = this.`$this`.currentTheme.copy(drawBackgroundsOverSkin = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            8 -> {
                val theme = this.`$this`.currentTheme.copy(use24H = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // Both hour labels are reformatted because their format flags switch on use24H,
                // which is read back from currentTheme() after the store. The binding must be
                // non-null and its content must be a DayAndWeekBinding, or these lines throw.
                val startFormattedTime = this.`$this`.startTime()
                (this.`$this`.binding!!.content as DayAndWeekBinding).startHourTextview.text = DateUtils.formatDateTime(
                    this.`$this`,
                    startFormattedTime.toMillis(true),
                    (if (this.`$this`.currentTheme().use24H) 128 else 64) or 1
                )
                val endFormattedTime = this.`$this`.endTime()
                (this.`$this`.binding!!.content as DayAndWeekBinding).endHourTextview.text = DateUtils.formatDateTime(
                    this.`$this`,
                    endFormattedTime.toMillis(true),
                    (if (this.`$this`.currentTheme().use24H) 128 else 64) or 1
                )
                this.`$this`.refreshPreview()
            }
            9 -> {
                val theme = this.`$this`.currentTheme.copy(showWeekNumber = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // After the redraw, the week-number standard group is shown only while the box is
                // checked and is removed from layout (GONE) otherwise. This step reads the
                // dayAndWeek binding rather than content.
                this.`$this`.refreshPreview()
                (this.`$this`.binding!!.dayAndWeek as DayAndWeekBinding).weekNumberStandardGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            10 -> {
                val theme = this.`$this`.currentTheme.copy(showVisibleHoursOnly = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // The preview's refresh updates the event manager's flags. The hour pickers are
                // enabled only while the hours are limited.
                (this.`$this`.binding!!.content as DayAndWeekBinding).startHourTextview.isEnabled = isChecked
                (this.`$this`.binding!!.content as DayAndWeekBinding).endHourTextview.isEnabled = isChecked
                // Runs after the hour labels' enabled state is set and before the preview is
                // redrawn.
                this.`$this`.updateWeekStartEnabled()
                this.`$this`.refreshPreview()
            }
            11 -> {
                val theme = this.`$this`.currentTheme.copy(indentByOriginalStartTime = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            12 -> {
                val theme = this.`$this`.currentTheme.copy(filterDuplicateEvents = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // The event load callback in this package runs ServiceLocator.filterDuplicates
                // only when this flag is true. This branch calls refreshUi rather than
                // refreshPreview.
                this.`$this`.refreshUi()
            }
            else -> {
                val theme = this.`$this`.currentTheme.copy(hideDeclinedEvents = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshUi()
            }
        }
    }
}
