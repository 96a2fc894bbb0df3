package app.widget.settings2

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import app.calendar.month.CoordinatorBuilder
import com.google.android.material.button.MaterialButton
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.views.WidgetDrawView
import util.DisplayUtils
// Imports of the parked branches below:
// import android.app.Activity
// import android.content.Context
// import android.content.ContextWrapper
// import android.graphics.Color
// import android.graphics.Point
// import android.graphics.Rect
// import android.os.Build
// import android.view.WindowManager
// import android.widget.ArrayAdapter
// import android.widget.RelativeLayout
// import androidx.appcompat.widget.ActivityChooserView
// import androidx.appcompat.widget.AppCompatSpinner
// import bindings.DayAndWeekColorsBinding
// import bindings.DayAndWeekOptionsBinding
// import bindings.MonthByWeekOptionsBinding
// import bindings.WidgetPreviewBinding
// import com.google.android.material.button.MaterialButton
// import com.google.android.material.materialswitch.MaterialSwitch
// import com.google.android.material.navigation.NavigationView
// import com.jalvivex.widgets.presentation.R
// import com.jalvivex.widgets.presentation.views.WidgetDrawView
// import holders.ButtonBarViews
// import holders.TopBarViews
// import menupopup.NestedMenuPopup
// import menupopup.SingleMenuPopup
// import monthcoordinator.MonthByWeekModelCoordinatorBuilder
// import optionviews.EventOptionsViews
// import util.DisplayUtils
// import viewcompat.WindowBoundsHelper
// import java.util.TimeZone

/**
 * The kind value fixes what type target must be: 0 and 2 and 1 are settings activities, 3 a
 * NavigationView, 4 an ActivityChooserView, 5 an AppCompatSpinner, 6 a K_2, 7 a NestedMenuPopup,
 * and any other value a SingleMenuPopup. A target of the wrong type throws ClassCastException at
 * the cast in its branch.
 */
