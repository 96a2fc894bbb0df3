package com.jalvivex.widgets.presentation.activities

import callbacks.WidgetSettingsCallbacks
import common.ActivityBinding
import common.DateRange
import common.removeFragmentByTag
import app.calendar.WidgetSettingsFactory
import app.widget.settings2.OnBackPressedHandler
import modes.AppModeSettings
import notices.PermissionNoticeFragment
import app.color.PaletteUtils
import app.ui.ColorPickerMainViews
import app.ui.ReminderBindings
import app.ui.SearchViewTransition
import app.ui.WidgetViewHolder
import surfaces.SurfaceRole
import zones.TimeZoneSource
import com.jalvivex.core.presentation.designsystem.R as CoreR
import com.jalvivex.widgets.presentation.R
import afzkl.development.colorpickerview.view.ColorPanelView
import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import org.koin.android.ext.android.inject

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase :
    AppCompatActivity(),
    WidgetSettingsCallbacks {

    /**
     * This is assigned in onCreate only on API 33 and later, and is always null below that, so
     * callers must null-check it.
     */
    internal var onBackPressedCallback: OnBackPressedHandler? = null

    /**
     * This is assigned once in onCreate, before setContentView. The !! accesses throughout assume
     * onCreate has already run.
     */
    private var binding: ActivityBinding? = null
    protected lateinit var timezone: String
    /**
     * The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an unset id and a missing
     * intent extra look the same.
     */
    protected var appWidgetId: Int = 0
    protected var iconColor: Int = 0
    /**
     * This is assigned only inside the intent?.let block in onCreate. Reading it when that block
     * did not run throws UninitializedPropertyAccessException.
     */
    private lateinit var componentName: String
    private var originalConfig: WidgetSettingsFactory? = null
    private var isTablet: Boolean = false
    /**
     * This becomes true in onCreate after the views are bound and the back callback is registered.
     * It is already true while the permission notice is shown and while setupViews() runs.
     */
    private var isInitialized: Boolean = false

    private var previewBitmap: Bitmap? = null

    /**
     * Koin's inject() is lazy, so the source is first resolved at the timezone lookup in onCreate,
     * not at construction.
     */
    private val timeZoneSource: TimeZoneSource by inject()

    /**
     * This is open so subclasses can react to enabling and disabling; the default only forwards to
     * applyState().
     */
    open fun onStateChanged(enabled: Boolean) {
        applyState(enabled)
    }

    /**
     * This is an abstract hook that each concrete settings screen must provide.
     */
    abstract fun onActivityReady(activity: Activity)

    /**
     * This is final so subclasses cannot bypass the unsaved-changes check. With no pending
     * changes, super.onBackPressed() does the default back handling.
     */
    final override fun onBackPressed() {
        // Check if settings were changed
        if (hasUnsavedChanges()) {
            showDiscardDialog()
        } else {
            // If no changes, just close the dialog
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate() so the theme it applies is in place before the
        // framework and the inflation below read theme attributes. Moving it after inflation would
        // leave the views styled with whatever theme was active before.
        PaletteUtils.applyWallpaperTheme(this)
        super.onCreate(savedInstanceState)

        // Inflate the layout
        val view = layoutInflater.inflate(R.layout.month_by_week_widget_settings_activity, null, false)

        // Extract views with manual findViewById calls
        binding = view.let { rootView ->
            // Advanced section
            val advancedTab = rootView.findViewById<ScrollView>(R.id.advanced)
            // Each required child is looked up within its own tab. A missing one throws a
            // NullPointerException naming its resource, so a layout mismatch fails at startup
            // rather than at first use. If the tab itself is absent, the outer elvis throws for
            // R.id.advanced instead.
            val advancedBinding = advancedTab?.let { advancedView ->
                val autoAdvancingCheckbox = advancedView.findViewById<MaterialSwitch>(R.id.auto_advancing_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.auto_advancing_checkbox)}")
                val calendarsPriorityButton = advancedView.findViewById<MaterialButton>(R.id.calendars_priority_button)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.calendars_priority_button)}")
                val emptyCellTapSpinner = advancedView.findViewById<AppCompatSpinner>(R.id.empty_cell_tap_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.empty_cell_tap_spinner)}")
                // The result is discarded here. This and the other bare lookups only assert that
                // the view exists in the layout, and no reference to it is kept.
                advancedView.findViewById<LinearLayout>(R.id.end_hour_group)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.end_hour_group)}")
                val endHourTextview = advancedView.findViewById<TextView>(R.id.end_hour_textview)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.end_hour_textview)}")
                val eventSortOrderButton = advancedView.findViewById<MaterialButton>(R.id.event_sort_order_button)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.event_sort_order_button)}")
                val showLunarDateCheckbox = advancedView.findViewById<MaterialSwitch>(R.id.show_lunar_date_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.show_lunar_date_checkbox)}")
                val showVisibleHoursOnlyCheckbox = advancedView.findViewById<MaterialSwitch>(R.id.show_visible_hours_only_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.show_visible_hours_only_checkbox)}")
                advancedView.findViewById<LinearLayout>(R.id.start_hour_group)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.start_hour_group)}")
                val startHourTextview = advancedView.findViewById<TextView>(R.id.start_hour_textview)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.start_hour_textview)}")
                advancedView.findViewById<TextView>(R.id.tapLabel)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.tapLabel)}")
                val tapSpinner = advancedView.findViewById<AppCompatSpinner>(R.id.tap_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.tap_spinner)}")
                advancedView.findViewById<LinearLayout>(R.id.tapSpinnerGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.tapSpinnerGroup)}")
                val useLtrArrowCheckbox = advancedView.findViewById<MaterialSwitch>(R.id.use_ltr_arrow_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.use_ltr_arrow_checkbox)}")
                val useLtrArrowsGroup = advancedView.findViewById<LinearLayout>(R.id.useLtrArrowsGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.useLtrArrowsGroup)}")
                val useLtrCheckbox = advancedView.findViewById<MaterialSwitch>(R.id.use_ltr_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.use_ltr_checkbox)}")
                val useLtrGroup = advancedView.findViewById<LinearLayout>(R.id.useLtrGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.useLtrGroup)}")
                val widgetSizeSpinner = advancedView.findViewById<AppCompatSpinner>(R.id.widget_size_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.widget_size_spinner)}")
                advancedView.findViewById<LinearLayout>(R.id.widgetSizeTrackingGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.widgetSizeTrackingGroup)}")
                SearchViewTransition(
                    advanced = advancedView,
                    autoAdvancingCheckbox = autoAdvancingCheckbox,
                    calendarsPriorityButton = calendarsPriorityButton,
                    emptyCellTapSpinner = emptyCellTapSpinner,
                    endHourTextview = endHourTextview,
                    eventSortOrderButton = eventSortOrderButton,
                    showLunarDateCheckbox = showLunarDateCheckbox,
                    showVisibleHoursOnlyCheckbox = showVisibleHoursOnlyCheckbox,
                    startHourTextview = startHourTextview,
                    tapSpinner = tapSpinner,
                    useLtrArrowCheckbox = useLtrArrowCheckbox,
                    useLtrArrowsGroup = useLtrArrowsGroup,
                    useLtrCheckbox = useLtrCheckbox,
                    useLtrGroup = useLtrGroup,
                    widgetSizeSpinner = widgetSizeSpinner
                )
            } ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.advanced)}")

            // AppBar section
            val appBarLayout = rootView.findViewById<View>(R.id.appbar)
            // Only the app bar root is checked here; its children are resolved by
            // DateRange.fromView. The result is used later through appBar.toolbarBinding and
            // appBar.appBarLayout.
            val appBarBinding = appBarLayout?.let { appBar ->
                DateRange.fromView(appBar)
            } ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.appbar)}")

            // Bottom container
            val bottomContainerLayout = rootView.findViewById<LinearLayout>(R.id.bottom_container)
                ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.bottom_container)}")

            // Contents section
            val contentsFrameLayout = rootView.findViewById<FrameLayout>(R.id.contents)
                ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.contents)}")

            // General section
            val generalTab = rootView.findViewById<ScrollView>(R.id.general)
            val generalBinding = generalTab?.let { generalView ->
                val calendarsButton = generalView.findViewById<MaterialButton>(R.id.calendars_to_display_button)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.calendars_to_display_button)}")
                // This is a presence check only, like the bare lookups in the advanced tab. A
                // missing group fails startup even though nothing uses it afterwards.
                generalView.findViewById<LinearLayout>(R.id.dayOfWeekAlignmentGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.dayOfWeekAlignmentGroup)}")
                val dayOfWeekAlignmentSpinner = generalView.findViewById<AppCompatSpinner>(R.id.day_of_week_alignment_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.day_of_week_alignment_spinner)}")
                val eventDurationSpinner = generalView.findViewById<AppCompatSpinner>(R.id.duration_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.duration_spinner)}")
                generalView.findViewById<LinearLayout>(R.id.eventDurationGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.eventDurationGroup)}")
                val filterDuplicateEventsCheckbox = generalView.findViewById<MaterialSwitch>(R.id.filter_duplicate_events_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.filter_duplicate_events_checkbox)}")
                val filterHolidaysCheckbox = generalView.findViewById<MaterialSwitch>(R.id.filter_holidays_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.filter_holidays_checkbox)}")
                generalView.findViewById<LinearLayout>(R.id.general_container)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.general_container)}")
                val hideDeclinedEventsCheckbox = generalView.findViewById<MaterialSwitch>(R.id.hide_declined_events_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.hide_declined_events_checkbox)}")
                val showLocationCheckbox = generalView.findViewById<MaterialSwitch>(R.id.show_location_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.show_location_checkbox)}")
                val showSaturdayCheckbox = generalView.findViewById<MaterialSwitch>(R.id.show_saturday_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.show_saturday_checkbox)}")
                val showSundayCheckbox = generalView.findViewById<MaterialSwitch>(R.id.show_sunday_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.show_sunday_checkbox)}")
                val showWeekNumberCheckbox = generalView.findViewById<MaterialSwitch>(R.id.show_week_number_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.show_week_number_checkbox)}")
                val startHourCheckbox = generalView.findViewById<MaterialSwitch>(R.id.start_hour_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.start_hour_checkbox)}")
                val typeGroup = generalView.findViewById<LinearLayout>(R.id.typeGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.typeGroup)}")
                val typeSpinner = generalView.findViewById<AppCompatSpinner>(R.id.type_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.type_spinner)}")
                val weekNumberStandardGroup = generalView.findViewById<LinearLayout>(R.id.weekNumberStandardGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.weekNumberStandardGroup)}")
                val weekNumberStandardSpinner = generalView.findViewById<AppCompatSpinner>(R.id.week_number_standard_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.week_number_standard_spinner)}")
                val weekStartSpinner = generalView.findViewById<AppCompatSpinner>(R.id.week_start_days)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.week_start_days)}")
                generalView.findViewById<LinearLayout>(R.id.weekStartsGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${generalView.resources.getResourceName(R.id.weekStartsGroup)}")
                ReminderBindings(
                    calendarsButton = calendarsButton,
                    dayOfWeekAlignmentSpinner = dayOfWeekAlignmentSpinner,
                    eventDurationSpinner = eventDurationSpinner,
                    filterDuplicateEventsCheckbox = filterDuplicateEventsCheckbox,
                    filterHolidaysCheckbox = filterHolidaysCheckbox,
                    general = generalView,
                    hideDeclinedEventsCheckbox = hideDeclinedEventsCheckbox,
                    showLocationCheckbox = showLocationCheckbox,
                    showSaturdayCheckbox = showSaturdayCheckbox,
                    showSundayCheckbox = showSundayCheckbox,
                    showWeekNumberCheckbox = showWeekNumberCheckbox,
                    startHourCheckbox = startHourCheckbox,
                    typeGroup = typeGroup,
                    typeSpinner = typeSpinner,
                    weekNumberStandardGroup = weekNumberStandardGroup,
                    weekNumberStandardSpinner = weekNumberStandardSpinner,
                    weekStartSpinner = weekStartSpinner
                )
            } ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.general)}")

            // Preview section
            val previewFrameLayout = rootView.findViewById<View>(R.id.preview)
            // WidgetViewHolder.bind resolves the preview's children, and its result becomes
            // ActivityBinding.preview.
            val previewBinding = previewFrameLayout?.let { preview ->
                WidgetViewHolder.bind(preview)
            } ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.preview)}")

            // Tabs
            val tabsLayout = rootView.findViewById<TabLayout>(R.id.tabs)
                ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.tabs)}")

            // Theme section
            val themeBinding = rootView.findViewById<View>(R.id.theme)?.let { themeView: View ->
                val adjustAlldayTextColorCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.adjust_adllday_text_color_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.adjust_adllday_text_color_checkbox)}")
                // The nullable type argument changes nothing, because the elvis still throws when
                // the view is absent. Every value bound in this block is therefore non-null.
                val alldayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.allday_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.allday_color_panel)}")
                val alphaSeekBar = themeView.findViewById<AppCompatSeekBar?>(R.id.alphaSeekBar)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.alphaSeekBar)}")
                val alphaValue = themeView.findViewById<TextView?>(R.id.alphaValue)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.alphaValue)}")
                val blurContainer = themeView.findViewById<LinearLayout?>(R.id.blurContainer)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.blurContainer)}")
                val blurSeekBar = themeView.findViewById<AppCompatSeekBar?>(R.id.blurSeekBar)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.blurSeekBar)}")
                val blurValue = themeView.findViewById<TextView?>(R.id.blurValue)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.blurValue)}")
                val colorSchemeSpinner = themeView.findViewById<AppCompatSpinner?>(R.id.color_scheme_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.color_scheme_spinner)}")
                val colorSchemesGroup = themeView.findViewById<LinearLayout?>(R.id.color_schemes_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.color_schemes_group)}")
                val customBackgroundImagePickerButton = themeView.findViewById<MaterialButton?>(R.id.custom_background_image_picker_button)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.custom_background_image_picker_button)}")
                themeView.findViewById<TextView?>(R.id.dateLabel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.dateLabel)}")
                val dateSeekBar = themeView.findViewById<AppCompatSeekBar?>(R.id.dateSeekBar)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.dateSeekBar)}")
                val dateSizeValue = themeView.findViewById<TextView?>(R.id.dateSizeValue)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.dateSizeValue)}")
                val dayLabelsBgColorGroup = themeView.findViewById<LinearLayout?>(R.id.dayLabelsBgColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.dayLabelsBgColorGroup)}")
                themeView.findViewById<LinearLayout?>(R.id.dayLabelsTextColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.dayLabelsTextColorGroup)}")
                val dayOfWeekBgColorPanel = themeView.findViewById<ColorPanelView?>(R.id.day_of_week_bg_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.day_of_week_bg_color_panel)}")
                val dayOfWeekTextColorPanel = themeView.findViewById<ColorPanelView?>(R.id.day_of_week_text_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.day_of_week_text_color_panel)}")
                val defaultBackgroundColorPanel = themeView.findViewById<ColorPanelView?>(R.id.default_background_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.default_background_color_panel)}")
                val defaultBackgroundColorPanelGroup = themeView.findViewById<LinearLayout?>(R.id.default_background_color_panel_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.default_background_color_panel_group)}")
                val defaultDateColorPanel = themeView.findViewById<ColorPanelView?>(R.id.default_date_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.default_date_color_panel)}")
                themeView.findViewById<LinearLayout?>(R.id.default_date_color_panel_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.default_date_color_panel_group)}")
                val defaultLabelColorPanel = themeView.findViewById<ColorPanelView?>(R.id.default_label_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.default_label_color_panel)}")
                themeView.findViewById<LinearLayout?>(R.id.default_label_color_panel_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.default_label_color_panel_group)}")
                val dimPastEventsCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.dim_past_events_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.dim_past_events_checkbox)}")
                val drawNonalldayEventAsRectCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.draw_nonallday_event_as_rect_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.draw_nonallday_event_as_rect_checkbox)}")
                val drawRoundRectCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.draw_round_rect_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.draw_round_rect_checkbox)}")
                themeView.findViewById<LinearLayout?>(R.id.eventColorHighlightGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.eventColorHighlightGroup)}")
                val eventColorHighlightSpinner = themeView.findViewById<AppCompatSpinner?>(R.id.event_color_highlight_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.event_color_highlight_spinner)}")
                val fadeSideMonthsCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.fade_side_months_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.fade_side_months_checkbox)}")
                val headerColorPanel = themeView.findViewById<ColorPanelView?>(R.id.header_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.header_color_panel)}")
                val headerColorPanelGroup = themeView.findViewById<LinearLayout?>(R.id.header_color_panel_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.header_color_panel_group)}")
                val headerRadiusContainer = themeView.findViewById<LinearLayout?>(R.id.headerRadiusContainer)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.headerRadiusContainer)}")
                val headerRadiusValue = themeView.findViewById<TextView?>(R.id.headerRadiusValue)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.headerRadiusValue)}")
                val headerSeekBar = themeView.findViewById<AppCompatSeekBar?>(R.id.headerSeekBar)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.headerSeekBar)}")
                val headerSpinner = themeView.findViewById<AppCompatSpinner?>(R.id.header_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.header_spinner)}")
                val headerSpinnerGroup = themeView.findViewById<LinearLayout?>(R.id.header_spinner_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.header_spinner_group)}")
                themeView.findViewById<LinearLayout?>(R.id.headerTextColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.headerTextColorGroup)}")
                val headerTextColorPanel = themeView.findViewById<ColorPanelView?>(R.id.header_text_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.header_text_color_panel)}")
                val highlightHolidaysCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.highlight_holidays_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.highlight_holidays_checkbox)}")
                val highlightMultiweekEventsCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.highlight_multiweek_events_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.highlight_multiweek_events_checkbox)}")
                val highlightSaturdaysCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.highlight_saturdays_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.highlight_saturdays_checkbox)}")
                val highlightSundaysCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.highlight_sundays_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.highlight_sundays_checkbox)}")
                val highlightTodayDayOfWeekCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.highlight_today_day_of_week_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.highlight_today_day_of_week_checkbox)}")
                val holidayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.holiday_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.holiday_color_panel)}")
                val lineColorPanel = themeView.findViewById<ColorPanelView?>(R.id.line_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.line_color_panel)}")
                val nonAlldayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.non_allday_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.non_allday_color_panel)}")
                val primaryMonthColorGroup = themeView.findViewById<LinearLayout?>(R.id.primaryMonthColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.primaryMonthColorGroup)}")
                val primaryMonthColorPanel = themeView.findViewById<ColorPanelView?>(R.id.primary_month_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.primary_month_color_panel)}")
                val saturdayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.saturday_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.saturday_color_panel)}")
                val secondaryMonthColorGroup = themeView.findViewById<LinearLayout?>(R.id.secondaryMonthColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.secondaryMonthColorGroup)}")
                val secondaryMonthColorPanel = themeView.findViewById<ColorPanelView?>(R.id.secondary_month_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.secondary_month_color_panel)}")
                val showVerticalLineCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.show_vertical_line_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.show_vertical_line_checkbox)}")
                val sundayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.sunday_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.sunday_color_panel)}")
                val themeSpinner = themeView.findViewById<AppCompatSpinner?>(R.id.theme_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.theme_spinner)}")
                // The cast comes after all the child lookups. If the theme root is not a
                // ScrollView, this throws ClassCastException rather than the missing-view
                // NullPointerException used elsewhere.
                val themeTab = themeView as ScrollView
                themeView.findViewById<TextView?>(R.id.titleLabel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.titleLabel)}")
                val titleSeekBar = themeView.findViewById<AppCompatSeekBar?>(R.id.titleSeekBar)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.titleSeekBar)}")
                val titleSizeValue = themeView.findViewById<TextView?>(R.id.titleSizeValue)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.titleSizeValue)}")
                val todayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.today_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.today_color_panel)}")
                val todayHighlightColorGroup = themeView.findViewById<LinearLayout?>(R.id.todayHighlightColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.todayHighlightColorGroup)}")
                val todayHighlightSpinner = themeView.findViewById<AppCompatSpinner?>(R.id.today_highlight_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.today_highlight_spinner)}")
                val useArrowEdgeCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.use_arrow_edge_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.use_arrow_edge_checkbox)}")
                themeView.findViewById<LinearLayout?>(R.id.use_arrow_edge_checkbox_group)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.use_arrow_edge_checkbox_group)}")
                val useCustomBackgroundCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.use_custom_background_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.use_custom_background_checkbox)}")
                val useCustomBackgroundContainer = themeView.findViewById<LinearLayout?>(R.id.use_custom_background_container)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.use_custom_background_container)}")
                val useDoubleHeaderCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.use_double_header_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.use_double_header_checkbox)}")
                val useSystemFontScalingCheckbox = themeView.findViewById<MaterialSwitch?>(R.id.use_system_font_scaling_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.use_system_font_scaling_checkbox)}")
                val weekNumberBgColorGroup = themeView.findViewById<LinearLayout?>(R.id.weekNumberBgColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.weekNumberBgColorGroup)}")
                val weekNumberBgColorPanel = themeView.findViewById<ColorPanelView?>(R.id.week_number_bg_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.week_number_bg_color_panel)}")
                themeView.findViewById<LinearLayout?>(R.id.weekNumberTextColorGroup)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.weekNumberTextColorGroup)}")
                val weekNumberTextColorPanel = themeView.findViewById<ColorPanelView?>(R.id.week_number_text_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.week_number_text_color_panel)}")
                val weekdayColorPanel = themeView.findViewById<ColorPanelView?>(R.id.weekday_color_panel)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.weekday_color_panel)}")
                val wordwrapSpinner = themeView.findViewById<AppCompatSpinner?>(R.id.wordwrap_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${themeView.resources.getResourceName(R.id.wordwrap_spinner)}")
                ColorPickerMainViews(
                    adjustAlldayTextColorCheckbox = adjustAlldayTextColorCheckbox,
                    alldayColorPanel = alldayColorPanel,
                    alphaSeekBar = alphaSeekBar,
                    alphaValue = alphaValue,
                    blurContainer = blurContainer,
                    blurSeekBar = blurSeekBar,
                    blurValue = blurValue,
                    colorSchemeSpinner = colorSchemeSpinner,
                    colorSchemesGroup = colorSchemesGroup,
                    customBackgroundImagePickerButton = customBackgroundImagePickerButton,
                    dateSeekBar = dateSeekBar,
                    dateSizeValue = dateSizeValue,
                    dayLabelsBgColorGroup = dayLabelsBgColorGroup,
                    dayOfWeekBgColorPanel = dayOfWeekBgColorPanel,
                    dayOfWeekTextColorPanel = dayOfWeekTextColorPanel,
                    defaultBackgroundColorPanel = defaultBackgroundColorPanel,
                    defaultBackgroundColorPanelGroup = defaultBackgroundColorPanelGroup,
                    defaultDateColorPanel = defaultDateColorPanel,
                    defaultLabelColorPanel = defaultLabelColorPanel,
                    dimPastEventsCheckbox = dimPastEventsCheckbox,
                    drawNonalldayEventAsRectCheckbox = drawNonalldayEventAsRectCheckbox,
                    drawRoundRectCheckbox = drawRoundRectCheckbox,
                    eventColorHighlightSpinner = eventColorHighlightSpinner,
                    fadeSideMonthsCheckbox = fadeSideMonthsCheckbox,
                    headerColorPanel = headerColorPanel,
                    headerColorPanelGroup = headerColorPanelGroup,
                    headerRadiusContainer = headerRadiusContainer,
                    headerRadiusValue = headerRadiusValue,
                    headerSeekBar = headerSeekBar,
                    headerSpinner = headerSpinner,
                    headerSpinnerGroup = headerSpinnerGroup,
                    headerTextColorPanel = headerTextColorPanel,
                    highlightHolidaysCheckbox = highlightHolidaysCheckbox,
                    highlightMultiweekEventsCheckbox = highlightMultiweekEventsCheckbox,
                    highlightSaturdaysCheckbox = highlightSaturdaysCheckbox,
                    highlightSundaysCheckbox = highlightSundaysCheckbox,
                    highlightTodayDayOfWeekCheckbox = highlightTodayDayOfWeekCheckbox,
                    holidayColorPanel = holidayColorPanel,
                    lineColorPanel = lineColorPanel,
                    nonAlldayColorPanel = nonAlldayColorPanel,
                    primaryMonthColorGroup = primaryMonthColorGroup,
                    primaryMonthColorPanel = primaryMonthColorPanel,
                    saturdayColorPanel = saturdayColorPanel,
                    secondaryMonthColorGroup = secondaryMonthColorGroup,
                    secondaryMonthColorPanel = secondaryMonthColorPanel,
                    showVerticalLineCheckbox = showVerticalLineCheckbox,
                    sundayColorPanel = sundayColorPanel,
                    themeSpinner = themeSpinner,
                    themeTab = themeTab,
                    titleSeekBar = titleSeekBar,
                    titleSizeValue = titleSizeValue,
                    todayColorPanel = todayColorPanel,
                    todayHighlightColorGroup = todayHighlightColorGroup,
                    todayHighlightSpinner = todayHighlightSpinner,
                    useArrowEdgeCheckbox = useArrowEdgeCheckbox,
                    useCustomBackgroundCheckbox = useCustomBackgroundCheckbox,
                    useCustomBackgroundContainer = useCustomBackgroundContainer,
                    useDoubleHeaderCheckbox = useDoubleHeaderCheckbox,
                    useSystemFontScalingCheckbox = useSystemFontScalingCheckbox,
                    weekNumberBgColorGroup = weekNumberBgColorGroup,
                    weekNumberBgColorPanel = weekNumberBgColorPanel,
                    weekNumberTextColorPanel = weekNumberTextColorPanel,
                    weekdayColorPanel = weekdayColorPanel,
                    wordwrapSpinner = wordwrapSpinner
                )
            } ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.theme)}")

            // Upgrade
            val upgradeButton = rootView.findViewById<AppCompatButton>(R.id.upgrade)
                ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.upgrade)}")
            // Both the upgrade button and its divider are required, and a layout without either
            // one fails at startup.
            val upgradeButtonDivider = rootView.findViewById<MaterialDivider>(R.id.upgrade_button_divider)
                ?: throw NullPointerException("Missing required view with ID: ${rootView.resources.getResourceName(R.id.upgrade_button_divider)}")

            // Create ActivityBinding instance
            ActivityBinding(
                rootView = rootView as LinearLayout,
                advanced = advancedBinding,
                appBar = appBarBinding,
                bottomContainer = bottomContainerLayout,
                contents = contentsFrameLayout,
                general = generalBinding,
                preview = previewBinding,
                tabs = tabsLayout,
                theme = themeBinding,
                upgrade = upgradeButton,
                upgradeButtonDivider = upgradeButtonDivider
            )
        }

        // binding was assigned just above. The root passed to ActivityBinding is cast to
        // LinearLayout, so the layout's top element must be a LinearLayout or that cast throws
        // before this line.
        setContentView(binding!!.root)

        // This block only runs on recreation, when the fragment manager restores dialogs that were
        // open. They are closed here so they don't reappear over the rebuilt screen. Both color
        // picker tags are checked because either one may have been restored.
        if (savedInstanceState != null) {
            (supportFragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?)?.let { fragment ->
                fragment.dismiss()
                // commit() is asynchronous, so the fragment stays in the manager until the
                // transaction executes. The dismiss() call above closes the dialog itself straight
                // away.
                supportFragmentManager.beginTransaction().apply {
                    remove(fragment)
                    commit()
                }
            }
            (supportFragmentManager.findFragmentByTag("ColorPickerDialog") as DialogFragment?)?.let { fragment ->
                fragment.dismiss()
                supportFragmentManager.beginTransaction().apply {
                    remove(fragment)
                    commit()
                }
            }

            // Remove any dialog fragments that may have been restored
            supportFragmentManager.removeFragmentByTag("VisibleCalendarsFragment")
            // Each tag names a dialog fragment that is dropped on recreation rather than shown
            // again.
            supportFragmentManager.removeFragmentByTag("eventSortOrderFragment")
            supportFragmentManager.removeFragmentByTag("calendarPriorityFragment")
        }

        // The back callback is registered only on API 33 (TIRAMISU) and later. Below that,
        // onBackPressedCallback stays null and back handling relies on the onBackPressed()
        // override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackPressedCallback = OnBackPressedHandler(this, isConfigureIntent(), 2)
            // The cast throws ClassCastException unless OnBackPressedHandler is an
            // OnBackPressedCallback.
            onBackPressedDispatcher.addCallback(onBackPressedCallback as OnBackPressedCallback)
        }

        // Mark as initialized after initial view setup
        isInitialized = true

        // The mode value is chosen by whether the device runs API 29 (Q) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppModeSettings.setDefaultMode(-1)
        } else {
            AppModeSettings.setDefaultMode(3)
        }

        // Show the permission notice until it has been confirmed
        if (!getWidgetPrefs().getBoolean("preferences_permissions_notice_confirmed", false)) {
            PermissionNoticeFragment().show(
                supportFragmentManager,
                "permissionNoticeFrag"
            )
        }

        // This hook runs before timezone, iconColor, the toolbar, appWidgetId and componentName
        // are set up. An override sees appWidgetId still at 0 and must not read timezone or
        // componentName, which are both still uninitialized lateinit properties at this point.
        onSetupComplete()

        // timezone is a lateinit assigned only here, after onSetupComplete() and the permission
        // notice. Any code reached before this line that reads timezone, including an
        // onSetupComplete() override, throws UninitializedPropertyAccessException. The null
        // argument is passed straight to resolve(), so what comes back depends on how
        // TimeZoneSource treats it.
        timezone = timeZoneSource.resolve(null)

        // This is set before any exit path, so finishing early reports a cancelled configuration
        // to the widget host. That includes the finish() for an invalid id below. Under the app
        // widget configuration convention, a cancelled result means the widget was not configured;
        // reporting success needs a later RESULT_OK.
        setResult(RESULT_CANCELED)

        // Get theme-aware icon color
        iconColor = PaletteUtils.resolveThemeColor(this, android.R.attr.textColorPrimary)

        // Apply icon color filter to the close icon
        binding!!.appBar.toolbarBinding.toolbar.setNavigationIcon(R.drawable.outline_close_24)
        // The filter goes on after setNavigationIcon(), because that call is what creates the
        // drawable. SRC_ATOP keeps the icon's shape and alpha and paints its opaque pixels in
        // iconColor.
        binding!!.appBar.toolbarBinding.toolbar.navigationIcon?.setColorFilter(
            iconColor,
            PorterDuff.Mode.SRC_ATOP
        )
        // The toolbar is installed after its icon is set. The title is blanked afterwards because
        // setSupportActionBar() makes the toolbar display the action bar title.
        setSupportActionBar(binding!!.appBar.toolbarBinding.toolbar)

        // Apply the app bar color
        PaletteUtils.applyAppBarColor(
            this,
            binding!!.appBar.appBarLayout,
            SurfaceRole.SURFACE_2.resolve(this)
        )

        // Clear the action bar title
        supportActionBar?.title = ""
        // This is resolved through resource qualifiers, so it reflects the configuration at
        // creation time.
        isTablet = resources.getBoolean(CoreR.bool.tablet_config)

        intent?.let {
            // A missing extra yields INVALID_APPWIDGET_ID, which is only acted on after the
            // preference write below.
            appWidgetId = it.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // Get widget info
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val info = appWidgetManager.getAppWidgetInfo(appWidgetId)
            // Only the provider's class name is kept, without its package.
            componentName = info.provider.className
        }

        // The key is built with the device's default locale, which is why the class suppresses the
        // DefaultLocale lint. For appWidgetId 42 the key is "appwidget42_settings_initalized". The
        // spelling is part of the stored key, so changing it would orphan values already saved
        // under it.
        val settingsInitializedPref = String.format("appwidget%d_settings_initalized", appWidgetId)
        // The widget is marked as initialized as soon as this screen opens, before anything is
        // saved and before the invalid-id check below.
        getWidgetPrefs().edit {
            putBoolean(settingsInitializedPref, true)
        }

        // finish() only schedules the activity to close. onCreate keeps going, so
        // requestPermissionsIfNeeded(), setupViews() and the edge-to-edge pass below still run for
        // an invalid id. AppWidgetManager.INVALID_APPWIDGET_ID is 0, the same value appWidgetId
        // holds before the intent is read.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
        }

        // Permissions are requested before the views are set up. Edge-to-edge handling comes last,
        // once setupViews() has configured the app bar and the bottom container it adjusts.
        requestPermissionsIfNeeded()
        setupViews()
        PaletteUtils.applyEdgeToEdge(
            this,
            binding!!.appBar.appBarLayout,
            binding!!.bottomContainer
        )
    }
}
