package app.widget.settings2

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatSpinner
import bindings.ActivityWidgetSettings2Binding
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import coordinator.MonthByWeekModelCoordinator
import model.WidgetSettings
import util.Utils

/**
 * One listener class serves every spinner on the settings screen; kind picks which setting the
 * selected position is written to, so each spinner needs its own instance with a distinct kind.
 * Kinds above 11 all write extraOptionIndex.
 */
class WidgetSettingsItemSelectedListener(
    val settingsActivity: MonthByWeekWidgetSettingsActivityBase,
    val kind: Int
) : AdapterView.OnItemSelectedListener {
    /**
     * Android also calls this for selections made in code and for the first layout of a spinner.
     * The kind 9 and 10 branches and handleSelection compare against the spinner's tag, so a
     * position that is already applied is ignored there.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val settingsActivity = settingsActivity
        when (kind) {
            0 -> {
                // The count is stored before the lock check, so a locked choice still reaches the
                // settings while the lock indicator and unlock prompt are shown.
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        countEventStart = position
                    )
                )
                // Outside custom mode, any position above 0 marks the trailing spinner as locked.
                // Position 0 clears the marker. The tag is only written in custom mode.
                if (!settingsActivity.isCustomMode()) {
                    if (position > 0) {
                        val binding: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding!!.searchViewTransition.trailingButtonView as AppCompatSpinner?, settingsActivity.lockIndicator())
                        settingsActivity.showUnlockPrompt(settingsActivity)
                    } else {
                        val binding2: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding2!!.searchViewTransition.trailingButtonView as AppCompatSpinner?, null)
                    }
                } else {
                    // The tag keeps the last position accepted in custom mode as an Int, which the
                    // duration branch reads back when it has to revert a selection.
                    parent?.setTag(position)
                }
            }

            1 -> {
                // Same rule as kind 0, applied to the switch spinner and countMonthEvents.
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        countMonthEvents = position
                    )
                )
                if (!settingsActivity.isCustomMode()) {
                    if (position > 0) {
                        val binding3: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding3!!.searchViewTransition.switchView as AppCompatSpinner?, settingsActivity.lockIndicator())
                        settingsActivity.showUnlockPrompt(settingsActivity)
                    } else {
                        val binding4: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding4!!.searchViewTransition.switchView as AppCompatSpinner?, null)
                    }
                } else {
                    parent?.setTag(position)
                }
            }

            2 -> {
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        backgroundOpacity = position
                    )
                )
            }

            3 -> {
                // The last entry opens a picker for a custom duration
                if (position == settingsActivity.durations.value.size - 1) {
                    if (!settingsActivity.isCustomMode()) {
                        // With no tag, the spinner falls back to position 0. Otherwise it returns
                        // to the last accepted position, so the locked picker entry never stays
                        // selected.
                        var tag: Int = 0
                        if (parent != null && parent.getTag() != null)
                            tag = parent.getTag() as Int
                        parent?.setSelection(tag)
                        val binding5: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding5!!.reminderBindings.spinner, settingsActivity.lockIndicator())
                        settingsActivity.showUnlockPrompt(settingsActivity)
                    } else {
                        val settings: WidgetSettings = settingsActivity.settings()
                        // The stored minutes are split for the picker, for example 90 gives hour 1
                        // and minute 30.
                        var hour = settings.durationMinutes / 60
                        var minute = settings.durationMinutes % 60
                        // The 24-hour clock has no hour 24, so a duration of 1440 minutes (24:00)
                        // is opened as 00:00.
                        if (hour == 24 && minute == 0) {
                            hour = 0
                            minute = 0
                        }
                        val builder: MaterialTimePicker.Builder = MaterialTimePicker.Builder()
                        builder.setHour(hour)
                        builder.setMinute(minute)
                        // 1 is the 24-hour clock format of MaterialTimePicker.
                        builder.setTimeFormat(1)
                        builder.b = 0
                        builder.c = R.string.settings_default_event_duration_title_spinner
                        val build: MaterialTimePicker = builder.build()
                        // The apply listener gets the built picker so it can read the chosen time.
                        // The close listener only needs the activity.
                        var lambda = DurationPickerApplyListener(
                            build,
                            settingsActivity,
                            0
                        )
                        build.c.add(lambda)
                        var lambda2 = DurationPickerCloseListener(
                            settingsActivity,
                            0
                        )
                        build.t.add(lambda2)
                        // The fragment tag names the dialog in the activity's fragment manager.
                        build.show(
                            settingsActivity.supportFragmentManager,
                            "EventDurationFrag"
                        )
                    }
                } else {
                    // A fixed duration is never locked, so any earlier lock marker on the reminder
                    // spinner is cleared.
                    val binding6: ActivityWidgetSettings2Binding? = settingsActivity.binding
                    MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding6!!.reminderBindings.spinner, null)
                    // The cast requires durations to hold Int values. A position past its end
                    // throws here.
                    val intValue2: Int = (settingsActivity.durations.value.get(position) as Int)
                    settingsActivity.controller.dispatch(
                        settingsActivity.settings().copy(
                            durationMinutes = intValue2
                        )
                    )
                    // This records the position as the fallback that the picker entry reverts to
                    // outside custom mode.
                    parent?.setTag(position)
                    settingsActivity.settings()
                }
            }

            4 -> {
                // The position indexes alarmValues directly, so that list must line up with the
                // spinner's entries.
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        alarmTimeMinutes = settingsActivity.alarmValues.value[position]
                    )
                )
                val bottomMessagesBinding2 =
                    settingsActivity.binding!!.widgetViewHolder.extrasSource
                // The header text is set after the dispatch, and refreshHeader runs last, so both
                // see the new alarm time.
                bottomMessagesBinding2.s.text = settingsActivity.headerText()
                settingsActivity.refreshHeader()
            }

            5 -> {
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        weekForecastLocationIndex = position
                    )
                )
                settingsActivity.updatePreview()
            }

            6 -> {
                handleSelection(parent, view, position, id)
            }

            7 -> {
                // Before the screen is loaded, a selection only updates the settings and leaves
                // the stored default mode unchanged, so the initial spinner callback cannot
                // overwrite it.
                if (settingsActivity.isLoaded) {
                    Utils.prefDefaultMode = position
                }
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        isCustomColor = position
                    )
                )
                settingsActivity.updatePreview()
            }

            8 -> {
                // Position 0 hides the bottom row of the colour picker. Any other position shows
                // it.
                if (position == 0) {
                    val colorPickerBinding2 =
                        settingsActivity.binding!!.colorPicker
                    colorPickerBinding2.bottomRow.visibility = View.GONE
                } else {
                    val colorPickerBinding3 =
                        settingsActivity.binding!!.colorPicker
                    colorPickerBinding3.bottomRow.visibility = View.VISIBLE
                }
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        mode5Index = position
                    )
                )
                settingsActivity.updatePreview()
                // The tag is set last, after the preview has been updated with the new mode5Index.
                settingsActivity.binding!!.colorPicker.bottomSpinner.setTag(Integer.valueOf(position))
            }

            9 -> {
                val colorPickerBinding4 =
                    settingsActivity.binding!!.colorPicker
                // Until the tag is set, selections on this spinner are ignored. This covers the
                // callback Android fires when the spinner is first laid out.
                if (colorPickerBinding4.saturationSpinner.getTag() != null) {
                    val colorPickerBinding5 =
                        settingsActivity.binding!!.colorPicker
                    // Reselecting the applied position, including the echo of setSelection in
                    // handleSelection, neither re-dispatches nor marks the colours as edited.
                    if (colorPickerBinding5.saturationSpinner.getTag() as Int != position) {
                        val settings3: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings3.copy(
                                dynamicModeIndex = position
                            )
                        )
                        settingsActivity.refreshDynamicColors()
                        settingsActivity.updatePreview()
                        // colorsEdited is only set by a real change of the dynamic mode.
                        settingsActivity.colorsEdited = true
                        // The tag becomes the applied position, so the next echo of the same value
                        // is skipped.
                        settingsActivity.binding!!.colorPicker.saturationSpinner.setTag(Integer.valueOf(position))
                    }
                }
            }

            10 -> {
                val colorPickerBinding6 =
                    settingsActivity.binding!!.colorPicker
                // Same guard as kind 9: ignored until tagged, and ignored when the position is
                // unchanged.
                if (colorPickerBinding6.rgbSpinner.getTag() != null) {
                    val colorPickerBinding7 =
                        settingsActivity.binding!!.colorPicker
                    if (colorPickerBinding7.rgbSpinner.getTag() as Int != position) {
                        val settings4: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings4.copy(
                                rgbMode = position
                            )
                        )
                        val monthByWeekModelCoordinator: MonthByWeekModelCoordinator =
                            settingsActivity.monthByWeekModelCoordinator
                        // The preview background image follows the new rgbMode at once, before
                        // updatePreview runs.
                        val resourceId: Int = settingsActivity.backgroundResource(position)
                        val widgetViewHolder =
                            settingsActivity.binding!!.widgetViewHolder
                        (widgetViewHolder.storeSource as ImageView).setImageResource(resourceId)
                        settingsActivity.updatePreview()
                        // The tag is stored last, so it only counts as applied after the image and
                        // preview are updated.
                        settingsActivity.binding!!.colorPicker.rgbSpinner.setTag(Integer.valueOf(position))
                    }
                }
            }

            11 -> {
                val settings5: WidgetSettings = settingsActivity.settings()
                settingsActivity.controller.dispatch(
                    settings5.copy(
                        drawerStyle = position
                    )
                )
                settingsActivity.updatePreview()
            }

            else -> {
                settingsActivity.controller.dispatch(
                    settingsActivity.settings().copy(
                        extraOptionIndex = position
                    )
                )
                settingsActivity.updatePreview()
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // A cleared selection leaves all settings as they are.
        val currentKind = this.kind
    }

    // Applies a newly selected widget style: preview images and default colours
    private fun handleSelection(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // mode4Index is stored on every call, even when the tag check below skips the rest of the
        // style change.
        val settingsActivity = settingsActivity
        settingsActivity.controller.dispatch(
            settingsActivity.settings().copy(
                mode4Index = position
            )
        )
        val binding: ActivityWidgetSettings2Binding? = settingsActivity.binding
        // With no tag, or with the position already applied, the rest is skipped and only the lock
        // indicator is cleared at the end.
        if ((binding!!.colorPicker.volumeSpinner.getTag() != null)) {
            val binding2: ActivityWidgetSettings2Binding? = settingsActivity.binding
            if ((binding2!!.colorPicker.volumeSpinner.getTag() as Int != position)) {
                // Outside custom mode, styles 3 and above are marked as locked and the unlock
                // prompt is shown, but the style is still applied below.
                if (!settingsActivity.isCustomMode()) {
                    val settings: WidgetSettings = settingsActivity.settings()
                    if (settings.styleIndex >= 3) {
                        val binding3: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding3!!.colorPicker.volumeSpinner, settingsActivity.lockIndicator())
                        settingsActivity.showUnlockPrompt(settingsActivity)
                    }
                }
                settingsActivity.prepareStylePreview()
                val factoryStyle: Int = settingsActivity.settings().styleIndex
                // styleIndex is read after the dispatch, so the preview follows the settings as
                // they stand now. Style 0 only refreshes the extras preview image.
                if (factoryStyle == 0) {
                    run({
                        val binding4: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        settingsActivity.updatePreviewImage((binding4!!.widgetViewHolder.extrasSource.c as ImageView))
                    })
                } else if (factoryStyle != 1 && factoryStyle != 2) {
                    // Styles 7 and 8 draw the background bitmap under a translucent overlay on
                    // factorySource. Both image views are refreshed.
                    if (factoryStyle == 8) {
                        run({
                            val binding5: ActivityWidgetSettings2Binding? = settingsActivity.binding
                            val widgetViewHolder =
                                binding5!!.widgetViewHolder
                            (widgetViewHolder.storeSource as ImageView).setImageBitmap(
                                settingsActivity.backgroundBitmap()
                            )
                            val binding6: ActivityWidgetSettings2Binding? =
                                settingsActivity.binding
                            // In every style branch, dark settings use the double-line variant of
                            // the drawable.
                            if (settingsActivity.settings().isDark) {
                                val widgetViewHolder2 =
                                    binding6!!.widgetViewHolder
                                (widgetViewHolder2.factorySource as ImageView).setImageResource(R.drawable.translucent_dark_double_line)
                            } else {
                                val widgetViewHolder3 =
                                    binding6!!.widgetViewHolder
                                (widgetViewHolder3.factorySource as ImageView).setImageResource(R.drawable.translucent_dark)
                            }
                            val binding7: ActivityWidgetSettings2Binding? = settingsActivity.binding
                            settingsActivity.updatePreviewImage((binding7!!.widgetViewHolder.storeSource as ImageView))
                            val binding8: ActivityWidgetSettings2Binding? = settingsActivity.binding
                            settingsActivity.updatePreviewImage((binding8!!.widgetViewHolder.factorySource as ImageView))
                        })
                    } else {
                        // Styles 3 to 6 only swap the storeSource image. Any other style index
                        // changes no image here.
                        when (factoryStyle) {
                            5 -> {
                                run({
                                    val binding10: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    if (settingsActivity.settings().isDark) {
                                        val widgetViewHolder5 =
                                            binding10!!.widgetViewHolder
                                        (widgetViewHolder5.storeSource as ImageView).setImageResource(R.drawable.modern_double_line)
                                    } else {
                                        val widgetViewHolder6 =
                                            binding10!!.widgetViewHolder
                                        (widgetViewHolder6.storeSource as ImageView).setImageResource(R.drawable.modern)
                                    }
                                    val binding11: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    settingsActivity.updatePreviewImage((binding11!!.widgetViewHolder.storeSource as ImageView))
                                })
                            }

                            6 -> {
                                run({
                                    val binding12: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    if (settingsActivity.settings().isDark) {
                                        val widgetViewHolder7 =
                                            binding12!!.widgetViewHolder
                                        (widgetViewHolder7.storeSource as ImageView).setImageResource(R.drawable.classic_double_line)
                                    } else {
                                        val widgetViewHolder8 =
                                            binding12!!.widgetViewHolder
                                        (widgetViewHolder8.storeSource as ImageView).setImageResource(R.drawable.classic)
                                    }
                                    val binding13: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    settingsActivity.updatePreviewImage((binding13!!.widgetViewHolder.storeSource as ImageView))
                                })
                            }

                            7 -> {
                                run({
                                    val binding14: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    val widgetViewHolder9 =
                                        binding14!!.widgetViewHolder
                                    (widgetViewHolder9.storeSource as ImageView).setImageBitmap(
                                        settingsActivity.backgroundBitmap()
                                    )
                                    val binding15: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    if (settingsActivity.settings().isDark) {
                                        val widgetViewHolder10 =
                                            binding15!!.widgetViewHolder
                                        (widgetViewHolder10.factorySource as ImageView).setImageResource(R.drawable.translucent_double_line)
                                    } else {
                                        val widgetViewHolder11 =
                                            binding15!!.widgetViewHolder
                                        (widgetViewHolder11.factorySource as ImageView).setImageResource(R.drawable.translucent)
                                    }
                                    val binding16: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    settingsActivity.updatePreviewImage((binding16!!.widgetViewHolder.storeSource as ImageView))
                                    val binding17: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    settingsActivity.updatePreviewImage((binding17!!.widgetViewHolder.factorySource as ImageView))
                                })
                            }

                            3 -> {
                                run({
                                    val binding18: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    if (settingsActivity.settings().isDark) {
                                        val widgetViewHolder12 =
                                            binding18!!.widgetViewHolder
                                        (widgetViewHolder12.storeSource as ImageView).setImageResource(R.drawable.darkness_double_line)
                                    } else {
                                        val widgetViewHolder13 =
                                            binding18!!.widgetViewHolder
                                        (widgetViewHolder13.storeSource as ImageView).setImageResource(R.drawable.darkness)
                                    }
                                    val binding19: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    settingsActivity.updatePreviewImage((binding19!!.widgetViewHolder.storeSource as ImageView))
                                })
                            }

                            4 -> {
                                run({
                                    val binding20: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    if (settingsActivity.settings().isDark) {
                                        val widgetViewHolder14 =
                                            binding20!!.widgetViewHolder
                                        (widgetViewHolder14.storeSource as ImageView).setImageResource(R.drawable.brightness_double_line)
                                    } else {
                                        val widgetViewHolder15 =
                                            binding20!!.widgetViewHolder
                                        (widgetViewHolder15.storeSource as ImageView).setImageResource(R.drawable.brightness)
                                    }
                                    val binding21: ActivityWidgetSettings2Binding? =
                                        settingsActivity.binding
                                    settingsActivity.updatePreviewImage((binding21!!.widgetViewHolder.storeSource as ImageView))
                                })
                            }
                        }
                    }
                } else {
                    // Styles 1 and 2 reload the rgb spinner with dayNames and reset rgbMode to 0.
                    run({
                        val factoryStyle2: Int = settingsActivity.settings().styleIndex
                        val binding9: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        binding9!!.colorPicker.rgbSpinner.setAdapter(
                            settingsActivity.createSpinnerAdapter(
                                (settingsActivity.dayNames.value)
                            )
                        )
                        val settings2: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings2.copy(
                                rgbMode = 0
                            )
                        )
                        val binding10: ActivityWidgetSettings2Binding? =
                            settingsActivity.binding
                        // The tag is set to 0 before setSelection(0), so the kind 10 handler sees
                        // an unchanged position and does not dispatch or redraw again.
                        binding10!!.colorPicker.rgbSpinner.setTag(Integer.valueOf(0))
                        val binding11: ActivityWidgetSettings2Binding? =
                            settingsActivity.binding
                        binding11!!.colorPicker.rgbSpinner.setSelection(0)
                        // Style 1 uses the colorboard images. Style 2 uses the whiteframe images.
                        if (factoryStyle2 == 1) {
                            val binding12: ActivityWidgetSettings2Binding? =
                                settingsActivity.binding
                            if (settingsActivity.settings().isDark) {
                                val widgetViewHolder7 =
                                    binding12!!.widgetViewHolder
                                (widgetViewHolder7.storeSource as ImageView).setImageResource(
                                    R.drawable.colorboard_blue_double_line
                                )
                            } else {
                                val widgetViewHolder8 =
                                    binding12!!.widgetViewHolder
                                (widgetViewHolder8.storeSource as ImageView).setImageResource(
                                    R.drawable.colorboard_blue
                                )
                            }
                        } else {
                            val binding13: ActivityWidgetSettings2Binding? =
                                settingsActivity.binding
                            if (settingsActivity.settings().isDark) {
                                val widgetViewHolder9 =
                                    binding13!!.widgetViewHolder
                                (widgetViewHolder9.storeSource as ImageView).setImageResource(
                                    R.drawable.whiteframe_blue_double_line
                                )
                            } else {
                                val widgetViewHolder10 =
                                    binding13!!.widgetViewHolder
                                (widgetViewHolder10.storeSource as ImageView).setImageResource(
                                    R.drawable.whiteframe_blue
                                )
                            }
                        }
                        val binding14: ActivityWidgetSettings2Binding? = settingsActivity.binding
                        settingsActivity.updatePreviewImage((binding14!!.widgetViewHolder.storeSource as ImageView))
                    })
                }
                // The default text colours depend on the style: 1 and 5 use all black, 2 and 3 use
                // all white, 4, 6 and 7 use a white header over black text, 8 uses a black header
                // over white text, and 0 keeps the dynamic colours.
                val selectedIndex: Int = settingsActivity.settings().styleIndex
                if (selectedIndex == 0) {
                    run({
                        val settings3: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings3.copy(
                                dynamicModeIndex = 0
                            )
                        )
                        val binding19: ActivityWidgetSettings2Binding? =
                            settingsActivity.binding
                        // The tag is set to the value passed to setSelection, so the kind 9
                        // handler ignores the echo and dynamicModeIndex stays 0.
                        binding19!!.colorPicker.saturationSpinner.setTag(
                            Integer.valueOf(
                                settingsActivity.settings().hourIndex
                            )
                        )
                        val binding20: ActivityWidgetSettings2Binding? =
                            settingsActivity.binding
                        binding20!!.colorPicker.saturationSpinner.setSelection(
                            settingsActivity.settings().hourIndex
                        )
                        // Style 0 takes its colours from the dynamic mode instead of the fixed
                        // colours below.
                        settingsActivity.refreshDynamicColors()
                    })
                } else if (selectedIndex == 1 || selectedIndex == 5) {
                    run({
                        val settings4: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings4.copy(
                                headerTextColor = Color.BLACK,
                                dayTextColor = Color.BLACK,
                                saturationColor = Color.BLACK,
                                equalitySignColor = Color.BLACK,
                                eventTextColor = Color.BLACK
                            )
                        )
                    })
                    // The colour views are refreshed after the dispatch, so they show the colours
                    // just written.
                    settingsActivity.refreshColorViews()
                } else if (selectedIndex == 2 || selectedIndex == 3) {
                    run({
                        val settings5: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings5.copy(
                                headerTextColor = Color.WHITE,
                                dayTextColor = Color.WHITE,
                                saturationColor = Color.WHITE,
                                equalitySignColor = Color.WHITE,
                                eventTextColor = Color.WHITE
                            )
                        )
                    })
                    settingsActivity.refreshColorViews()
                } else if (selectedIndex == 4 || selectedIndex == 6 || selectedIndex == 7) {
                    run({
                        val settings6: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings6.copy(
                                headerTextColor = Color.WHITE,
                                dayTextColor = Color.BLACK,
                                saturationColor = Color.BLACK,
                                equalitySignColor = Color.BLACK,
                                eventTextColor = Color.BLACK
                            )
                        )
                    })
                    settingsActivity.refreshColorViews()
                } else if (selectedIndex == 8) {
                    run({
                        val settings7: WidgetSettings = settingsActivity.settings()
                        settingsActivity.controller.dispatch(
                            settings7.copy(
                                headerTextColor = Color.BLACK,
                                dayTextColor = Color.WHITE,
                                saturationColor = Color.WHITE,
                                equalitySignColor = Color.WHITE,
                                eventTextColor = Color.WHITE
                            )
                        )
                    })
                    settingsActivity.refreshColorViews()
                } else {
                    // Style indices outside 1 to 8 keep their current colours and only refresh the
                    // views.
                    settingsActivity.refreshColorViews()
                }
                // The style is applied after the colours, and then the controls, options and
                // preview are refreshed in that order.
                settingsActivity.applyStyle(settingsActivity.settings().styleIndex)
                settingsActivity.refreshControls()
                settingsActivity.refreshOptions()
                settingsActivity.updatePreview()
                // The tag records the style as applied only after everything above has run.
                // Returning here keeps any lock indicator set above.
                settingsActivity.binding!!.colorPicker.volumeSpinner.setTag(Integer.valueOf(position))
                return
            }
        }
        val binding15: ActivityWidgetSettings2Binding? = settingsActivity.binding
        // This is reached only when the tag is missing or the position is unchanged, and it clears
        // the lock indicator on the style spinner.
        MonthByWeekWidgetSettingsActivityBase.setLockIndicator(settingsActivity, binding15!!.colorPicker.volumeSpinner, null)
    }
}