class GlobalLayoutDispatcher(
    val target: Any,
    val kind: Int,
) : ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Branches 0, 1, 2 and 5 remove this listener, so they run once per registration. Branches 3,
     * 4, 6, 7 and the default stay registered and run on every global layout pass.
     */
    override fun onGlobalLayout() {
        when (kind) {
            2 -> {
                val activity = target as MonthByWeekWidgetSettingsActivityBase
                val image = activity.binding!!.preview.image
                image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // The preview has real dimensions only once a layout pass has completed, so the
                // size is captured here rather than at creation.
                activity.cellWidth = image.width
                activity.cellHeight = image.height
                if (activity.cellWidth <= 0 || activity.cellHeight <= 0) return

                val builder = CoordinatorBuilder()
                builder.context = activity
                builder.themeVO = activity.getThemeVO()
                builder.width = activity.cellWidth
                builder.height = activity.cellHeight
                // The coordinator is built from the current theme, and only then handed to the
                // draw view and refreshed.
                activity.monthByWeekModelCoordinator = builder.build()
                image.coordinator = activity.monthByWeekModelCoordinator

                // The flag lives on the activity, so the settings views are refreshed at most once
                // per activity however often this branch runs.
                if (!activity.actionRan) {
                    activity.actionRan = true
                    activity.refreshSettingsViews()
                } else {
                    activity.refreshWidget()
                }
            }
            0 -> {
                val activity = target as CalendarListWidgetSettingsActivityBase
                // The preview layout has real dimensions only once a layout pass has completed, so
                // the preview size is captured here rather than at creation.
                activity.previewWidth = activity.binding!!.preview.rootView.width
                // The listener is removed right after, so only the size from the first layout pass
                // is recorded.
                activity.previewHeight = activity.binding!!.preview.rootView.height
                activity.binding!!.preview.rootView
                    .viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
            1 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase
                val binding = activity.binding!!
                val previewContainer = binding.widget.rootView as RelativeLayout

                activity.bitmapWidth = previewContainer.width
                activity.bitmapHeight = previewContainer.height

                val newWidth = activity.bitmapWidth
                // This uses the same 48 dp or 32 dp header reserve as the month branch. Here it is
                // chosen from the theme's double-line header, not from a toggle.
                val newHeight = activity.bitmapHeight -
                    DisplayUtils.dpToPx(
                        activity,
                        if (activity.currentTheme.useDoubleLineHeader) {
                            48
                        } else {
                            32
                        },
                    )

                previewContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // The coordinator's size, theme and settings are refreshed on every pass through
                // this branch. View wiring below happens only once.
                activity.dayAndWeekModelCoordinator.width = newWidth
                activity.dayAndWeekModelCoordinator.height = newHeight
                activity.dayAndWeekModelCoordinator.settings = activity.currentTheme
                activity.dayAndWeekModelCoordinator.syncSettings()

                // Adapters and listeners are attached only the first time. Repeating this would
                // replace listeners and reset spinner adapters.
                if (!activity.isInitialized) {
                    val dayAndWeek = binding.dayAndWeek
                    val colorPanels = binding.colorPanels
                    val spinnerGroup = binding.spinnerGroup
                    (binding.widget.image as WidgetDrawView).coordinator = activity.dayAndWeekModelCoordinator

                    dayAndWeek.weekNumberStandardSpinner.adapter =
                        activity.createAdapter(activity.resources.getStringArray(R.array.week_number_standard).toList().toTypedArray())
                    dayAndWeek.overlappingEventDisplaySpinner.adapter =
                        activity.createAdapter(activity.resources.getStringArray(R.array.overlapping_events_display_options).toList().toTypedArray())
                    dayAndWeek.weekStartDaysSpinner.adapter =
                        activity.createAdapter((activity.optionsLazy.value as Array<*>).toList().toTypedArray())
                    colorPanels.themeSpinner.adapter =
                        activity.createAdapter((activity.labelsLazy.value as Array<*>).toList().toTypedArray())
                    colorPanels.colorSchemeSpinner.adapter =
                        activity.createAdapter((activity.entriesLazy.value as Array<*>).toList().toTypedArray())
                    spinnerGroup.tapSpinner.adapter =
                        activity.createAdapter((activity.itemsLazy.value as Array<*>).toList().toTypedArray())
                    spinnerGroup.emptyCellTapSpinner.adapter =
                        activity.createAdapter((activity.namesLazy.value as Array<*>).toList().toTypedArray())

                    // initialize the widget size spinner; all sizes only on large screens or for a
                    // stored explicit size (shown as the third), otherwise just the first two
                    run {
                        // On screens that are not large only the first two entries are offered, so
                        // widget_size_option must hold at least two items. Otherwise indexing
                        // throws ArrayIndexOutOfBoundsException.
                        val stringArray =
                            activity.resources.getStringArray(R.array.widget_size_option)
                        val entries: Array<Any?> =
                            if (activity.resources.getBoolean(R.bool.tablet_config) || activity.hasWidgetExplicitWidth()) {
                                stringArray.toList().toTypedArray()
                            } else {
                                arrayOf(stringArray[0], stringArray[1])
                            }
                        spinnerGroup.widgetSizeSpinner.adapter = activity.createAdapter(entries)
                    }

                    colorPanels.blurSeekBar.max = 50

                    // Switches and seek bars get their listeners only after applyTheme. Any state
                    // applyTheme sets on them is therefore not reported back through those
                    // listeners.
                    activity.isInitialized = true
                    activity.applyTheme(activity.currentTheme)

                    dayAndWeek.weekStartDaysSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 0)
                    colorPanels.eventColorHighlightSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 1)
                    dayAndWeek.viewSettingsSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 2)
                    dayAndWeek.alldayEventDisplaySpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 3)
                    colorPanels.themeSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 4)
                    colorPanels.colorSchemeSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 5)
                    dayAndWeek.timedEventAsAlldaySpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 6)
                    spinnerGroup.emptyCellTapSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 7)
                    dayAndWeek.overlappingEventDisplaySpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 8)
                    spinnerGroup.tapSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 9)
                    dayAndWeek.weekNumberStandardSpinner.onItemSelectedListener = SettingsItemSelectedListener(activity, 10)

                    dayAndWeek.showDateSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 0))
                    colorPanels.highlightTodayDayOfWeekSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 1))
                    colorPanels.useDoubleHeaderSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 2))
                    colorPanels.adjustTextColorSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 3))
                    colorPanels.dimPastEventsSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 4))
                    spinnerGroup.autoAdvancingSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 5))
                    colorPanels.useCustomBackgroundSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 6))
                    colorPanels.drawBgOverSkinSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 7))
                    dayAndWeek.use24HSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 8))
                    dayAndWeek.showWeekNumberSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 9))
                    dayAndWeek.showVisibleHoursOnlySwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 10))
                    dayAndWeek.indentEventsSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 11))
                    dayAndWeek.filterDuplicateEventsSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 12))
                    dayAndWeek.hideDeclinedEventsSwitch.setOnCheckedChangeListener(DayAndWeekCheckListener(activity, 13))

                    colorPanels.alphaSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(activity, 0))
                    colorPanels.titleSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(activity, 1))
                    dayAndWeek.thresholdSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(activity, 2))
                    colorPanels.blurSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(activity, 3))

                    for (panel in listOf(
                        colorPanels.headerColorPanel, colorPanels.headerTextColorPanel,
                        colorPanels.dayOfWeekTextColorPanel, colorPanels.dayOfWeekBgColorPanel,
                        colorPanels.hourTextColorPanel, colorPanels.sideColumnBgColorPanel,
                        colorPanels.primaryBgColorPanel, colorPanels.secondaryBgColorPanel,
                        colorPanels.eventColorPanel, colorPanels.linePanel, colorPanels.todayColorPanel,
                    )) {
                        panel.setOnClickListener(activity.settingsChangeListener)
                    }

                    // Add click listeners
                    dayAndWeek.startHourText.setOnClickListener { activity.showTimePicker(true) }
                    dayAndWeek.endHourText.setOnClickListener { activity.showTimePicker(false) }
                    dayAndWeek.calendarsToDisplayButton.setOnClickListener(SettingsChangeListener(activity, 2))
                    colorPanels.customBackgroundImageButton.setOnClickListener(SettingsChangeListener(activity, 4))
                    binding.upgradeButton.setOnClickListener { activity.refreshBanner() }
                    binding.bottomContainer.findViewById<MaterialButton>(R.id.save_button)
                        .setOnClickListener(SettingsChangeListener(activity, 1))
                }

                // The preview is redrawn last, after the coordinator and all controls are in
                // place.
                activity.updatePreview()
            }
            // Parked until the material and appcompat popups use this listener: kinds 3 to 7
            // drive merged library helpers (NavigationView insets, ActivityChooserView,
            // AppCompatSpinner and menu popups, which the libraries serve).
            /*
            3 -> {
                val view = target as NavigationView
                // The screen position is written into the array passed in and then read back
                // through location.
                view.getLocationOnScreen(view.A)
                val location = view.A
                // The view counts as top only when its top edge is exactly at screen y 0.
                val isTop = location[1] == 0
                val presenter = view.y
                // This listener fires on every layout pass, so the menu padding is recomputed only
                // when the top state actually changes.
                if (presenter.atScreenTop != isTop) {
                    presenter.atScreenTop = isTop
                    // top padding only when there is no header and the menu sits at the screen top
                    val topPadding =
                        if (presenter.headerContainer.childCount > 0 || !presenter.atScreenTop) {
                            0
                        } else {
                            presenter.topInsetPadding
                        }
                    val menuView = presenter.menuView
                    menuView.setPadding(0, topPadding, 0, menuView.paddingBottom)
                }
                // The top foreground requires both the top position and the D flag.
                view.setDrawTopInsetForeground(isTop && view.D)
                val left = location[0]
                // Left is true when the view starts at x 0, or lies fully off the left edge. For
                // example, a view 300 wide at x -300 gives 300 + -300 = 0.
                view.setDrawLeftInsetForeground(left == 0 || view.width + left == 0)
                var context = view.context
                var activity: Activity? = null
                // This walks the ContextWrapper chain until it reaches an Activity. If none is
                // found, the bottom and right foreground flags are left unchanged.
                while (context is ContextWrapper) {
                    if (context is Activity) {
                        activity = context
                        break
                    } else {
                        context = context.baseContext
                    }
                }
                if (activity != null) {
                    val windowManager =
                        activity.getSystemService(
                            Context.WINDOW_SERVICE,
                        ) as WindowManager
                    val bounds: Rect
                    // On API 30 and above the bounds come from window metrics. Below that, the
                    // real display size is used with its origin at 0,0.
                    if (Build.VERSION.SDK_INT >= 30) {
                        bounds =
                            WindowBoundsHelper.getBounds(WindowBoundsHelper.getCurrentWindowMetrics(windowManager))
                    } else {
                        val display = windowManager.defaultDisplay
                        val screenSize = Point()
                        display.getRealSize(screenSize)
                        bounds = Rect()
                        bounds.right = screenSize.x
                        bounds.bottom = screenSize.y
                    }
                    val isBottom =
                        bounds.height() - view.height == location[1]
                    val isGestureNavigationMode =
                        Color.alpha(activity.window.navigationBarColor) != 0
                    // The bottom foreground needs all three conditions.
                    view.setDrawBottomInsetForeground(isBottom && isGestureNavigationMode && view.E)
                    val isRight =
                        bounds.width() == location[0] ||
                            bounds.width() - view.width == location[0]
                    view.setDrawRightInsetForeground(isRight)
                }
            }
            4 -> {
                val chooserView = target as ActivityChooserView
                if (chooserView.b()) {
                    // A popup whose chooser is no longer shown is dismissed, so it is not left
                    // open without its host.
                    if (!chooserView.isShown) {
                        chooserView.listPopupWindow.dismiss()
                    } else {
                        chooserView.listPopupWindow.a()
                        val provider = chooserView.w
                        // Each link in the chain may be null; the sub menu is opened only when all
                        // of them are present.
                        if (provider != null) {
                            val adapter = provider.subUiVisibilityListener
                            if (adapter != null) {
                                val obs = adapter.u
                                if (obs != null) {
                                    obs.openSubMenu(adapter.s)
                                }
                            }
                        }
                    }
                }
            }
            5 -> {
                val spinner = target as AppCompatSpinner
                // The listener is removed after this single pass whichever way the check goes. The
                // safe call skips removal if there is no observer.
                if (!spinner.internalPopup.c()) {
                    val listPopup = spinner.v
                    listPopup.l(spinner.textDirection, spinner.textAlignment)
                }
                spinner.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
            6 -> {
                val dragListener = target as androidx.appcompat.widget.K_2
                val host = dragListener.X
                // The popup stays open only while its host is attached and has some visible area
                // on screen. Otherwise it is dismissed.
                if (host.isAttachedToWindow && host.getGlobalVisibleRect(dragListener.V)) {
                    dragListener.s()
                    dragListener.a()
                } else {
                    dragListener.dismiss()
                }
            }
            7 -> {
                val menuPopup = target as NestedMenuPopup
                // The size check guards the openMenus[0] access below, since an empty list would
                // throw.
                if (menuPopup.isShowing() && menuPopup.openMenus.size > 0 && !menuPopup.openMenus[0].window.O) {
                    val anchor = menuPopup.shownAnchor
                    // A missing or hidden anchor dismisses the whole popup. Otherwise every open
                    // menu window gets the same call.
                    if (anchor == null || !anchor.isShown) {
                        menuPopup.dismiss()
                    } else {
                        for (cmi in menuPopup.openMenus) {
                            cmi.window.a()
                        }
                    }
                }
            }
            else -> {
                val cmPopup = target as SingleMenuPopup
                if (cmPopup.isShowing() && !cmPopup.popup.O) {
                    val anchor = cmPopup.shownAnchor
                    // This follows the same rule as the nested popup: a missing or hidden anchor
                    // dismisses it.
                    if (anchor == null || !anchor.isShown) {
                        cmPopup.dismiss()
                    } else {
                        cmPopup.popup.a()
                    }
                }
            }
            */
        }
    }
}
