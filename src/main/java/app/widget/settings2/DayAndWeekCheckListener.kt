package app.widget.settings2

import android.text.format.DateUtils
import android.view.View
import android.widget.CompoundButton
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import app.ui.DayAndWeekBinding

class DayAndWeekCheckListener(
    @JvmField val `$this`: DayAndWeekWidgetSettingsActivityBase,
    @JvmField val kind: Int
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Every branch copies the current theme with one flag changed and stores it through setTheme.
     * What gets refreshed afterwards differs by branch.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (this.kind) {
            0 -> {
                val theme = this.`$this`.currentTheme().copy(hideHeader = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            1 -> {
                val theme = this.`$this`.currentTheme().copy(hideLeftRightButtons = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            2 -> {
                val theme = this.`$this`.currentTheme().copy(hideUpDownButtons = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // currentTheme() is read again after setTheme instead of reusing the local copy.
                // This branch updates the header directly and does not call refreshPreview.
                this.`$this`.updateHeaderTheme(this.`$this`.currentTheme().theme)
                this.`$this`.updateHeaderButtons(isChecked, true)
                // The hint shows only when the buttons are being hidden and the "don't show"
                // preference is unset or false. The "don't show again" choice goes to
                // DialogClickListener kind 2.
                if (isChecked && !this.`$this`.preferences().getBoolean("preferences_dont_show_header_tap_message", false)) {
                    val dontShowListener = DialogClickListener(this.`$this`, 2)
                    val builder = K1.b_2(this.`$this`)
                    builder.w(R.string.use_double_header_toast)
                    builder.t(android.R.string.ok, null)
                    builder.s(R.string.dont_show_again, dontShowListener)
                    builder.l()
                }
            }
            3 -> {
                val theme = this.`$this`.currentTheme().copy(hideAddEvent = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            4 -> {
                val theme = this.`$this`.currentTheme().copy(hideTodayButton = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            5 -> {
                val theme = this.`$this`.currentTheme().copy(hideSearchButton = isChecked)
                // Unlike its neighbours, this branch does not refresh the preview.
                this.`$this`.settingsModel().setTheme(theme)
            }
            6 -> {
                val theme = this.`$this`.currentTheme().copy(blurBackground = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // The image picker opens only when blur is switched on and no background image is
                // stored yet. The settings are marked dirty either way.
                if (isChecked && this.`$this`.currentTheme().blurBackgroundUri == null) {
                    this.`$this`.imagePicker.launch("image/*")
                }
                this.`$this`.updateBackgroundSelection(this.`$this`.currentTheme().theme)
                this.`$this`.setDirty(true)
            }
            7 -> {
                val theme = this.`$this`.currentTheme().copy(transparentTodayButton = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
            }
            8 -> {
                val theme = this.`$this`.currentTheme().copy(useMyTime = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // Both hour labels are reformatted from DateUtils flags: FORMAT_SHOW_TIME (1) plus
                // FORMAT_24HOUR (128) or FORMAT_12HOUR (64). With use24H the flags are 129;
                // otherwise they are 65.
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
                val theme = this.`$this`.currentTheme().copy(tapsIncrementView = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshPreview()
                (this.`$this`.binding!!.content as DayAndWeekBinding).optionsContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
            }
            10 -> {
                val theme = this.`$this`.currentTheme().copy(enableFloatingEvents = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                // The event manager flags are updated before the UI refresh. The hour pickers are
                // enabled only while floating events are on.
                this.`$this`.dayAndWeekModelCoordinator.updateEventManagerFlags()
                (this.`$this`.binding!!.content as DayAndWeekBinding).startHourTextview.isEnabled = isChecked
                (this.`$this`.binding!!.content as DayAndWeekBinding).endHourTextview.isEnabled = isChecked
                this.`$this`.updateDependents()
                this.`$this`.refreshUi()
            }
            11 -> {
                val theme = this.`$this`.currentTheme().copy(enableClipping = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.dayAndWeekModelCoordinator.updateEventManagerFlags()
                this.`$this`.refreshUi()
            }
            12 -> {
                val theme = this.`$this`.currentTheme().copy(alternateLayout = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshUi()
            }
            else -> {
                // This branch handles kind 13 and every other unlisted kind.
                val theme = this.`$this`.currentTheme().copy(hideDayOfWeek = isChecked)
                this.`$this`.settingsModel().setTheme(theme)
                this.`$this`.refreshUi()
            }
        }
    }
}
