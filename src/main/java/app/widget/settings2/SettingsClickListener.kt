/*
 * Dispatches taps on the month and multi-week widget settings screen to actions on the owning
 * MonthByWeekWidgetSettingsActivityBase. Each control gets its own listener instance, and the type
 * code given at construction fixes its action. Colour, time and picker cases only open a dialog,
 * which reports back later through a listener that writes a changed ThemeVO into the activity's
 * view model. The save case sets the activity result, may clear a stored explicit size and writes
 * the theme, then either finishes or hands off to an image-loading coroutine. The colour and save
 * cases dereference binding with !!, so they assume the binding has been set.
 */
package app.widget.settings2

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import app.actions.CalendarPriorityDialogFragment
import app.actions.VisibleCalendarsFragment
import app.calendar.data.SortOptionsParser
import app.locator.ServiceLocator as ImageCache
import app.ui.ColorPickerMainViews
import app.ui.sort.SortOptionsDialogFragment
import com.jalvivex.widgets.presentation.R.string
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import kotlinx.coroutines.launch
import util.DeviceCheck

/**
 * Click listener of the month and multi-week widget settings screen: [type] 0 saves, 1 starts the
 * upgrade, 2 to 20 open the colour picker for a theme panel, 21 and 22 the start and end hour
 * pickers, 23 the visible-calendars dialog, 24 the sort order and 25 the calendar priority dialog,
 * and any other value the background image picker.
 */
