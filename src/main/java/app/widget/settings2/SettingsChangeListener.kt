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
import app.actions.MultiChoicePreference
import app.cache.AlarmCache
import app.colorpicker.ColorPickerFragment
import app.common.DeviceCheck
import app.compat.ResourceColors
import app.core.ServiceLocator
import app.permissions.PermissionHelper
import app.preferences.WidgetSettingsClickListener
import com.jalvivex.selectcalendars.R.layout
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import kotlinx.coroutines.launch

/**
 * mode picks the button: 0 a color panel, 1 finish, 2 visible calendars, 3 presets, 4 background
 * image, 5 next page, any other value the previous page.
 */
class SettingsChangeListener(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // Mode 0 must be attached only to a ColorPanelView; any other view fails this
                // cast.
                val colorPanelView: ColorPanelView = view as ColorPanelView
                activity.prepareColorPicker()
                val initialColor = colorPanelView.color
                val dialog = ColorPickerFragment()
                val bundle = Bundle()
                bundle.putInt("color", initialColor)
                dialog.arguments = bundle
                val id = activity.defaultLabel.value
                dialog.defaultLabel = id
                dialog.onColorSelectedListener = WidgetSettingsClickListener(dialog, colorPanelView, activity, 2)
                // Each panel gets its own reset code: Saturday and Sunday use 0 and 1, the others
                // 2 to 10. A panel not listed here gets no reset listener.
                if (view === activity.binding!!.colorPanels.backgroundColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 2)
                } else if (view === activity.binding!!.colorPanels.headerColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 3)
                } else if (view === activity.binding!!.colorPanels.dayTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 4)
                } else if (view === activity.binding!!.colorPanels.dateTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 5)
                } else if (view === activity.binding!!.colorPanels.todayColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 6)
                } else if (view === activity.binding!!.colorPanels.todayTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 7)
                } else if (view === activity.binding!!.colorPanels.eventColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 8)
                } else if (view === activity.binding!!.colorPanels.eventTextColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 9)
                } else if (view === activity.binding!!.colorPanels.gridLineColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 10)
                } else if (view === activity.binding!!.colorPanels.saturdayColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 0)
                } else if (view === activity.binding!!.colorPanels.sundayColorPanel) {
                    dialog.onResetListener = ColorResetClickListener(colorPanelView, activity, 1)
                }
                dialog.titleResId = R.string.select_color_label
                dialog.show(activity.supportFragmentManager, "ColorPickerDialogFragment")
            }

            1 -> {
                val calId = activity.appWidgetId
                // Users without premium only see the upgrade dialog; nothing is saved and the
                // activity stays open.
                if (!activity.isPremium()) {
                    activity.showUpgradeDialog(R.string.want_to_upgrade_before_finish)
                } else {
                    val spinner =
                        activity.binding!!.sizeLayout.sizeSpinner
                    val selection = spinner.selectedItemPosition
                    val resultValue = Intent()
                    // The result carries the widget id under the standard app widget extra so the
                    // host accepts the configuration.
                    resultValue.putExtra("appWidgetId", calId)
                    activity.setResult(Activity.RESULT_OK, resultValue)
                    // The cache entry for this widget is dropped when blur is off or its image or
                    // radius changed; with blur on and both unchanged it is kept.
                    if (!activity.getCurrentTheme().useBlurBackground || activity.getOriginalTheme().blurBackgroundUri != activity.getCurrentTheme(
                            )
                            .blurBackgroundUri || activity.getOriginalTheme().blurRadius != activity.getCurrentTheme()
                            .blurRadius
                    ) {
                        AlarmCache.cache.value.remove(calId)
                    }
                    if (activity.hasUnsavedChanges() || activity.getCurrentTheme() != activity.getOriginalTheme()) {
                        // A new non-blank blur image is saved by SaveBlurBackgroundAction in a
                        // coroutine, and the early return skips saveSettings, the resize screen
                        // and finish here. A blank value falls through to saveSettings.
                        if (activity.getOriginalTheme().blurBackgroundUri != activity.getCurrentTheme()
                                .blurBackgroundUri && activity.getCurrentTheme().blurBackgroundUri != null
                        ) {
                            activity.getCurrentTheme().blurBackgroundUri?.let { uriEncoded ->
                                if (uriEncoded.isNotBlank()) {
                                    // The stored string must decode; a null result throws.
                                    uriEncoded.let { ServiceLocator.decodeImageData(it) }!!.let {
                                        val uri = Uri.parse(it.uri)
                                        activity.lifecycleScope.launch {
                                            SaveBlurBackgroundAction(
                                                activity, uri, calId, selection
                                            )
                                        }
                                    }
                                    return
                                }
                            }
                        }
                        activity.saveSettings(selection)
                    } else {
                        // With nothing changed, choosing selection 0 while an explicit size is
                        // stored writes -1 to both size keys, e.g. "appwidget12_explicit_width"
                        // for widget 12, and refreshes the widget.
                        if (selection == 0 && activity.hasExplicitSize()) {
                            val widthKey = String.format(
                                "appwidget%d_explicit_width", calId
                            )
                            val heightKey = String.format(
                                "appwidget%d_explicit_height", calId
                            )
                            val prefs = activity.getWidgetPreferences()
                            val prefsEditor = prefs.edit()
                            prefsEditor.putInt(widthKey, -1)
                            prefsEditor.putInt(heightKey, -1)
                            prefsEditor.apply()
                            activity.updateWidget()
                        } else if (activity.forceUpdate) {
                            activity.updateWidget()
                        }
                    }

                    // Selection 1 opens the size tracking screen for this widget before closing.
                    if (selection == 1) {
                        // ask for resizing
                        val intent = Intent()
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
                // Both of the first two calendar permissions must be granted; otherwise they are
                // requested with request code 100.
                if (ResourceColors.checkSelfPermission(activity, multiPerms[0]) == PackageManager.PERMISSION_GRANTED &&
                    ResourceColors.checkSelfPermission(activity, multiPerms[1]) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (DeviceCheck.isCalendarAvailable(activity)) {
                        val fragType = "VisibleCalendarsFragment"
                        val fragmentManager = activity.supportFragmentManager
                        // An existing dialog under this tag is reused. Running pending
                        // transactions first lets isAdded see a show still queued, so a quick
                        // second tap does not show it twice.
                        var frag = fragmentManager.findFragmentByTag(fragType) as MultiChoicePreference?
                        if (frag == null) {
                            frag = MultiChoicePreference(layout.select_calendar_adapter_layout)
                        }
                        fragmentManager.executePendingTransactions()
                        if (!frag.isAdded) {
                            frag.selectedCalendars = activity.getCurrentTheme().visibleCalendars
                            frag.show(fragmentManager, fragType)
                            frag.listener = BackgroundImageCallback(activity)
                        }
                    }
                } else {
                    PermissionHelper.requestPermissions(
                        activity, multiPerms,
                        100
                    )
                }
            }

            3 -> {
                activity.showPresets()
            }

            4 -> {
                // Let the user choose only images.
                activity.imagePickerLauncher.launch("image/*")
            }

            5 -> activity.changePage(true)
            else -> activity.changePage(false)
        }
    }
}
