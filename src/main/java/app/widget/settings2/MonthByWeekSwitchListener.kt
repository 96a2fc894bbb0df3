package app.widget.settings2

import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton

import androidx.core.view.isVisible

import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

import dialogs.MessageDialogBuilder

/**
 * Listener for the switches of [MonthByWeekWidgetSettingsActivityBase].
 * @param activity The settings screen whose widget settings are updated.
 * @param switchId Selects which switch this listener handles.
 */
class MonthByWeekSwitchListener(
    val activity: MonthByWeekWidgetSettingsActivityBase,
    val switchId: Int
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Handles switchId 16.
     */
    private fun updateWeekStartSetting(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(mWeekStart = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
        activity.updateWidget()
    }

    /**
     * Handles switchId 17.
     */
    private fun updateShowWeekNumbers(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(mShowWeekNumbers = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
    }

    /**
     * Handles switchId 18.
     */
    private fun updateHighlightWeekends(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(highlightWeekends = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
        activity.updateWidget()
    }

    /**
     * Handles switchId 19. Besides storing mShowDetails, it enables the transition and trim
     * controls only while details are shown.
     */
    private fun toggleDependentViews(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // enable/disable the views that depend on this setting
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(mShowDetails = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)

        // binding!! throws if binding is null, so these listeners must only fire while the
        // activity's binding is set.
        activity.binding!!.displaySettings.transitionState.isEnabled = isChecked
        activity.binding!!.displaySettings.trimViewContainer.isEnabled = isChecked

        activity.updateWidget()
    }

    /**
     * Handles switchId 20. It stores the flag, sets the month view direction, then sets the
     * preview directions.
     */
    private fun applyLayoutDirection(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(mUseDefaultLocaleLayoutDir = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)

        // recompute whether the month view is drawn right-to-left
        val monthView = activity.monthView
        // With no month view, isRtl is left untouched, but the widget and the preview are still
        // updated.
        if (monthView != null) {
            if (!monthView.settings.mUseDefaultLocaleLayoutDir) {
                if (monthView.getViewResources().configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    monthView.isRtl = true
                }
            } else {
                monthView.isRtl = false
            }
        }
        activity.updateWidget()

        // Checked forces both the preview root and the preview view to left-to-right and hides the
        // preview options, so switch 21 cannot be used while this is on.
        if (isChecked) {
            activity.binding!!.previewContainer.previewRoot.layoutDirection = View.LAYOUT_DIRECTION_LTR
            activity.binding!!.previewContainer.previewViewContainer.w.layoutDirection =
                View.LAYOUT_DIRECTION_LTR

            // isVisible = false sets GONE, so the options take no space in the layout.
            activity.binding!!.displaySettings.previewOptions.isVisible = false
        } else {
            activity.binding!!.previewContainer.previewRoot.layoutDirection =
                View.LAYOUT_DIRECTION_LOCALE

            activity.binding!!.displaySettings.previewOptions.isVisible = true
            // When the locale direction is restored, the preview view takes the current state of
            // the LTR preview switch. This matches what applyRtlLayout would set, so turning this
            // switch off does not lose that choice.
            if (activity.binding!!.displaySettings.useLtrForPreviewSwitch.isChecked) {
                activity.binding!!.previewContainer.previewViewContainer.w.layoutDirection =
                    View.LAYOUT_DIRECTION_LTR
            } else {
                activity.binding!!.previewContainer.previewViewContainer.w.layoutDirection =
                    View.LAYOUT_DIRECTION_LOCALE
            }
        }
    }

    /**
     * Sets the layout direction of the preview view: left-to-right when checked,
     * otherwise the direction of the locale.
     */
    private fun applyRtlLayout(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // Handles switchId 21. Only the inner preview view changes here; the preview root keeps
        // whatever applyLayoutDirection set.
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(mUseLtrForPreview = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)

        if (isChecked) {
            activity.binding!!.previewContainer.previewViewContainer.w.layoutDirection = View.LAYOUT_DIRECTION_LTR
        } else {
            activity.binding!!.previewContainer.previewViewContainer.w.layoutDirection = View.LAYOUT_DIRECTION_LOCALE
        }
    }

    /**
     * Handles switchId 22. On a per-widget screen the ringtone label shows ringtoneUri when turned
     * on and is cleared when turned off. On the common settings screen the label is never touched.
     */
    private fun updateReminderSetting(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // update the ringtone
        if (!activity.inCommonSettings) {
            if (isChecked) {
                MonthByWeekWidgetSettingsActivityBase.setTextView(
                    activity.binding!!.reminderSettings.reminderRingtone,
                    activity.ringtoneUri
                )
                activity.setRingtone(activity)
            } else {
                MonthByWeekWidgetSettingsActivityBase.setTextView(
                    activity.binding!!.reminderSettings.reminderRingtone,
                    null
                )
            }
        }

        val widgetSettings = activity.getWidgetSettings()
        // isReminderChecked is stored as an Int, so the Boolean is mapped to 1 or 0 and not copied
        // directly.
        val newSettings =
            widgetSettings.copy(isReminderChecked = if (isChecked) 1 else 0)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
        activity.updateWidget()
    }

    /**
     * Handles switchId 23. The reminder options are shown only while the details group is checked;
     * when hidden they are GONE.
     */
    private fun toggleSectionVisibility(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(isDetailsGroupChecked = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
        activity.updateWidget()

        // This runs after the settings are saved and the widget is updated, so the visibility
        // always follows the value just stored.
        activity.binding!!.reminderSettings.reminderOptions.isVisible =
            isChecked
    }

    private fun updateNotificationSetting(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(isNotificationLedChecked = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
        activity.updateWidget()

        // update the ringtone; this switch applies it when turned off
        if (!activity.inCommonSettings) {
            if (!isChecked) {
                MonthByWeekWidgetSettingsActivityBase.setTextView(
                    activity.binding!!.reminderSettings.reminderNotificationLed,
                    activity.ringtoneUri
                )
                activity.setRingtone(activity)
            } else {
                MonthByWeekWidgetSettingsActivityBase.setTextView(
                    activity.binding!!.reminderSettings.reminderNotificationLed,
                    null
                )
            }
        }
    }

    private fun updateVibrationSetting(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(isVibrationChecked = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)
        activity.updateWidget()

        // update the ringtone; this switch applies it when turned off
        if (!activity.inCommonSettings) {
            if (!isChecked) {
                MonthByWeekWidgetSettingsActivityBase.setTextView(
                    activity.binding!!.reminderSettings.reminderVibration,
                    activity.ringtoneUri
                )
                activity.setRingtone(activity)
            } else {
                MonthByWeekWidgetSettingsActivityBase.setTextView(
                    activity.binding!!.reminderSettings.reminderVibration,
                    null
                )
            }
        }
    }

    /**
     * Handles switchId 26. It calls handleResetDisplay instead of updateWidget, as switch 11 also
     * does.
     */
    private fun resetDisplay(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val widgetSettings = activity.getWidgetSettings()
        val newSettings =
            widgetSettings.copy(isResetDisplayChecked = isChecked)
        activity.getSettingsViewModel().updateWidgetSettings(newSettings)

        activity.handleResetDisplay()
    }

    override fun onCheckedChanged(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        // switchId is fixed when the listener is built, so one instance always writes the same
        // setting no matter which button fires it. Ids 0 to 15 are handled inline, 16 to 26 go to
        // the helpers above, and any other value, negative or above 26, falls through to the month
        // image branch. buttonView is passed along but no branch reads it.
        when (switchId) {
            0 -> {
                // copy changes only the named field and keeps every other field as read, so each
                // branch writes back the whole settings object with exactly one value changed.
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(showEventAsBox = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            1 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mDualGridMode = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                // The grid is reconfigured before the tip dialog is built, so the layout changes
                // even if the dialog is never shown.
                activity.configureGrid(isChecked, true)
                // display a tip unless the user chose not to see it again
                if (isChecked) {
                    // The key defaults to false, so the tip shows until the user picks "don't show
                    // again". It comes back every time the switch is turned on until then.
                    val prefs = activity.getWidgetPreferences()
                    val showTip =
                        !prefs.getBoolean(
                            "preferences_dont_show_header_tap_message",
                            false
                        )
                    if (showTip) {
                        val listener = DialogInterface.OnClickListener { _, _ ->
                            activity.noLongerDisplayDoubleHeaderToast()
                        }

                        val builder = MessageDialogBuilder(activity)
                        with(builder) {
                            setMessage(R.string.use_double_header_toast)
                            // The OK button has no listener of its own and leaves the preference
                            // untouched.
                            setPositiveButton(android.R.string.ok, null)
                            // Only this button records the choice, through
                            // noLongerDisplayDoubleHeaderToast.
                            setNeutralButton(R.string.dont_show_again, listener)
                            show()
                        }
                    }
                }
            }

            2 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mUseDefaultColors = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            3 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(useColorForWidgetLayout = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            4 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mShowCalendarColor = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            5 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(isShowDividerDisabled = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                // Settings are read again instead of reusing widgetSettings, because that earlier
                // copy still holds the old isShowDividerDisabled value.
                activity.configureColors(activity.getWidgetSettings())
                activity.updateWidget()
            }

            6 -> {
                if (!activity.inCommonSettings) {
                    if (isChecked) {
                        MonthByWeekWidgetSettingsActivityBase.setTextView(
                            activity.binding!!.monthViewContainer.appWidgetBackground,
                            activity.ringtoneUri
                        )
                        activity.setRingtone(activity)
                    } else {
                        MonthByWeekWidgetSettingsActivityBase.setTextView(
                            activity.binding!!.monthViewContainer.appWidgetBackground,
                            null
                        )
                    }
                }
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mUseAppWidgetBackground = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            7 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mUseLighterDayOfWeekHeaderTextColor = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            8 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mUseMonthBackgroundColorForHeader = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            9 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mShowNavigator = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            10 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(showEventsOnAdjacentDays = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            11 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mHeaderTapDisabled = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                // This calls handleResetDisplay, not updateWidget, matching resetDisplay for
                // switchId 26.
                activity.handleResetDisplay()
            }

            12 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mHeaderTapCreateEventDisabled = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            13 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mShowFullMonth = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            14 -> {
                if (!activity.inCommonSettings) {
                    if (isChecked) {
                        MonthByWeekWidgetSettingsActivityBase.setTextView(
                            activity.binding!!.monthViewContainer.roundRectView,
                            activity.ringtoneUri
                        )
                        activity.setRingtone(activity)
                    } else {
                        MonthByWeekWidgetSettingsActivityBase.setTextView(
                            activity.binding!!.monthViewContainer.roundRectView,
                            null
                        )
                    }
                }
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(mEnableRoundedRect = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                // Read again for the same reason as the divider switch: widgetSettings still holds
                // the old mEnableRoundedRect value.
                activity.configureColors(activity.getWidgetSettings())
                activity.updateWidget()
            }

            15 -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(isEndStripDisabled = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                activity.updateWidget()
            }

            16 -> updateWeekStartSetting(buttonView, isChecked)

            17 -> updateShowWeekNumbers(buttonView, isChecked)

            18 -> updateHighlightWeekends(buttonView, isChecked)

            19 -> toggleDependentViews(buttonView, isChecked)

            20 -> applyLayoutDirection(buttonView, isChecked)

            21 -> applyRtlLayout(buttonView, isChecked)

            22 -> updateReminderSetting(buttonView, isChecked)

            23 -> toggleSectionVisibility(buttonView, isChecked)

            24 -> updateNotificationSetting(buttonView, isChecked)

            25 -> updateVibrationSetting(buttonView, isChecked)

            26 -> resetDisplay(buttonView, isChecked)

            else -> {
                val widgetSettings = activity.getWidgetSettings()
                val newSettings =
                    widgetSettings.copy(useMonthImage = isChecked)
                activity.getSettingsViewModel().updateWidgetSettings(newSettings)
                // ask for an image when none has been picked yet
                if (isChecked && activity.getWidgetSettings().mImageUri == null) {
                    activity.imagePickerLauncher.launch("image/*")
                }
                // This runs whether the switch was turned on or off, using whatever mImagePath is
                // currently stored.
                activity.updateBackgroundImage(activity.getWidgetSettings().mImagePath)
                activity.refreshPreview(true)
            }
        }
    }
}
