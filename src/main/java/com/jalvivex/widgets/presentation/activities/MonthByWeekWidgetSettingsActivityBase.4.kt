package com.jalvivex.widgets.presentation.activities

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import callback.HandlerCallback
import databinding.ActivityBinding
import app.calendar.list.WidgetThemeLoader
import app.widget.settings2.OnBackPressedHandler
import settings.WidgetSettingsCallbacks
import app.calendar.WidgetSettingsFactory
import kotlin.math.ceil

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), WidgetSettingsCallbacks {
    var cellWidth = 0

    var originalConfig: WidgetSettingsFactory? = null

    var isInitialized = false

    var onBackPressedCallback: OnBackPressedHandler? = null

    /**
     * Built only when a frame-type background (1 or 2) first needs the spinner entries.
     */
    val recentPresets: Lazy<Array<String>>

    /**
     * Read through .value on first use and then reused. Its order must match the frequency
     * spinner's positions.
     */
    val helperLazy: Lazy<IntArray>

    val pendingRunnable: HandlerCallback

    lateinit var binding: ActivityBinding

    fun populateFromTheme(themeVO: WidgetSettingsFactory) {
        binding.general.typeSwitch.isChecked = themeVO.forceLeftToRight
        // Forcing left-to-right sets the preview's layout direction to 0 (LAYOUT_DIRECTION_LTR)
        // and hides the related option. Without forcing, that option is shown only in an RTL
        // configuration, and only there is headerLeftToRight applied.
        if (themeVO.forceLeftToRight) {
            binding.preview.mainTextView.layoutDirection = 0
            binding.general.cachedAnimatorSet.visibility = View.GONE
        } else {
            if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                binding.general.cachedAnimatorSet.visibility = View.VISIBLE
                binding.general.centerView.isChecked = themeVO.headerLeftToRight
                if (themeVO.headerLeftToRight) {
                    binding.preview.card.w.layoutDirection = 0
                }
            }
        }

        binding.options.vibrateSwitch.isChecked = themeVO.vibrate
        binding.options.allowResizeSwitch.isChecked = themeVO.allowResize

        // Each tag is set before its setSelection call, so the tag already holds the theme value
        // when the selection is applied.
        binding.appearance.scrollSpinner.tag = themeVO.backgroundType
        binding.appearance.scrollSpinner.setSelection(themeVO.backgroundType)
        binding.appearance.saturationSpinner.tag = themeVO.saturationSelection
        binding.appearance.saturationSpinner.setSelection(themeVO.saturationSelection)
        binding.appearance.rgbSpinner.tag = themeVO.frameIndex
        binding.appearance.rgbSpinner.setSelection(themeVO.frameIndex)
        binding.appearance.formatSpinner.setSelection(themeVO.formatSelection)
        binding.appearance.bottomSpinnerTwo.tag = themeVO.bottomSelectionTwo
        binding.appearance.bottomSpinnerTwo.setSelection(themeVO.bottomSelectionTwo)
        val transparencyLevel = themeVO.headerRadius
        val backgroundColor = themeVO.headerColor
        // The preview's header color and drawable are applied only for backgroundType 0. The other
        // types are drawn in refreshSettingsViews.
        if (themeVO.backgroundType == 0) {
            binding.appearance.hexPanel.color = backgroundColor
            binding.preview.card.c.setColorFilter(backgroundColor)
            binding.preview.card.c.setImageResource(
                WidgetThemeLoader.getHeaderRadiusDrawable(
                    transparencyLevel
                )
            )
        }
        binding.appearance.rgbLabel.text = transparencyLevel.toString()

        binding.appearance.hexPanel.tag = themeVO.headerColor
        binding.appearance.hexPanel.color = backgroundColor
        binding.appearance.oldPanel.tag = themeVO.panelColor
        binding.appearance.oldPanel.color = themeVO.previousPanelColor
        binding.appearance.alphaPanel.tag = themeVO.panelColor
        binding.appearance.alphaPanel.color = themeVO.panelColor
        binding.appearance.bottomPanelTwo.tag = themeVO.bottomPanelTwoColor
        binding.appearance.bottomPanelTwo.color = themeVO.bottomPanelTwoColor
        binding.appearance.bottomPanelOne.tag = themeVO.bottomPanelOneColor
        binding.appearance.bottomPanelOne.color = themeVO.bottomPanelOneColor
        binding.appearance.footerPanelOne.tag = themeVO.footerPanelOneColor
        binding.appearance.footerPanelOne.color = themeVO.footerPanelOneColor
        binding.appearance.scrollPanel.tag = themeVO.scrollPanelColor
        binding.appearance.scrollPanel.color = themeVO.scrollPanelColor
        binding.options.orientationSpinner.setSelection(themeVO.orientationSelection)

        // Alpha is stored as 0..255 and shown as a percentage
        val hue = ceil(themeVO.backgroundAlpha * 100.0 / 255.0).toInt()
        // For example, a stored alpha of 128 shows as ceil(50.2) = 51%, 255 shows as 100% and 0
        // shows as 0%. Rounding up means any nonzero alpha shows as at least 1%.
        binding.appearance.hueSlider.progress = hue
        binding.appearance.hueLabel2.text = "$hue%"
        binding.appearance.saturationLabel2.text = themeVO.saturationLevel.toString()
        binding.appearance.saturationSlider.progress = themeVO.saturationLevel
        binding.appearance.valueSlider.progress = themeVO.valueLevel
        binding.appearance.valueLabel2.text = themeVO.valueLevel.toString()
        updateBackgroundControls(themeVO.backgroundType)
        binding.appearance.scrollSlider.progress = themeVO.scrollLevel
        binding.appearance.scrollLabel.text = themeVO.scrollLevel.toString()

        val values = helperLazy.value
        // The spinner position is the index of the matching entry in helperLazy, so its order must
        // match the spinner's entries. The first match wins. If no entry equals the frequency, the
        // spinner keeps its previous selection.
        for (index in values.indices) {
            if (values[index] == themeVO.frequency) {
                binding.options.frequencySpinner.setSelection(index)
                break
            }
        }

        binding.options.pagerSpinner.setSelection(themeVO.pagerSelection)
        binding.options.styleSpinner.setSelection(themeVO.styleSelection)

        val spinnerIndex = getReminderIndex(themeVO.reminderValue)
        binding.options.dayOfWeekSpinner.tag = spinnerIndex
        binding.options.dayOfWeekSpinner.setSelection(spinnerIndex)

        binding.general.trailingButtonView.tag = themeVO.trailingButtonSelection
        binding.general.trailingButtonView.setSelection(themeVO.trailingButtonSelection)
        binding.general.backButton.tag = themeVO.backButtonSelection
        binding.general.backButton.setSelection(themeVO.backButtonSelection)

        // These three panels get the same fixed value on every load instead of a value from the
        // theme.
        binding.appearance.newPanel.color = Int.MIN_VALUE
        binding.appearance.presetPanelTwo.color = Int.MIN_VALUE
        binding.appearance.presetPanelOne.color = Int.MIN_VALUE
        binding.appearance.huePanel.color = themeVO.huePanelColor
        binding.appearance.hsvPanelThree.color = themeVO.hsvPanelThreeColor
        binding.appearance.hsvPanelTwo.color = themeVO.hsvPanelTwoColor
        binding.appearance.bottomPanelThree.color = themeVO.bottomPanelThreeColor
        binding.appearance.footerPanelTwo.color = themeVO.footerPanelTwoColor
        binding.appearance.scrollPanelTwo.color = themeVO.scrollPanelTwoColor
        binding.appearance.hsvPanelOne.color = themeVO.hsvPanelOneColor
        // Only a mode of exactly 1 checks the switch. Every other value leaves it unchecked.
        binding.options.wrongPasswordSwitch.isChecked = themeVO.wrongPasswordMode == 1
        binding.options.autoSwitchWidgetSwitch.isChecked = themeVO.autoSwitchWidget

        binding.general.switchView.isChecked = themeVO.switchViewEnabled
        binding.general.clippableLayout.isChecked = themeVO.clippableEnabled
        binding.appearance.lockSwitch.isChecked = themeVO.lockEnabled
        binding.options.resetViewSwitch.isChecked = themeVO.resetViewEnabled
        binding.appearance.hueSwitch.isChecked = themeVO.hueEnabled
        binding.appearance.previewSwitch.isChecked = themeVO.previewEnabled
        binding.appearance.gridSwitch.isChecked = themeVO.gridEnabled
        binding.appearance.bottomSpinner.setSelection(themeVO.bottomSelection)
        binding.appearance.scrollPanelThree.color = themeVO.scrollPanelThreeColor
        binding.appearance.scrollSwitch.isChecked = themeVO.scrollEnabled
        binding.appearance.bottomSwitchThree.isChecked = themeVO.headerLayoutEnabled
        binding.appearance.hexSwitch.isChecked = themeVO.hexEnabled
        binding.appearance.hsvSwitchFive.isChecked = themeVO.hsvFiveEnabled
        binding.appearance.hsvSwitchThree.isChecked = themeVO.hsvThreeEnabled
        binding.appearance.hsvSwitchFour.isChecked = themeVO.hsvFourEnabled
        binding.appearance.hsvSwitchOne.isChecked = themeVO.hsvOneEnabled
        binding.appearance.hsvSwitchTwo.isChecked = themeVO.hsvTwoEnabled
        binding.appearance.bottomSwitchOne.isChecked = themeVO.bottomOneEnabled
        binding.options.animateColorSwitch.isChecked = themeVO.animateColor
        binding.options.feedbackSwitch.isChecked = themeVO.feedbackEnabled
        binding.options.splitRecurrenceSwitch.isChecked = themeVO.splitRecurrence
        binding.appearance.bottomSwitchFour.isChecked = themeVO.bottomFourEnabled
        binding.appearance.bottomSwitchTwo.isChecked = themeVO.bottomTwoEnabled

        // bottomSwitchOne can be changed only when both previewEnabled and hsvTwoEnabled are set.
        // Its checked state still comes from the theme even while it is disabled.
        updateSwitchEnabled(themeVO)

        binding.general.containerLayout.isChecked = themeVO.timeRangeEnabled
        getTimeUtc().hour = themeVO.startHour
        getTimeUtc().minute = themeVO.startMinute
        // Seconds are zeroed so the label shows exactly the stored hour and minute.
        getTimeUtc().second = 0
        // The format follows the device's 12/24-hour setting, so 13:30 is shown either as 13:30 or
        // as 1:30 PM.
        val timeFlags = DateUtils.FORMAT_SHOW_TIME or if (DateFormat.is24HourFormat(this)) DateUtils.FORMAT_24HOUR
        else DateUtils.FORMAT_12HOUR
        binding.general.transitionState.text = DateUtils.formatDateTime(
            this,
            getTimeUtc().toMillis(true),
            timeFlags
        )
        getTimeInstance().hour = themeVO.endHour
        getTimeInstance().minute = themeVO.endMinute
        getTimeInstance().second = 0
        binding.general.queryTextView.text = DateUtils.formatDateTime(
            this,
            getTimeInstance().toMillis(true),
            timeFlags
        )
        // When the time range is off, the labels still show the stored times but are disabled.
        binding.general.transitionState.isEnabled = themeVO.timeRangeEnabled
        binding.general.queryTextView.isEnabled = themeVO.timeRangeEnabled

        // With an explicit width, resultsLayout is moved to position 2 whatever the theme holds.
        if (hasExplicitWidth()) {
            binding.general.resultsLayout.setSelection(2)
        }
        updateHeaderLayout(themeVO.headerLayoutEnabled, false)
        scheduleAlarm()
    }

    fun updateValueButtonVisibility(weekCount: Int) {
        // The button appears only when bottomTwoEnabled is set and there are at least 7 weeks. For
        // example, 6 weeks hides it even when the option is on.
        if (getThemeVO().bottomTwoEnabled && weekCount >= 7) {
            binding.appearance.valueButton.visibility = View.VISIBLE
        } else {
            binding.appearance.valueButton.visibility = View.GONE
        }
    }

    fun refreshSettingsViews() {
        updateVisibility()
        updateCoordinatorFromSettings()
        requestPermissionIfNeeded()

        if (getThemeVO().backgroundType == 1 || getThemeVO().backgroundType == 2) {
            // The adapter is replaced before the when block below calls setSelection, so
            // frameIndex is read as a position in recentPresets. Swapping that order would apply
            // the index to the old entries.
            binding.appearance.rgbSpinner.adapter = createSpinnerAdapter(recentPresets.value)
        }

        updateBackgroundOptions(getThemeVO().backgroundType)
        applyCurrentSettings()
        // backgroundType 0 uses the header color, 1 and 2 use a frame drawable, and every other
        // value, including negative ones, goes to loadBackground.
        when {
            getThemeVO().backgroundType == 0 -> {
                applyTransparency(binding.preview.card.c)
                val saturation = getThemeVO().saturationSelection
                binding.appearance.saturationSpinner.tag = saturation
                binding.appearance.saturationSpinner.setSelection(saturation)
            }

            getThemeVO().backgroundType in 1..2 -> {
                val rgb = getThemeVO().frameIndex
                binding.appearance.rgbSpinner.tag = rgb
                binding.appearance.rgbSpinner.setSelection(rgb)
                binding.preview.bg.setImageResource(getFrameDrawable(rgb))
            }

            else -> {
                loadBackground(getThemeVO().backgroundType)
                applyTransparency(binding.preview.bg)
            }
        }
        refreshWidget()
    }

    fun updateSwitchEnabled(themeVO: WidgetSettingsFactory) {
        binding.appearance.bottomSwitchOne.isEnabled = themeVO.previewEnabled && themeVO.hsvTwoEnabled
    }

    /**
     * Entries are shown through toString() using the platform's standard spinner item and
     * drop-down layouts.
     */
    fun createSpinnerAdapter(entries: Array<out Any>): ArrayAdapter<Any> {
        return ArrayAdapter<Any>(
            this, android.R.layout.simple_spinner_item, entries
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }
}
