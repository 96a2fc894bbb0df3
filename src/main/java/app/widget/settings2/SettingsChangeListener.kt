/*
 * Handles clicks on the day and week settings screen, choosing the action from the mode set at
 * construction. Mode 0 opens a color picker for the tapped color panel, and mode 1 checks, saves
 * or updates the widget and closes the screen. Mode 2 opens the calendar chooser once calendar
 * permissions are held, and mode 4 launches an image picker. Other modes do nothing, since the
 * when has no branch for them. Each branch reads and writes state owned by the activity, such as
 * its binding, current theme and preferences.
 */
package app.widget.settings2

import afzkl.development.colorpickerview.view.ColorPanelView
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.calendar.cache.AlarmCache
import app.colorpicker.ColorPickerFragment
import images.decodeImageData
import app.actions.MultiChoicePreference
import util.DeviceCheck
import colors.ResourceColors
import app.permissions.util.PermissionHelper
import app.preferences.WidgetSettingsClickListener
import com.jalvivex.selectcalendars.R.layout
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import kotlinx.coroutines.launch

class SettingsChangeListener(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // The cast throws if mode 0 is attached to a view that is not a ColorPanelView; a
                // null view also fails here.
                val colorPanelView: ColorPanelView = view as ColorPanelView
                activity.dismissColorPickers()
                val initialColor = colorPanelView.color
                val dialog = ColorPickerFragment()
                val bundle = Bundle()
                bundle.putInt("color", initialColor)
                dialog.arguments = bundle
                // valuesLazy must yield a String, used as the picker's default label; the cast
                // throws otherwise.
                val id = activity.valuesLazy.value as String
                dialog.defaultLabel = id
                dialog.onColorSelectedListener = WidgetSettingsClickListener(dialog, colorPanelView, activity, 2)
                // Panels are compared by identity with the bound views, and each gets its own
                // reset code from 0 to 10. A panel not listed here gets no reset listener.
                if (view === activity.binding!!.colorPanels.headerColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 2)
                } else if (view === activity.binding!!.colorPanels.headerTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 3)
                } else if (view === activity.binding!!.colorPanels.hourTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 4)
                } else if (view === activity.binding!!.colorPanels.dayOfWeekTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 5)
                } else if (view === activity.binding!!.colorPanels.eventColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 6)
                } else if (view === activity.binding!!.colorPanels.sideColumnBgColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 7)
                } else if (view === activity.binding!!.colorPanels.primaryBgColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 8)
                } else if (view === activity.binding!!.colorPanels.todayColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 9)
                } else if (view === activity.binding!!.colorPanels.secondaryBgColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 10)
                } else if (view === activity.binding!!.colorPanels.linePanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 0)
                } else if (view === activity.binding!!.colorPanels.dayOfWeekBgColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 1)
                }
                dialog.titleResId = R.string.select_color_label
                dialog.show(activity.supportFragmentManager, "ColorPickerDialogFragment")
            }

            1 -> {
                // The widget id also serves as the key for the cached bitmap and for the explicit
                // size preferences.
                val calId = activity.appWidgetId
                // Users without premium who set a premium-only option only see the upgrade dialog;
                // nothing is saved and the activity stays open.
                if (!activity.isPresetAllowed()) {
                    activity.showUpgradeDialog(R.string.want_to_upgrade_before_finish)
                } else {
                    val spinner =
                        activity.binding!!.spinnerGroup.widgetSizeSpinner
                    // Positions 0 and 1 of the size spinner lead to different paths below: 0 may
                    // reset an explicit size, and 1 opens the resize tracker.
                    val selection = spinner.selectedItemPosition
                    val resultValue = Intent()
                    resultValue.putExtra("appWidgetId", calId)
                    // Returning RESULT_OK with the widget id is how a widget configuration
                    // activity reports that setup succeeded.
                    activity.setResult(Activity.RESULT_OK, resultValue)
                    // The cached bitmap for this widget is dropped when no custom background is
                    // used or the blur image or blur setting changed, so a stale one is not
                    // reused.
                    if (!activity.currentTheme.useCustomBackground || activity.original.blurBackgroundUri != activity.currentTheme
                            .blurBackgroundUri || activity.original.blur != activity.currentTheme
                            .blur
                    ) {
                        AlarmCache.putBitmap(calId, null)
                    }
                    if (activity.hasChanges() || activity.currentTheme != activity.original) {
                        // Only a new, non-null, non-blank blur image is saved in the background; a
                        // blank one falls through to saveWidget.
                        if (activity.original.blurBackgroundUri != activity.currentTheme
                                .blurBackgroundUri && activity.currentTheme.blurBackgroundUri != null
                        ) {
                            activity.currentTheme.blurBackgroundUri?.let { uriEncoded ->
                                if (uriEncoded.isNotBlank()) {
                                    // The !! throws if the stored value cannot be decoded.
                                    uriEncoded.let { decodeImageData(it) }!!.let {
                                        val uri = Uri.parse(it.uri)
                                        // The save runs in the activity's lifecycle scope, so it
                                        // is cancelled if the activity is destroyed first.
                                        activity.lifecycleScope.launch {
                                            SaveBlurBackgroundAction(
                                                activity, uri, calId, selection
                                            )
                                        }
                                    }
                                    // Returning here skips saveWidget, the resize step and finish
                                    // in this method.
                                    return
                                }
                            }
                        }
                        activity.saveWidget(selection)
                    } else {
                        // With no changes, choosing position 0 while an explicit width is stored
                        // resets the width and height to -1; for widget 7 the keys are
                        // "appwidget7_explicit_width" and "appwidget7_explicit_height".
                        if (selection == 0 && activity.hasWidgetExplicitWidth()) {
                            val widthKey = String.format(
                                "appwidget%d_explicit_width", calId
                            )
                            val heightKey = String.format(
                                "appwidget%d_explicit_height", calId
                            )
                            val prefs = activity.prefs
                            val prefsEditor = prefs.edit()
                            prefsEditor.putInt(widthKey, -1)
                            prefsEditor.putInt(heightKey, -1)
                            prefsEditor.apply()
                            activity.updateWidget()
                        } else if (activity.permissionGranted) {
                            activity.updateWidget()
                        }
                    }

                    if (selection == 1) {
                        // ask for resizing
                        val intent = Intent()
                        // The tracker activity receives the widget id under the standard widget id
                        // extra.
                        intent.setClass(activity, WidgetSizeTrackActivity::class.java)
                        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId)
                        activity.startActivity(intent)
                        activity.finish()
                    } else {
                        activity.finish()
                    }
                }
            }

            2 -> {
                val multiPerms = activity.calendarPermissions
                // The first two entries of calendarPermissions must both be granted, so the array
                // needs at least two.
                if (ResourceColors.checkSelfPermission(activity, multiPerms[0]) == PackageManager.PERMISSION_GRANTED &&
                    ResourceColors.checkSelfPermission(activity, multiPerms[1]) == PackageManager.PERMISSION_GRANTED
                ) {
                    // If no calendar is available, nothing is shown.
                    if (DeviceCheck.isCalendarAvailable(activity)) {
                        val fragType = "VisibleCalendarsFragment"
                        val fragmentManager = activity.supportFragmentManager
                        // Looking the fragment up by its tag reuses one that is already shown
                        // instead of creating a second.
                        var frag = fragmentManager.findFragmentByTag(fragType) as MultiChoicePreference?
                        if (frag == null) {
                            frag = MultiChoicePreference(layout.select_calendar_adapter_layout)
                        }
                        // Running pending transactions first makes isAdded reflect a show still
                        // queued from an earlier tap, so quick repeated taps do not show the
                        // dialog twice.
                        fragmentManager.executePendingTransactions()
                        if (!frag.isAdded) {
                            // The selection starts from the theme's calendarsToDisplay.
                            frag.selectedCalendars = activity.currentTheme.calendarsToDisplay
                            frag.show(fragmentManager, fragType)
                            frag.listener = BackgroundImageCallback(activity)
                        }
                    }
                } else {
                    // Request code 100 tags this request in the activity's permission result.
                    PermissionHelper.requestPermissions(
                        activity, multiPerms,
                        100
                    )
                }
            }

            // Parked until a screen with presets and pages on buttons (not in this screen's layout) uses them:
            // 3 -> {
            //     activity.showPresets()
            // }
            4 -> {
                // Let the user choose only images.
                activity.storeImage.launch("image/*")
            }
            // 5 -> activity.changePage(true)
            // else -> activity.changePage(false)
        }
    }
}
