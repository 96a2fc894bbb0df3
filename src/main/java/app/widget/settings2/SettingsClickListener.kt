package app.widget.settings2

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import app.actions.CalendarPriorityDialogFragment
import app.actions.VisibleCalendarsFragment
import app.image.ImageCache
import app.ui.ColorPickerMainViews
import app.ui.WidgetBindings
import app.ui.sort.SortOptionsDialogFragment
import app.utils.Capabilities
import app.widget.cache.WidgetIdCache
import com.jalvivex.selectcalendars.R
import com.jalvivex.widgets.presentation.R.string
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import kotlinx.coroutines.launch

class SettingsClickListener(
    private val settingsActivity: MonthByWeekWidgetSettingsActivityBase,
    private val type: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            1 -> {
                settingsActivity.showColorPickerForTheme()
            }

            2 -> {
                // binding must be non-null and mainViews a ColorPickerMainViews, otherwise this
                // throws; the same holds for every panel case up to 20.
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.newPanel)
            }

            3 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.scrollPanel)
            }

            4 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.bottomPanelThree)
            }

            5 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.footerPanelTwo)
            }

            6 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.scrollPanelTwo)
            }

            7 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.hsvPanelOne)
            }

            8 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.huePanel)
            }

            9 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.hsvPanelThree)
            }

            10 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.hsvPanelTwo)
            }

            11 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.scrollPanelThree)
            }

            12 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.presetPanelTwo)
            }

            13 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.presetPanelOne)
            }

            14 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.hexPanel)
            }

            15 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.hsvPanel)
            }

            16 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.oldPanel)
            }

            17 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.alphaPanel)
            }

            18 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.bottomPanelTwo)
            }

            19 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.bottomPanelOne)
            }

            20 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.startPickerOrNot(colorPickerViews.footerPanelOne)
            }

            21 -> {
                settingsActivity.onSelectVisibleCalendars(true)
            }

            22 -> {
                settingsActivity.onSelectVisibleCalendars(false)
            }

            23 -> {
                if (!settingsActivity.isCalendarSelectionLocked() &&
                    Capabilities.canReadCalendars(settingsActivity)
                ) {
                    val fragmentManager = settingsActivity.supportFragmentManager
                    val fragment =
                        fragmentManager.findFragmentByTag("VisibleCalendarsFragment") as VisibleCalendarsFragment?
                            ?: VisibleCalendarsFragment(R.layout.select_calendar_adapter_layout)
                    // Flushing pending transactions first makes isAdded true for a dialog shown by
                    // an earlier tap, so a quick second tap does not show it twice.
                    fragmentManager.executePendingTransactions()
                    if (!fragment.isAdded) {
                        // Selection and listener are set only when the dialog is newly shown; a
                        // dialog already showing keeps what it had.
                        fragment.selectedCalendars = settingsActivity.currentSettings.visibleCalendars
                        fragment.show(fragmentManager, "VisibleCalendarsFragment")
                        fragment.listener = CalendarSettingsListener(settingsActivity)
                    }
                }
            }

            24 -> {
                if (Capabilities.isSupported()) {
                    val fragmentManager = settingsActivity.supportFragmentManager
                    val fragment =
                        fragmentManager.findFragmentByTag("eventSortOrderFragment") as SortOptionsDialogFragment?
                            ?: SortOptionsDialogFragment()
                    // Unlike the calendar dialog, options are reset from the current sortOrder on
                    // every tap, even while the dialog is already showing.
                    fragment.sortOptions = settingsActivity.sortOptionsParser.getSortOptions(
                        settingsActivity.currentSettings.sortOrder
                    )
                    fragmentManager.executePendingTransactions()
                    if (!fragment.isAdded) {
                        fragment.show(fragmentManager, "eventSortOrderFragment")
                        fragment.listener = { sortOptions ->
                            settingsActivity.onSortOptionsSelected(sortOptions)
                        }
                    }
                }
            }

            25 -> {
                if (!settingsActivity.isCalendarSelectionLocked() && Capabilities.isSupported()) {
                    val fragmentManager = settingsActivity.supportFragmentManager
                    val fragment =
                        fragmentManager.findFragmentByTag("calendarPriorityFragment") as CalendarPriorityDialogFragment?
                            ?: CalendarPriorityDialogFragment()
                    // Priority order and mode are assigned before the isAdded check, so they are
                    // replaced even on a dialog that is already showing.
                    fragment.priorityOrder = settingsActivity.currentSettings.calendarPriorityOrder
                    val priorityMode = settingsActivity.currentSettings.calendarPriorityMode
                    fragment.priorityMode = priorityMode
                    // keep an already created adapter in step with the fragment
                    fragment.adapter?.priorityMode = priorityMode
                    fragmentManager.executePendingTransactions()
                    if (!fragment.isAdded) {
                        fragment.show(fragmentManager, "calendarPriorityFragment")
                        fragment.listener = CalendarSettingsListener(settingsActivity)
                    }
                }
            }

            0 -> {
                val widgetId = settingsActivity.appWidgetId
                // Without the upgrade only a message is shown: no result is set and the activity
                // stays open.
                if (!settingsActivity.isUpgraded) {
                    settingsActivity.showMessage(
                        settingsActivity,
                        string.want_to_upgrade_before_finish
                    )
                } else {
                    // Position 1 opens WidgetSizeTrackActivity before finishing, position 0 may
                    // reset the stored size, and other positions just finish.
                    val saveOrCancel =
                        ((settingsActivity.binding!!.widgetBindings as WidgetBindings).searchResultLayout
                                as AppCompatSpinner).selectedItemPosition
                    val resultValue = Intent()
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // RESULT_OK is set before any branch, so the host gets it even when the image
                    // load below returns early.
                    settingsActivity.setResult(Activity.RESULT_OK, resultValue)

                    // The cached entry for this id is dropped when the paywall is off, or when the
                    // dark theme file or the subscription changed, so the next update does not
                    // reuse it.
                    if (!settingsActivity.currentSettings.paywallEnabled ||
                        settingsActivity.savedSettings.darkThemeFilename
                        != settingsActivity.currentSettings.darkThemeFilename ||
                        settingsActivity.savedSettings.hasSubscription
                        != settingsActivity.currentSettings.hasSubscription
                    ) {
                        WidgetIdCache.cache.remove(widgetId)
                    }

                    // Saved and current settings match here, yet isEqual is false. Settings are
                    // not applied; only the size is reset or a month-cell widget refreshed.
                    if (!settingsActivity.isEqual && settingsActivity.savedSettings ==
                        settingsActivity.currentSettings
                    ) {
                        if (saveOrCancel == 0 &&
                            settingsActivity.shouldUseDefaultSize()
                        ) {
                            // remove explicit width and height
                            val keyWidth = String.format(
                                "appwidget%d_explicit_width",
                                widgetId
                            )
                            val keyHeight = String.format(
                                "appwidget%d_explicit_height",
                                widgetId
                            )

                            // -1 overwrites any size that WidgetSizeTrackActivity stored under the
                            // same keys. For widget 42 the keys are "appwidget42_explicit_width"
                            // and "appwidget42_explicit_height".
                            settingsActivity.preferences.edit {
                                putInt(keyWidth, -1)
                                putInt(keyHeight, -1)
                            }

                            settingsActivity.updateWidget()
                        } else if (settingsActivity.isMonthCell) {
                            settingsActivity.updateWidget()
                        }
                    } else {
                        if (settingsActivity.savedSettings.darkThemeFilename
                            != settingsActivity.currentSettings.darkThemeFilename
                            && settingsActivity.currentSettings.darkThemeFilename != null
                        ) {
                            settingsActivity.currentSettings.darkThemeFilename?.let { filename ->
                                if (filename.isNotBlank()) {
                                    // A non-blank new dark theme file must already be in
                                    // ImageCache; a null from getFile throws here.
                                    val imageData =
                                        ImageCache.getFile(settingsActivity.currentSettings.darkThemeFilename!!)!!
                                    val uri = Uri.parse(imageData.uri)

                                    settingsActivity.lifecycleScope.launch {
                                        loadWidgetImage(
                                            settingsActivity,
                                            uri,
                                            widgetId,
                                            saveOrCancel
                                        )
                                    }
                                    // The return leaves onClick itself, since let is inline.
                                    // applyChanges, the size-tracking start and finish below are
                                    // all skipped, and loadWidgetImage receives saveOrCancel
                                    // instead.
                                    return
                                }
                            }
                        }
                        // Reached when settings changed or isEqual is true, and also when the new
                        // dark theme file is null, blank or unchanged.
                        settingsActivity.applyChanges(saveOrCancel)
                    }

                    if (saveOrCancel == 1) {
                        val sizeIntent = Intent(settingsActivity, WidgetSizeTrackActivity::class.java)
                        sizeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, settingsActivity.appWidgetId)
                        settingsActivity.startActivity(sizeIntent)
                        settingsActivity.finish()
                    } else {
                        settingsActivity.finish()
                    }
                }
            }

            else -> {
                settingsActivity.imagePicker.launch("image/*")
            }
        }
    }
}
