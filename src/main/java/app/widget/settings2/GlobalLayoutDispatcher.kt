package app.widget.settings2

import android.view.ViewTreeObserver
import app.calendar.month.CoordinatorBuilder
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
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
// import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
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
            // Parked until the day-and-week settings screen joins the build (its issue),
            // and, for kinds 3 to 7, until the merged library helpers they drive (NavigationView
            // insets, ActivityChooserView, AppCompatSpinner and menu popups, which the libraries
            // serve) are needed: kind 1 sizes its screen's preview.
            /*
            1 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase

                activity.previewWidth =
                    ((activity.binding!!.preview as WidgetPreviewBinding).previewContainer as RelativeLayout).width
                activity.previewHeight =
                    ((activity.binding!!.preview as WidgetPreviewBinding).previewContainer as RelativeLayout).height

                val newWidth = activity.previewWidth
                // This uses the same 48 dp or 32 dp header reserve as the month branch. Here it is
                // chosen from the theme's largeHeader, not from a toggle.
                val newHeight = activity.previewHeight -
                    DisplayUtils.dpToPx(
                        activity,
                        if (activity.getThemeVO().largeHeader) {
                            48
                        } else {
                            32
                        },
                    )

                ((activity.binding!!.preview as WidgetPreviewBinding).previewContainer as RelativeLayout)
                    .viewTreeObserver.removeOnGlobalLayoutListener(this)

                // The coordinator's size, theme, settings and timezone are refreshed on every pass
                // through this branch. View wiring below happens only once.
                activity.dayAndWeekModelCoordinator.viewWidth = newWidth
                activity.dayAndWeekModelCoordinator.viewHeight = newHeight
                activity.dayAndWeekModelCoordinator.themeVO = activity.getThemeVO()
                activity.dayAndWeekModelCoordinator.syncSettings()
                val timezone = activity.getTimezone()
                activity.dayAndWeekModelCoordinator.timezone = timezone
                // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise. An
                // unknown timezone string therefore yields GMT, not an error.
                activity.dayAndWeekModelCoordinator
                    .getTodayCalendar()
                    .timeZone = TimeZone.getTimeZone(timezone) // Set time zone

                // Adapters and listeners are attached only the first time. Repeating this would
                // replace listeners and reset spinner adapters.
                if (!activity.viewsInitialized) {
                    activity.viewsInitialized = true
                    ((activity.binding!!.preview as WidgetPreviewBinding).widgetDrawView as WidgetDrawView)
                        .setCoordinator(activity.dayAndWeekModelCoordinator)

                    // initialize the week number spinner
                    run {
                        val stringArray =
                            activity.resources.getStringArray(R.array.week_number_standard)

                        val spinnerArrayAdapter =
                            ArrayAdapter(
                                activity,
                                android.R.layout.simple_spinner_item,
                                stringArray,
                            )
                        spinnerArrayAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item,
                        )

                        (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).weekNumberSpinner.adapter =
                            spinnerArrayAdapter
                        (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).weekNumberSpinner.onItemSelectedListener =
                            SettingsItemSelectedListener(
                                activity,
                                10,
                            )
                    }

                    run {
                        val spinnerArrayAdapter =
                            activity.createSpinnerAdapter(activity.topLeftBackgroundColorNames.value)
                        (activity.binding!!.styleOptions as DayAndWeekColorsBinding).topLeftBackgroundColorSpinner.adapter =
                            spinnerArrayAdapter
                    }

                    run {
                        val spinnerArrayAdapter =
                            activity.createSpinnerAdapter(activity.topRightBackgroundColorNames.value)
                        (activity.binding!!.styleOptions as DayAndWeekColorsBinding).topRightBackgroundColorSpinner.adapter =
                            spinnerArrayAdapter
                    }

                    run {
                        val spinnerArrayAdapter =
                            activity.createSpinnerAdapter(activity.gridLineColorNames.value)
                        (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).gridLineColorSpinner.adapter =
                            spinnerArrayAdapter
                    }

                    run {
                        val spinnerAdapter =
                            activity.createSpinnerAdapter(activity.eventTextColorNames.value)
                        ((activity.binding!!.eventOptions as EventOptionsViews).eventTextColorSpinner as AppCompatSpinner)
                            .adapter = spinnerAdapter
                        ((activity.binding!!.eventOptions as EventOptionsViews).eventTextColorSpinner as AppCompatSpinner)
                            .onItemSelectedListener =
                            SettingsItemSelectedListener(
                                activity,
                                9,
                            )
                    }

                    run {
                        val spinnerAdapter =
                            activity.createSpinnerAdapter(activity.eventBackgroundColorNames.value)
                        ((activity.binding!!.eventOptions as EventOptionsViews).eventBackgroundColorSpinner as AppCompatSpinner)
                            .adapter = spinnerAdapter
                        ((activity.binding!!.eventOptions as EventOptionsViews).eventBackgroundColorSpinner as AppCompatSpinner)
                            .onItemSelectedListener =
                            SettingsItemSelectedListener(
                                activity,
                                7,
                            )
                    }

                    // initialize the overlapping events display spinner
                    run {
                        val stringArray =
                            activity.resources.getStringArray(R.array.overlapping_events_display_options)
                        val spinnerArrayAdapter =
                            activity.createSpinnerAdapter(stringArray)
                        (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).overlappingEventsSpinner.adapter =
                            spinnerArrayAdapter
                        (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).overlappingEventsSpinner
                            .onItemSelectedListener =
                            SettingsItemSelectedListener(
                                activity,
                                8,
                            )
                    }

                    // initialize the widget size spinner; all sizes only on large screens,
                    // otherwise just the first two
                    run {
                        // On screens that are not large only the first two entries are offered, so
                        // widget_size_option must hold at least two items. Otherwise indexing
                        // throws ArrayIndexOutOfBoundsException.
                        val stringArray =
                            activity.resources.getStringArray(R.array.widget_size_option)
                        val spinnerArrayAdapter =
                            if (activity.isLargeScreen()) {
                                ArrayAdapter(
                                    activity,
                                    android.R.layout.simple_spinner_item,
                                    stringArray,
                                )
                            } else {
                                val phoneArray =
                                    arrayOf(
                                        stringArray[0],
                                        stringArray[1],
                                    )
                                ArrayAdapter(
                                    activity,
                                    android.R.layout.simple_spinner_item,
                                    phoneArray,
                                )
                            }
                        spinnerArrayAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item,
                        )
                        ((activity.binding!!.eventOptions as EventOptionsViews).widgetSizeSpinner as AppCompatSpinner)
                            .adapter = spinnerArrayAdapter
                    }

                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).backgroundBrightnessSeekBar.max = 50

                    // Switches and seek bars get their listeners only after applyTheme. Any state
                    // applyTheme sets on them is therefore not reported back through those
                    // listeners.
                    activity.applyTheme(activity.getThemeVO())

                    // Setup listeners
                    activity.setUpListeners()

                    // Add click listeners
                    (((activity.binding!!.topBar as TopBarViews).buttonBar as ButtonBarViews).startButton as MaterialButton)
                        .setOnClickListener(
                            WidgetState(
                                activity,
                                1,
                            ),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).showWeekNumberSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                7,
                            ),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).showAllDayEventsSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                8,
                            ),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).showDeclinedEventsSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                9,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).topLeftBackgroundColorSpinner
                        .onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            4,
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).topRightBackgroundColorSpinner
                        .onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            5,
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).startHourSpinner.onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            6,
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).timezoneButton.setOnClickListener(
                        WidgetState(
                            activity,
                            5,
                        ),
                    )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).calendarsButton.setOnClickListener(
                        WidgetState(
                            activity,
                            6,
                        ),
                    )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).gridLineColorSpinner
                        .onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            0,
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).firstDayOfWeekSpinner
                        .onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            1,
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).dayCountSpinner.onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            2,
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).boldTextSwitch.setOnCheckedChangeListener(
                        DayAndWeekCheckListener(
                            activity,
                            10,
                        ),
                    )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).showEventTimeSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                11,
                            ),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).showEndTimeSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                12,
                            ),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).showLocationSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                13,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).showHeaderSwitch.setOnCheckedChangeListener(
                        DayAndWeekCheckListener(
                            activity,
                            0,
                        ),
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).showDateSwitch.setOnCheckedChangeListener(
                        DayAndWeekCheckListener(
                            activity,
                            1,
                        ),
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).showTodayHighlightSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                2,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).useCalendarColorSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                3,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).showGridLinesSwitch
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                4,
                            ),
                        )
                    ((activity.binding!!.eventOptions as EventOptionsViews).showEventColorSwitch as MaterialSwitch)
                        .setOnCheckedChangeListener(
                            DayAndWeekCheckListener(
                                activity,
                                5,
                            ),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).fontButton
                        .setOnClickListener(
                            WidgetState(
                                activity,
                                2,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).themeSpinner.onItemSelectedListener =
                        SettingsItemSelectedListener(
                            activity,
                            3,
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).headerColorView.setOnClickListener(
                        activity.colorClickListener,
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).headerColorView
                        .setOnClickListener(
                            activity.colorClickListener,
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).headerTextColorView
                        .setOnClickListener(
                            activity.colorClickListener,
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).dateTextColorView
                        .setOnClickListener(activity.colorClickListener)
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).dayTextColorView.setOnClickListener(
                        activity.colorClickListener,
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).todayColorView.setOnClickListener(
                        activity.colorClickListener,
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).todayTextColorView
                        .setOnClickListener(activity.colorClickListener)
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).weekendColorView.setOnClickListener(
                        activity.colorClickListener,
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).weekendTextColorView.setOnClickListener(
                        activity.colorClickListener,
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).timeTextColorView
                        .setOnClickListener(activity.colorClickListener)
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).eventTextColorView.setOnClickListener(
                        activity.colorClickListener,
                    )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).gridLineColorView
                        .setOnClickListener(
                            activity.colorClickListener,
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).transparencySeekBar
                        .setOnSeekBarChangeListener(
                            SettingsSeekBarListener(activity, 0),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).cornerRadiusSeekBar
                        .setOnSeekBarChangeListener(
                            SettingsSeekBarListener(activity, 1),
                        )
                    (activity.binding!!.layoutOptions as DayAndWeekOptionsBinding).textSizeSeekBar
                        .setOnSeekBarChangeListener(
                            SettingsSeekBarListener(activity, 2),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).backgroundBrightnessSeekBar
                        .setOnSeekBarChangeListener(
                            SettingsSeekBarListener(activity, 3),
                        )
                    (activity.binding!!.actionButton as MaterialButton)
                        .setOnClickListener(
                            WidgetState(
                                activity,
                                3,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).resetButton
                        .setOnClickListener(
                            WidgetState(
                                activity,
                                4,
                            ),
                        )
                    (activity.binding!!.styleOptions as DayAndWeekColorsBinding).darkModeSwitch.setOnCheckedChangeListener(
                        DayAndWeekCheckListener(
                            activity,
                            6,
                        ),
                    )

                    // The preview is redrawn last, after the coordinator and all controls are in
                    // place.
                    activity.updatePreview()
                }
            }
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