class SettingsClickListener(
    private val settingsActivity: MonthByWeekWidgetSettingsActivityBase,
    private val type: Int,
) : View.OnClickListener {
    /**
     * The clicked view v is ignored; the action depends only on the type given at construction.
     */
    override fun onClick(v: View?) {
        when (type) {
            // Calls onActivityReady with the activity itself as argument, the same call the save
            // case makes when checkConfig() fails.
            1 -> {
                settingsActivity.onActivityReady(settingsActivity)
            }

            2 -> {
                // Each colour case casts mainViews to ColorPickerMainViews and passes one panel to
                // showColorPickerDialog. The cast throws ClassCastException if the binding holds
                // another view type. Only the panel differs between cases 2 and 20.
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.defaultBackgroundColorPanel)
            }

            3 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.defaultLabelColorPanel)
            }

            4 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.defaultDateColorPanel)
            }

            5 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.headerColorPanel)
            }

            6 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.headerTextColorPanel)
            }

            7 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.dayOfWeekTextColorPanel)
            }

            8 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.dayOfWeekBgColorPanel)
            }

            9 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.weekNumberTextColorPanel)
            }

            10 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.weekNumberBgColorPanel)
            }

            11 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.primaryMonthColorPanel)
            }

            12 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.secondaryMonthColorPanel)
            }

            13 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.weekdayColorPanel)
            }

            14 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.saturdayColorPanel)
            }

            15 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.sundayColorPanel)
            }

            16 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.holidayColorPanel)
            }

            17 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.todayColorPanel)
            }

            18 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.lineColorPanel)
            }

            19 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.alldayColorPanel)
            }

            20 -> {
                val colorPickerViews = settingsActivity.binding!!.mainViews as ColorPickerMainViews
                settingsActivity.showColorPickerDialog(colorPickerViews.nonAlldayColorPanel)
            }

            21 -> {
                // Cases 21 and 22 share showTimePicker and differ only in its boolean, true here
                // and false below.
                settingsActivity.showTimePicker(true)
            }

            22 -> {
                settingsActivity.showTimePicker(false)
            }

            23 -> {
                // Without calendar permission the tap does nothing at all: no dialog, no prompt
                // and no change to the theme.
                if (DeviceCheck.hasCalendarPermission()) {
                    val fragmentManager = settingsActivity.supportFragmentManager
                    // Reuses a dialog already registered under this tag and builds a new one
                    // otherwise; the tag must match the one passed to show() below.
                    val fragment =
                        fragmentManager.findFragmentByTag("VisibleCalendarsFragment") as VisibleCalendarsFragment?
                            ?: VisibleCalendarsFragment()
                    // Flushes committed but pending fragment transactions, so isAdded already
                    // counts a show() from an earlier tap and a quick double tap does not open a
                    // second copy.
                    fragmentManager.executePendingTransactions()
                    if (!fragment.isAdded) {
                        // The current selection is handed over only for a newly shown dialog, so
                        // an open one keeps what the user has ticked.
                        fragment.selectedCalendars = settingsActivity.getThemeVO().selectedCalendars
                        fragment.show(fragmentManager, "VisibleCalendarsFragment")
                        // The listener is set right after show(), before the user can pick. It
                        // copies ThemeVO with the chosen calendars, pushes it to the view model
                        // and then calls scheduleAlarm().
                        fragment.listener = { calendars ->
                            settingsActivity.getThemeViewModel().setTheme(
                                settingsActivity.getThemeVO().copy(selectedCalendars = calendars)
                            )
                            settingsActivity.scheduleAlarm()
                        }
                    }
                }
            }

            24 -> {
                if (DeviceCheck.hasCalendarPermission()) {
                    val fragmentManager = settingsActivity.supportFragmentManager
                    // The items below come from the widget repository, whose lazy value is cast to
                    // SortOptionsParser, so a repository of another type makes the tap throw.
                    val fragment =
                        fragmentManager.findFragmentByTag("eventSortOrderFragment") as SortOptionsDialogFragment?
                            ?: SortOptionsDialogFragment()
                    // Unlike the calendar dialog, options are reset from the current sort order on
                    // every tap, even while the dialog is already showing.
                    fragment.items = (settingsActivity.widgetRepositoryLazy.value as SortOptionsParser)
                        .parseSortOptions(settingsActivity.getThemeVO().eventSortOrder)
                    fragmentManager.executePendingTransactions()
                    if (!fragment.isAdded) {
                        fragment.show(fragmentManager, "eventSortOrderFragment")
                        // Sort choices go to a MonthByWeekPickerCallback built for each pick,
                        // rather than straight into the view model as in case 23.
                        fragment.listener = { sortOptions ->
                            MonthByWeekPickerCallback(settingsActivity).onPrimaryTextPicked(sortOptions)
                        }
                    }
                }
            }

            25 -> {
                if (DeviceCheck.hasCalendarPermission()) {
                    val fragmentManager = settingsActivity.supportFragmentManager
                    val fragment =
                        fragmentManager.findFragmentByTag("calendarPriorityFragment") as CalendarPriorityDialogFragment?
                            ?: CalendarPriorityDialogFragment()
                    // The priority order is assigned before the isAdded check, so it is replaced
                    // even on a dialog that is already showing.
                    fragment.calendarKey = settingsActivity.getThemeVO().calendarPriorities
                    fragmentManager.executePendingTransactions()
                    if (!fragment.isAdded) {
                        fragment.show(fragmentManager, "calendarPriorityFragment")
                        // A MonthByWeekPickerCallback object becomes the selection listener, set
                        // only when the dialog is newly shown.
                        fragment.selectionListener = MonthByWeekPickerCallback(settingsActivity)
                    }
                }
            }

            0 -> {
                // Captured once and used for the result Intent, the size keys and the image load;
                // the size screen below reads appWidgetId again.
                val widgetId = settingsActivity.appWidgetId
                // Premium-only options without the upgrade: only the upgrade path is shown, no
                // result is set, nothing is saved and the activity stays open.
                if (!settingsActivity.checkConfig()) {
                    settingsActivity.onActivityReady(settingsActivity)
                } else {
                    // Position 1 opens WidgetSizeTrackActivity before finishing, position 0 resets
                    // a stored explicit size, and other positions just finish.
                    val saveOrCancel = settingsActivity.binding!!.advanced.widgetSizeSpinner.selectedItemPosition
                    val resultValue = Intent()
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    // RESULT_OK is set before the save, so the host keeps the widget.
                    settingsActivity.setResult(Activity.RESULT_OK, resultValue)

                    // Only position 0 clears a stored size, and only when hasExplicitWidth()
                    // reports one; otherwise the keys are left untouched.
                    if (saveOrCancel == 0 && settingsActivity.hasExplicitWidth()) {
                        // remove explicit width and height
                        val keyWidth = String.format(
                            "appwidget%d_explicit_width",
                            widgetId
                        )
                        val keyHeight = String.format(
                            "appwidget%d_explicit_height",
                            widgetId
                        )

                        // For widget id 42 the keys are appwidget42_explicit_width and
                        // appwidget42_explicit_height, the same keys WidgetClickListener fills
                        // with the measured crop size. Here both are written as -1 rather than
                        // removed.
                        settingsActivity.getWidgetPrefs().edit {
                            putInt(keyWidth, -1)
                            putInt(keyHeight, -1)
                        }
                    }
                    // Unchanged settings are saved as they are; otherwise a newly picked
                    // background image is copied for the widget first.
                    if (settingsActivity.savedSettings == settingsActivity.currentSettings) {
                        // Writes the widget's preferences and sends the update to its provider.
                        settingsActivity.saveTheme(saveOrCancel)
                    } else {
                        // A new image is loaded only when the dark theme file name changed and is
                        // set; a name cleared to null falls through to a plain save.
                        if (settingsActivity.savedSettings.darkThemeFilename
                            != settingsActivity.currentSettings.darkThemeFilename
                            && settingsActivity.currentSettings.darkThemeFilename != null
                        ) {
                            settingsActivity.currentSettings.darkThemeFilename?.let { filename ->
                                if (filename.isNotBlank()) {
                                    // The name checked above goes to getFile and the result is
                                    // unwrapped with !!, so a null result throws
                                    // NullPointerException here. Its uri string is parsed into a
                                    // Uri.
                                    val imageData =
                                        ImageCache.getFile(settingsActivity.currentSettings.darkThemeFilename!!)!!
                                    val uri = Uri.parse(imageData.uri)

                                    // The load runs in the activity's lifecycleScope, so it is
                                    // cancelled if the activity is destroyed first. It is given
                                    // the widget id and the size spinner choice.
                                    settingsActivity.lifecycleScope.launch {
                                        loadWidgetImage(
                                            settingsActivity,
                                            uri,
                                            widgetId,
                                            saveOrCancel
                                        )
                                    }
                                    // Leaves onClick at once, so on this path neither the size
                                    // screen nor the finish() below runs, and the activity stays
                                    // open while the coroutine works.
                                    return
                                }
                            }
                        }
                        // Reached when the new background image is null, blank or unchanged.
                        settingsActivity.saveTheme(saveOrCancel)
                    }
                    // Reached after each synchronous save; with position 1 the size screen is
                    // started before this activity finishes.
                    if (saveOrCancel == 1) {
                        // The widget size screen is started for this widget id to measure the
                        // widget's size.
                        val sizeIntent = Intent(settingsActivity, WidgetSizeTrackActivity::class.java)
                        sizeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, settingsActivity.appWidgetId)
                        settingsActivity.startActivity(sizeIntent)
                    }
                    // Closes the settings screen on every save path except the image load, which
                    // returned above.
                    settingsActivity.finish()
                }
            }

            else -> {
                settingsActivity.imagePicker.launch("image/*")
            }
        }
    }
}
