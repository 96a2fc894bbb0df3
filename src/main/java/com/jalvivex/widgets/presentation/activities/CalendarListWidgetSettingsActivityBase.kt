/*
 * Runs the settings screen for one list-style calendar widget. It builds the views, loads the
 * widget's saved theme into a CalendarViewModel, reflects the controls in a live preview and
 * writes the result back to SharedPreferences. onCreate reads the widget id from the launch intent
 * and keeps the stored theme as original. It gives a copy of that theme to the view model, fills
 * the controls from currentTheme and only then attaches listeners. currentTheme reads the view
 * model's state on every access, so updatePreview, setupHeaderOptions and the visibility helpers
 * always work on the latest edit. saveSettings writes each theme field under a per-widget key and
 * broadcasts an update, and subclasses supply the update intent and the type and settings hooks.
 */
package com.jalvivex.widgets.presentation.activities

import app.data.TimeZoneSource
import util.DisplayUtils
import util.DeviceCheck

import app.widget.settings2.ActivityProviderLambda
import app.widget.settings2.CalendarListSettingsSupplier
import app.widget.settings2.SettingsActivityCallbacks
import app.widget.settings2.AgendaAdapter
import app.widget.settings2.AgendaWidgetState
import app.widget.settings2.ActivitySpinnerAdapter
import app.widget.settings2.BitmapLoadJob
import app.widget.settings2.BitmapLoadContinuation
import app.widget.settings2.CalendarSeekBarListener
import app.widget.settings2.OnBackPressedHandler
import app.widget.settings2.SettingsClickListener2
import app.widget.settings2.CalendarListCheckListener
import app.widget.settings2.WidgetClickListener2
import app.widget.settings2.CalendarSpinnerListener
import app.widget.settings2.GlobalLayoutDispatcher
import app.widget.settings2.SettingsFlowCollectJob
import app.widget.settings2.CalendarListCallback

import app.ui.ColorPickerSettingsViews
import databinding.ListWidgetPreviewBinding

import app.layout.WidgetConfig

import afzkl.development.colorpickerview.view.ColorPanelView

import android.Manifest
import android.animation.ObjectAnimator
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.viewbinding.ViewBindings

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.materialswitch.MaterialSwitch
import app.calendar.ListThemeVO
import com.jalvivex.core.shared.R.bool
import com.jalvivex.widgets.presentation.R

import java.util.Calendar
import java.util.TimeZone

import kotlinx.coroutines.launch

import app.color.PaletteUtils

import app.calendar.CalendarUtils
import app.calendar.list.WidgetThemeLoader
import app.calendar.viewmodel.CalendarViewModel
import app.dialog.listeners.ButtonClickHandler
import app.dialog.listeners.DismissClickListener
import app.preferences.WidgetSettingsClickListener
import colorpicker.ColorPickerDialogFragment

abstract class CalendarListWidgetSettingsActivityBase : AppCompatActivity() {
    /**
     * Holds every view of the screen. onCreate assigns it and onDestroy sets it back to null, so
     * any binding!! access after destruction throws.
     */
    var binding: ColorPickerSettingsViews? = null
    /**
     * Holds -1 until onCreate reads AppWidgetManager.EXTRA_APPWIDGET_ID from the intent. Every
     * preference key in this class is built from this value.
     */
    var appWidgetId = -1
    /**
     * previewWidth and previewHeight stay 0 until something outside onCreate sets them.
     * loadBackgroundBitmap does nothing until both are positive.
     */
    var previewWidth = 0
    var previewHeight = 0
    /**
     * Resolved from android.R.attr.textColorPrimary in onCreate. It tints the toolbar close icon
     * and every menu icon.
     */
    var textColorPrimary = 0
    var darkTheme = false
    /**
     * Built at the end of onCreate, so it is null before then. updatePreview uses the safe call
     * when it updates themeId.
     */
    var widgetState: AgendaWidgetState? = null
    /**
     * May stay null. updatePreview only asks it to refresh when it exists, so a theme change
     * redraws the preview's event rows.
     */
    var eventsAdapter: AgendaAdapter? = null
    /**
     * Created once on first use, behind a lock. updatePreview reads its time zone id to decide
     * which day the preview header shows.
     */
    val settings: TimeZoneSource by
        lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            ActivityProviderLambda(this, 0) as () -> TimeZoneSource
        )
    /**
     * The store for every per-widget key read and written here. It is first used in onCreate to
     * mark the widget's settings as initialised.
     */
    val preferences: SharedPreferences by
        lazy(
            LazyThreadSafetyMode.SYNCHRONIZED,
            ActivityProviderLambda(this, 1) as () -> SharedPreferences
        )

    /**
     * ViewModelLazy takes the view model class, then the store producer, the factory producer and
     * the creation-extras producer. The view model is therefore bound to this activity's store and
     * outlives configuration changes.
     */
    val viewModel by ViewModelLazy(
        CalendarViewModel::class,
        ActivityProviderLambda(this, 3) as () -> androidx.lifecycle.ViewModelStore,
        ActivityProviderLambda(this, 2) as () -> androidx.lifecycle.ViewModelProvider.Factory,
        ActivityProviderLambda(this, 4) as () -> androidx.lifecycle.viewmodel.CreationExtras
    )
    /**
     * An opaque dark gray. It serves as the fallback text color on the light themes 3, 4 and 5 and
     * tints the preview's settings icon on themes outside 0, 1, 2 and 6.
     */
    val grayColor = 0xFF333333.toInt()
    /**
     * The spinner labels load lazily. The theme spinner's positions are stored directly as
     * ListThemeVO.theme, so the order of this array must match the theme numbers used in
     * updatePreview.
     */
    val themeOptions: Array<String> by
        lazy(CalendarListSettingsSupplier(this, 0) as () -> Array<String>)
    val headerOptions: Array<String> by
        lazy(CalendarListSettingsSupplier(this, 1) as () -> Array<String>)
    var isTablet = false
    /**
     * The theme as it was stored when the screen opened. hasUnsavedChanges compares currentTheme
     * against it, and reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var original: ListThemeVO
    /**
     * Created and registered with the back dispatcher only on API 33 and above.
     */
    var backPressedHandler: OnBackPressedHandler? = null
    /**
     * Asked for together whenever calendar access is missing. onRequestPermissionsResult checks
     * only the first result, READ_CALENDAR.
     */
    val calendarPermissions =
        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    /**
     * Requested only below API 33, before the blurred themes read an image for the preview
     * background.
     */
    val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    val typeOptions: Array<String> by
        lazy(CalendarListSettingsSupplier(this, 2) as () -> Array<String>)
    val colorHighlightOptions: Array<String> by
        lazy(CalendarListSettingsSupplier(this, 3) as () -> Array<String>)

    /**
     * Registered when the activity is constructed, because ActivityResult launchers must be
     * registered before the activity reaches STARTED. The picked content goes to
     * SettingsActivityCallbacks.
     */
    val imagePickerLauncher =
        registerForActivityResult(
            ActivityResultContracts.GetContent(),
            SettingsActivityCallbacks(this)
        )

    /**
     * Filled lazily by showColorPicker with R.string.default_label, then reused for every later
     * dialog.
     */
    var defaultLabel: String? = null
    /**
     * The decoded preview background. When it is null, the blurred themes draw no image and start
     * loadBackgroundBitmap instead.
     */
    var backgroundBitmap: Bitmap? = null
    /**
     * Bound to the main looper, so anything it posts, such as pendingRunnable, runs on the UI
     * thread.
     */
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    // The blurred background follows the blur seek bar once it rests (CalendarSeekBarListener).
    val pendingRunnable = Runnable { loadBackgroundBitmap(true) }

    /**
     * Asks the view model for events of the calendars in currentTheme over a window sized from the
     * type spinner. CalendarListCallback receives the list together with the day count.
     */
    fun loadEvents() {
        val now = System.currentTimeMillis()

        // Each spinner step adds one week. Position 0 gives 7 days and position 2 gives 21. With
        // no selection, which is -1, the result is 0.
        val days = (binding!!.typeSpinner.selectedItemPosition + 1) * 7

        val viewModel = viewModel
        val calendarsToDisplay = currentTheme.calendarsToDisplay
        val callback =
            CalendarListCallback(
                this,
                days,
            ) as (List<*>) -> Unit

        // The window starts one day back and ends one day past the range. With position 1 (14
        // days) it runs from now minus 1 day to now plus 15 days.
        val startTime = now - DateUtils.DAY_IN_MILLIS
        val endTime = days * DateUtils.DAY_IN_MILLIS + now + DateUtils.DAY_IN_MILLIS

        viewModel.loadEvents(calendarsToDisplay, false, startTime, endTime, callback)
    }

    /**
     * A configure launch always counts as unsaved, so leaving a widget that is being placed always
     * prompts. Otherwise the result depends on whether currentTheme equals the stored snapshot.
     */
    fun hasUnsavedChanges(): Boolean {
        if (isWidgetConfigure()) {
            return true
        }

        // The view model started from original.copy(), so edits land on a separate instance that
        // is compared against the snapshot here.
        return currentTheme != original
    }

    /**
     * The title differs between placing a new widget and editing an existing one. "Keep editing"
     * has no listener and only closes the dialog, while "Discard" goes to ButtonClickHandler.
     */
    fun showDiscardDialog() {
        val titleId =
            if (isWidgetConfigure()) R.string.discard_widget_title
            else R.string.discard_widget_changes_title
        MaterialAlertDialogBuilder(this)
            .apply {
                setTitle(titleId)
                setPositiveButton(
                    R.string.keep_editing,
                    null,
                )
                setNegativeButton(
                    R.string.discard,
                    ButtonClickHandler(this@CalendarListWidgetSettingsActivityBase, 3),
                )
                show()
            }
    }

    /**
     * Subclasses may override this. The base version routes to hideProgress.
     */
    open fun setProgressVisible(visible: Boolean) {
        hideProgress(visible)
    }

    /**
     * Sets the upgrade button and its divider to GONE when the binding still exists. It is a no-op
     * after onDestroy has cleared the binding.
     */
    fun hideProgress(visible: Boolean) {
        binding?.let { binding ->
            binding.upgrade.visibility = View.GONE
            binding.upgradeButtonDivider.visibility = View.GONE
        }
    }

    abstract fun onTypeSelected(type: Int)

    abstract fun createUpdateIntent(): Intent

    abstract fun isSettingsEnabled(): Boolean

    abstract fun onSettingsReady()

    /**
     * A launch counts as the widget configuration flow when the intent action is
     * ACTION_APPWIDGET_CONFIGURE. TextUtils.equals returns false for a null intent or action.
     */
    fun isWidgetConfigure(): Boolean {
        val intent = intent
        return TextUtils.equals(intent?.action, AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Sets up views, window chrome and the widget id. It then loads the stored theme, fills
        // every control from it, attaches listeners and finally requests events. The order
        // matters, because listeners are added only after the controls hold their initial values.
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            // Drop dialogs restored from a previous instance
            (supportFragmentManager.findFragmentByTag("VisibleCalendarsFragment") as DialogFragment?)
                ?.let {
                    // The fragment is dismissed and then removed in its own transaction, so the
                    // fragment manager no longer keeps it. commit runs asynchronously.
                    it.dismiss()
                    supportFragmentManager
                        .beginTransaction()
                        .remove(it)
                        .commit()
                }
            (supportFragmentManager.findFragmentByTag(
                "ColorPickerDialogFragment"
            ) as DialogFragment?)
                ?.let {
                    it.dismiss()
                    supportFragmentManager
                        .beginTransaction()
                        .remove(it)
                        .commit()
                }
        }

        // Every view is found by id, and a missing id throws at once through findRequiredView,
        // before any of the views are used.
        val view = layoutInflater.inflate(R.layout.list_widget_settings_activity_layout, null, false)
        val alphaSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.alphaSeekBar)
        val alphaValue = findRequiredView<TextView>(view, R.id.alphaValue)
        val appbar = WidgetConfig.bind(findRequiredView<View>(view, R.id.appbar))
        val blurContainer = findRequiredView<LinearLayout>(view, R.id.blurContainer)
        val blurSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.blurSeekBar)
        val blurValue = findRequiredView<TextView>(view, R.id.blurValue)
        val bottomContainer = findRequiredView<LinearLayout>(view, R.id.bottom_container)
        val calendarsToDisplayButton = findRequiredView<MaterialButton>(view, R.id.calendars_to_display_button)
        val customBackgroundImagePickerButton =
            findRequiredView<MaterialButton>(view, R.id.custom_background_image_picker_button)
        val dateColorPanel = findRequiredView<ColorPanelView>(view, R.id.date_color_panel)
        val dateSizeSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.dateSizeSeekBar)
        val dateSizeValue = findRequiredView<TextView>(view, R.id.dateSizeValue)
        val dayOfWeekColorPanel = findRequiredView<ColorPanelView>(view, R.id.day_of_week_color_panel)
        findRequiredView<LinearLayout>(view, R.id.eventColorHighlightGroup)
        val eventColorHighlightSpinner = findRequiredView<AppCompatSpinner>(view, R.id.event_color_highlight_spinner)
        val eventLocationColorPanel = findRequiredView<ColorPanelView>(view, R.id.event_location_color_panel)
        val eventTimeColorPanel = findRequiredView<ColorPanelView>(view, R.id.event_time_color_panel)
        val eventTitleColorPanel = findRequiredView<ColorPanelView>(view, R.id.event_title_color_panel)
        val headerColorPanel = findRequiredView<ColorPanelView>(view, R.id.header_color_panel)
        val headerColorPanelGroup = findRequiredView<LinearLayout>(view, R.id.header_color_panel_group)
        val headerSpinner = findRequiredView<AppCompatSpinner>(view, R.id.header_spinner)
        val headerSpinnerGroup = findRequiredView<LinearLayout>(view, R.id.header_spinner_group)
        val leftRightPaddingContainer = findRequiredView<LinearLayout>(view, R.id.leftRightPaddingContainer)
        val leftRightPaddingSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.leftRightPaddingSeekBar)
        val leftRightPaddingValue = findRequiredView<TextView>(view, R.id.leftRightPaddingValue)
        val locationSizeSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.locationSizeSeekBar)
        val locationSizeValue = findRequiredView<TextView>(view, R.id.locationSizeValue)
        val previewView = findRequiredView<View>(view, R.id.preview)
        // These lookups search inside the preview subtree, not the whole layout, because the
        // preview has its own ids such as bg and body.
        val bg = findRequiredView<ImageView>(previewView, R.id.bg)
        val body = findRequiredView<ImageView>(previewView, R.id.body)
        val date = findRequiredView<TextView>(previewView, R.id.date)
        val dayOfWeek = findRequiredView<TextView>(previewView, R.id.day_of_week)
        val eventsList = findRequiredView<ListView>(previewView, R.id.events_list)
        // Header, typeGroup and use_new_design_group are looked up only to check that they exist.
        // They are not kept in the binding.
        findRequiredView<LinearLayout>(previewView, R.id.header)
        val headerBg = findRequiredView<ImageView>(previewView, R.id.headerBg)
        val previewRoot = previewView as RelativeLayout
        val settingsButton = findRequiredView<ImageButton>(previewView, R.id.settings)
        val preview =
            ListWidgetPreviewBinding(bg, body, date, dayOfWeek, eventsList, headerBg, previewRoot, settingsButton)
        val showEmptyDaysCheckbox = findRequiredView<MaterialSwitch>(view, R.id.show_empty_days_checkbox)
        val themeSpinner = findRequiredView<AppCompatSpinner>(view, R.id.theme_spinner)
        val timeSizeSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.timeSizeSeekBar)
        val timeSizeValue = findRequiredView<TextView>(view, R.id.timeSizeValue)
        val titleSizeSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.titleSizeSeekBar)
        val titleSizeValue = findRequiredView<TextView>(view, R.id.titleSizeValue)
        val todayDateSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.todayDateSeekBar)
        val todayDateSizeValue = findRequiredView<TextView>(view, R.id.todayDateSizeValue)
        val todayDayOfWeekSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.todayDayOfWeekSeekBar)
        val todayDayOfWeekSizeValue = findRequiredView<TextView>(view, R.id.todayDayOfWeekSizeValue)
        val topBottomPaddingContainer = findRequiredView<LinearLayout>(view, R.id.topBottomPaddingContainer)
        val topBottomPaddingSeekBar = findRequiredView<AppCompatSeekBar>(view, R.id.topBottomPaddingSeekBar)
        val topBottomPaddingValue = findRequiredView<TextView>(view, R.id.topBottomPaddingValue)
        findRequiredView<LinearLayout>(view, R.id.typeGroup)
        val typeSpinner = findRequiredView<AppCompatSpinner>(view, R.id.type_spinner)
        val upgrade = findRequiredView<AppCompatButton>(view, R.id.upgrade)
        val upgradeButtonDivider = findRequiredView<MaterialDivider>(view, R.id.upgrade_button_divider)
        val useCustomBackgroundCheckbox = findRequiredView<MaterialSwitch>(view, R.id.use_custom_background_checkbox)
        val useCustomBackgroundContainer =
            findRequiredView<LinearLayout>(view, R.id.use_custom_background_container)
        val useNewDesignCheckbox = findRequiredView<MaterialSwitch>(view, R.id.use_new_design_checkbox)
        findRequiredView<LinearLayout>(view, R.id.use_new_design_group)

        binding =
            ColorPickerSettingsViews(
                view as LinearLayout, alphaSeekBar, alphaValue, appbar, blurContainer,
                blurSeekBar, blurValue, bottomContainer, calendarsToDisplayButton, customBackgroundImagePickerButton,
                dateColorPanel, dateSizeSeekBar, dateSizeValue, dayOfWeekColorPanel, eventColorHighlightSpinner,
                eventLocationColorPanel, eventTimeColorPanel, eventTitleColorPanel, headerColorPanel, headerColorPanelGroup,
                headerSpinner, headerSpinnerGroup, leftRightPaddingContainer, leftRightPaddingSeekBar,
                leftRightPaddingValue, locationSizeSeekBar, locationSizeValue, preview, showEmptyDaysCheckbox, themeSpinner,
                timeSizeSeekBar, timeSizeValue, titleSizeSeekBar, titleSizeValue, todayDateSeekBar,
                todayDateSizeValue, todayDayOfWeekSeekBar, todayDayOfWeekSizeValue, topBottomPaddingContainer, topBottomPaddingSeekBar,
                topBottomPaddingValue, typeSpinner, upgrade, upgradeButtonDivider, useCustomBackgroundCheckbox,
                useCustomBackgroundContainer, useNewDesignCheckbox
            )

        // The root must be set as content before the toolbar and window calls below, which act on
        // these views.
        setContentView(binding!!.rootView)

        // On API 33 and above, back handling goes through the dispatcher callback, which is given
        // whether this is a configure launch. onBackPressed below also prompts on older paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val isWidgetConfig = isWidgetConfigure()
            backPressedHandler =
                OnBackPressedHandler(
                    this,
                    isWidgetConfig,
                    0
                )

            onBackPressedDispatcher.addCallback(backPressedHandler!!)
        }

        darkTheme = resources.getBoolean(bool.dark)
        // The status bar takes the SURFACE_2 elevation color so that it matches the app bar
        // coloured below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val window1 = window
            val surfaceColor = SurfaceColors.SURFACE_2.getColor(this)
            window1.statusBarColor = surfaceColor
        }
        // Night mode follows the system on API 29 and above. Older releases use the battery-saver
        // based mode instead.
        if (Build.VERSION.SDK_INT >= 29) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
        // A configure activity that ends with RESULT_CANCELED tells the widget host not to place
        // the widget, so this stays the result unless the screen later sets another one.
        setResult(RESULT_CANCELED)
        textColorPrimary =
            PaletteUtils.resolveThemeColor(
                this,
                android.R.attr.textColorPrimary
            )
        binding!!.appbar.toolbar.setNavigationIcon(R.drawable.outline_close_24)
        binding!!.appbar.toolbar.navigationIcon!!.setColorFilter(textColorPrimary, PorterDuff.Mode.SRC_ATOP)
        val surfaceColor = SurfaceColors.SURFACE_2.getColor(this)
        PaletteUtils.applyAppBarColor(
            this,
            binding!!.appbar.appBar,
            surfaceColor
        )
        setSupportActionBar(binding!!.appbar.toolbar)
        title = ""
        // A tablet configuration gets larger size ranges in the seek bars further down.
        isTablet = resources.getBoolean(bool.tablet_config)

        appWidgetId =
            intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID,
            )

        val prefs = preferences
        val c = prefs.edit()
        c.putBoolean(String.format("appwidget%d_settings_initalized", appWidgetId), true)
        c.apply()

        // Without a widget id there is nothing to configure, so the screen closes before touching
        // the view model.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // The result arrives in onRequestPermissionsResult, which reloads events once
        // READ_CALENDAR is granted.
        if (!DeviceCheck.hasCalendarPermission()) {
            ActivityCompat.requestPermissions(
                this,
                calendarPermissions,
                PERMISSIONS_REQUEST_FETCH_CALENDARS
            )
        }

        // Registered on the preview root, so GlobalLayoutDispatcher runs after layout passes of
        // the preview.
        binding!!.preview.rootView.viewTreeObserver.addOnGlobalLayoutListener(
            GlobalLayoutDispatcher(this, 0)
        )

        // All preview header parts are made visible up front. updatePreview later fills the date
        // text and shows or hides bg by theme.
        binding!!.preview.headerBg.visibility = View.VISIBLE
        binding!!.preview.body.visibility = View.VISIBLE
        binding!!.preview.date.visibility = View.VISIBLE
        binding!!.preview.dayOfWeek.visibility = View.VISIBLE
        binding!!.preview.settings.visibility = View.VISIBLE
        binding!!.preview.date.text = ""

        hideProgress(isSettingsEnabled())

        if (intent != null && intent.extras != null) {
            val extras = intent.extras!!
            appWidgetId =
                extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    0,
                )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            intent.getBooleanExtra("launchedFromWidget", false)
        }

        // Reads the saved theme for this widget id. The original is kept untouched and the view
        // model works on a copy, so edits never change the comparison baseline.
        original =
            WidgetThemeLoader.loadHeaderTheme(
                this,
                preferences,
                appWidgetId,
            )

        viewModel.setTheme(original.copy())

        // Starts a collector of the settings flow that is tied to the activity lifecycle, so it
        // stops when the activity is destroyed.
        lifecycleScope.launch {
            SettingsFlowCollectJob(this@CalendarListWidgetSettingsActivityBase).run()
        }

        // Each spinner uses the platform's simple item layouts. The theme, type and highlight
        // spinner positions map one to one onto stored theme fields.
        val adapterThemes =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, themeOptions)
        adapterThemes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.themeSpinner.adapter = adapterThemes

        val adapterTypeSpinner =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, typeOptions)
        adapterTypeSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.typeSpinner.adapter = adapterTypeSpinner

        val adapterColorHighlight =
            ArrayAdapter(this, android.R.layout.simple_spinner_item, colorHighlightOptions)
        adapterColorHighlight.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.eventColorHighlightSpinner.adapter = adapterColorHighlight

        // Ranges are set before any progress value, because SeekBar clamps progress to its current
        // max. Sizes run 0..20, or 0..30 on tablets; today sizes run 0..24, or 0..36; paddings run
        // 0..8 and blur runs 0..50.
        val max = if (isTablet) 30 else 20

        val maxToday = if (isTablet) 36 else 24

        binding!!.todayDayOfWeekSeekBar.max = maxToday
        binding!!.todayDateSeekBar.max = maxToday
        binding!!.dateSizeSeekBar.max = max
        binding!!.titleSizeSeekBar.max = max
        binding!!.timeSizeSeekBar.max = max
        binding!!.locationSizeSeekBar.max = max
        binding!!.leftRightPaddingSeekBar.max = 8

        binding!!.topBottomPaddingSeekBar.max = 8

        binding!!.blurSeekBar.max = 50

        setupPreviewFromTheme(currentTheme)
        // The switch shows the opposite of ancien, so a checked switch means ancien is false.
        binding!!.useNewDesignCheckbox.isChecked = !currentTheme.ancien
        binding!!.showEmptyDaysCheckbox.isChecked = currentTheme.showEmptyDays

        // Today's sizes are stored in sp and converted to pixels with the current display metrics.
        // On a display with a scaled density of 2, a size of 18 becomes 36 px.
        var fontSize =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                currentTheme.todayDayOfWeekSize.toFloat(),
                resources.displayMetrics
            )

        binding!!.preview.dayOfWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)

        fontSize =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                currentTheme.todayDateSize.toFloat(),
                resources.displayMetrics
            )

        binding!!.preview.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)

        binding!!.themeSpinner.setSelection(currentTheme.theme)

        binding!!.headerSpinner.setSelection(currentTheme.headerResourceIndex)
        // The tag keeps the stored header index next to the spinner, separate from whatever
        // position the spinner later reports.
        binding!!.headerSpinner.tag = currentTheme.headerResourceIndex

        binding!!.headerColorPanel.setColor(currentTheme.headerColor)

        binding!!.typeSpinner.setSelection(currentTheme.type)

        binding!!.eventColorHighlightSpinner.setSelection(currentTheme.eventColorHighlightOption)
        // The stored alpha runs 0..255 and the bar shows a percent rounded up. A stored 128 gives
        // 12800 / 255 = 50.2, which becomes 51%, and 255 gives 100%.
        val alphaPercent = Math.ceil(currentTheme.alpha * 100.0 / 255.0).toInt()
        binding!!.alphaSeekBar.progress = alphaPercent
        binding!!.alphaValue.text = "$alphaPercent%"

        // The seek bar and switch values set here arrive before any listener is attached further
        // down, so they do not reach the CalendarSeekBarListener or CalendarListCheckListener
        // handlers.
        binding!!.blurValue.text = "${currentTheme.blur}"
        binding!!.blurSeekBar.progress = currentTheme.blur

        binding!!.todayDayOfWeekSizeValue.text = "${currentTheme.todayDayOfWeekSize}"
        binding!!.todayDayOfWeekSeekBar.progress = currentTheme.todayDayOfWeekSize

        binding!!.todayDateSizeValue.text = "${currentTheme.todayDateSize}"
        binding!!.todayDateSeekBar.progress = currentTheme.todayDateSize

        binding!!.dateSizeValue.text = "${currentTheme.dateSize}"
        binding!!.dateSizeSeekBar.progress = currentTheme.dateSize

        binding!!.titleSizeValue.text = "${currentTheme.titleSize}"
        binding!!.titleSizeSeekBar.progress = currentTheme.titleSize

        binding!!.timeSizeValue.text = "${currentTheme.timeSize}"
        binding!!.timeSizeSeekBar.progress = currentTheme.timeSize

        binding!!.locationSizeValue.text = "${currentTheme.locationSize}"
        binding!!.locationSizeSeekBar.progress = currentTheme.locationSize

        binding!!.leftRightPaddingValue.text = "${currentTheme.leftRightPadding}"
        binding!!.leftRightPaddingSeekBar.progress = currentTheme.leftRightPadding

        binding!!.topBottomPaddingValue.text = "${currentTheme.topBottomPadding}"
        binding!!.topBottomPaddingSeekBar.progress = currentTheme.topBottomPadding

        updateSectionVisibility(currentTheme.theme)

        binding!!.dayOfWeekColorPanel.setColor(currentTheme.dayOfWeekColor)

        // Without a custom color, the day of week falls back to gray or white depending on the
        // theme, through resolveTextColor.
        binding!!.preview.dayOfWeek.setTextColor(resolveTextColor(currentTheme.theme, currentTheme.dayOfWeekColor))

        binding!!.dateColorPanel.setColor(currentTheme.dateColor)

        binding!!.preview.date.setTextColor(resolveTextColor(currentTheme.theme, currentTheme.dateColor))

        binding!!.eventTitleColorPanel.setColor(currentTheme.eventTitleColor)
        binding!!.eventTimeColorPanel.setColor(currentTheme.eventTimeColor)
        binding!!.eventLocationColorPanel.setColor(currentTheme.eventLocationColor)

        binding!!.useCustomBackgroundCheckbox.isChecked = currentTheme.useCustomBackground

        // The preview receives 255 minus the stored alpha. A stored 0 draws the backgrounds fully
        // opaque at 255, and a stored 255 makes them fully transparent.
        updatePreview(currentTheme.theme, 255 - currentTheme.alpha)

        setupHeaderOptions(currentTheme.theme)

        // This label is re-read from the bar, so it shows the value after any clamping by the
        // bar's max.
        binding!!.alphaValue.text = "${binding!!.alphaSeekBar.progress}%"

        // The preview state starts on the stored theme and the dark-theme flag. updatePreview
        // keeps its themeId in step with later theme changes.
        widgetState =
            AgendaWidgetState(
                    this,
                    intent,
                    currentTheme,
                )
                .apply {
                    themeId = original.theme
                    compact = darkTheme
                }

        // Each control gets its own listener instance, and the integer argument tells instances of
        // the same listener class apart.
        binding!!.appbar.actionButton!!.setOnClickListener(SettingsClickListener2(this, 7))
        binding!!
            .useNewDesignCheckbox
            .setOnCheckedChangeListener(CalendarListCheckListener(this, 1))
        binding!!
            .showEmptyDaysCheckbox
            .setOnCheckedChangeListener(CalendarListCheckListener(this, 2))
        binding!!
            .themeSpinner
            .onItemSelectedListener = CalendarSpinnerListener(this, 0)
        binding!!
            .headerSpinner
            .onItemSelectedListener = CalendarSpinnerListener(this, 1)
        binding!!.calendarsToDisplayButton.setOnClickListener(SettingsClickListener2(this, 0))
        binding!!
            .typeSpinner
            .onItemSelectedListener = CalendarSpinnerListener(this, 2)
        binding!!
            .eventColorHighlightSpinner
            .onItemSelectedListener = CalendarSpinnerListener(this, 3)
        binding!!.alphaSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 9))
        binding!!.blurSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 0))
        binding!!.todayDayOfWeekSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 1))
        binding!!.todayDateSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 2))
        binding!!.dateSizeSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 3))
        binding!!.titleSizeSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 4))
        binding!!.timeSizeSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 5))
        binding!!.locationSizeSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 6))
        binding!!.leftRightPaddingSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 7))
        binding!!.topBottomPaddingSeekBar.setOnSeekBarChangeListener(CalendarSeekBarListener(this, 8))

        binding!!.dayOfWeekColorPanel.setOnClickListener(SettingsClickListener2(this, 1))
        binding!!.dateColorPanel.setOnClickListener(SettingsClickListener2(this, 2))
        binding!!.eventTitleColorPanel.setOnClickListener(SettingsClickListener2(this, 3))
        binding!!.eventTimeColorPanel.setOnClickListener(SettingsClickListener2(this, 4))
        binding!!.eventLocationColorPanel.setOnClickListener(SettingsClickListener2(this, 5))
        binding!!.headerColorPanel.setOnClickListener(SettingsClickListener2(this, 6))
        binding!!.upgrade.setOnClickListener(SettingsClickListener2(this, 8))
        binding!!.customBackgroundImagePickerButton.setOnClickListener(SettingsClickListener2(this, 9))
        binding!!
            .useCustomBackgroundCheckbox
            .setOnCheckedChangeListener(CalendarListCheckListener(this, 0))

        // Insets are applied to the app bar at the top and the bottom container, so content stays
        // clear of the system bars.
        PaletteUtils.applyEdgeToEdge(
            this,
            binding!!.appbar.appBar,
            binding!!.bottomContainer,
        )
        // The first event load runs last, after the view model holds the theme whose
        // calendarsToDisplay it reads.
        loadEvents()
    }

    /**
     * Looks a child up by id under parent and throws a NullPointerException naming the resource
     * when it is absent, so a layout missing a view fails in onCreate rather than later.
     */
    private fun <T : View> findRequiredView(parent: View, id: Int): T =
        ViewBindings.findChildViewById<T>(parent, id)
            ?: throw NullPointerException(
                "Missing required view with ID: ".plus(parent.resources.getResourceName(id))
            )

    /**
     * Int.MIN_VALUE marks "no custom color". A custom color wins. Otherwise themes 3, 4 and 5 get
     * grayColor and every other theme gets white, so MIN_VALUE on theme 4 gives 0xFF333333 and on
     * theme 2 gives white.
     */
    fun resolveTextColor(type: Int, background: Int): Int = when {
        background != Int.MIN_VALUE -> background
        type == 3 || type == 4 || type == 5 -> grayColor
        else -> Color.WHITE
    }

    /**
     * Chooses how the header is edited for a theme. Theme 0 uses a color panel, theme 1 uses a
     * spinner of header images, and the rest offer no header control. The blur sections are then
     * refreshed for the same theme.
     */
    fun setupHeaderOptions(type: Int) {
        when (type) {
            0 -> {
                binding!!.headerColorPanel.setColor(currentTheme.headerColor)
                binding!!.headerSpinnerGroup.visibility = View.GONE
                binding!!.headerColorPanelGroup.visibility = View.VISIBLE
            }
            1 -> {
                // The adapter is rebuilt each time theme 1 is chosen, so the spinner always shows
                // headerOptions.
                val adapterHeaderSpinner =
                    ActivitySpinnerAdapter(this, this, headerOptions)
                adapterHeaderSpinner.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item
                )
                binding!!.headerSpinner.adapter = adapterHeaderSpinner
                restoreHeaderSelection(type, true)
            }
            else -> {
                restoreHeaderSelection(type, false)
                binding!!.headerColorPanelGroup.visibility = View.GONE
            }
        }

        updateSectionVisibility(type)
    }

    /**
     * With updateSpinner set, the header index comes from preferences rather than from the current
     * theme. It defaults to 0, is pushed into the view model and selected in the spinner.
     * Otherwise the spinner group is simply hidden.
     */
    fun restoreHeaderSelection(type: Int, updateSpinner: Boolean) {
        if (updateSpinner && type != 0) {
            binding!!.headerColorPanelGroup.visibility = View.GONE
            binding!!.headerSpinnerGroup.visibility = View.VISIBLE
            val apply =
                preferences
                    .getInt(String.format("appwidget%d_header_resource_index", appWidgetId), 0)
            val position = apply
            viewModel.setTheme(currentTheme.copy(headerResourceIndex = apply))
            binding!!
                .headerSpinner.setSelection(position)
        } else {
            binding!!.headerSpinnerGroup.visibility = View.GONE
        }
    }

    fun updatePreview(type: Int, backgroundAlpha: Int) {
        // The preview shows today's date in the time zone from settings. TimeZone.getTimeZone
        // falls back to GMT for an id it does not recognise.
        val tz = TimeZone.getTimeZone(settings.getTimeZone())
        val c = Calendar.getInstance(tz)
        val day = CalendarUtils.getDayOfWeek(c)
        val dow = DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_MEDIUM)

        // The same start and end make formatDateRange print a single abbreviated date without the
        // year.
        val fl = DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
        val today = DateUtils.formatDateRange(this, c.timeInMillis, c.timeInMillis, fl)

        binding!!.preview.dayOfWeek.text = dow
        binding!!.preview.date.text = today

        // Themes 0, 1, 2 and 6 leave the settings icon untinted. All other themes tint it gray.
        if (type == 0 || type == 1 || type == 2 || type == 6) {
            binding!!.preview.settings.setColorFilter(null)
        } else binding!!.preview.settings.setColorFilter(grayColor)
        // Only the two blurred themes, 5 and 6, show the background image layer behind the widget
        // body.
        if (type == 5 || type == 6) {
            binding!!.preview.bg.visibility = View.VISIBLE
        } else binding!!.preview.bg.visibility = View.GONE

        // ImageView.setAlpha(int) takes 0..255, where 255 is opaque. All three background layers
        // share the same value.
        binding!!.preview.headerBg.setAlpha(backgroundAlpha)
        binding!!.preview.body.setAlpha(backgroundAlpha)
        binding!!.preview.bg.setAlpha(backgroundAlpha)

        widgetState?.themeId = type
        eventsAdapter?.notifyDataSetChanged()
        // Only theme 0 colours its header with a filter. It uses headerColor, or the app's primary
        // color when headerColor is Int.MIN_VALUE. Other themes clear the filter so their
        // drawables show unchanged.
        when (type) {
            0 -> {
                val headerColor =
                    currentTheme.headerColor.let {
                        if (it == Int.MIN_VALUE) {
                            PaletteUtils.getPrimaryColor(this)
                        } else it
                    }
                binding!!.preview.headerBg.setColorFilter(headerColor)
            }
            else -> binding!!.preview.headerBg.setColorFilter(null)
        }

        when (type) {
            0 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.widget_header_white_radius0)
                binding!!.preview.body.setImageResource(R.drawable.white)
            }
            // Theme 1 picks a header by spinner position: 1 is green, 2 is pink and anything else
            // is blue. The body image follows the chosen header, so header and body always match.
            1 -> {
                val colorIndex = binding!!.headerSpinner.selectedItemPosition
                val headerResource =
                    if (currentTheme.theme == 1) {
                        when (colorIndex) {
                            1 -> R.drawable.list_colorboard_green_header
                            2 -> R.drawable.list_colorboard_pink_header
                            else -> R.drawable.list_colorboard_blue_header
                        }
                    } else {
                        R.drawable.widget_header_default
                    }

                binding!!.preview.headerBg.setImageResource(headerResource)

                if (headerResource == R.drawable.list_colorboard_green_header) {
                    binding!!.preview.body.setImageResource(R.drawable.list_colorboard_green_body)
                } else if (headerResource == R.drawable.list_colorboard_pink_header) {
                    binding!!.preview.body.setImageResource(R.drawable.list_colorboard_pink_body)
                } else {
                    binding!!.preview.body.setImageResource(R.drawable.list_colorboard_blue_body)
                }
            }
            2 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_darkness_header)
                binding!!.preview.body.setImageResource(R.drawable.list_darkness_body)
            }
            3 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_brightness_header)
                binding!!.preview.body.setImageResource(R.drawable.white)
            }
            4 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_modern_header)
                binding!!.preview.body.setImageResource(R.drawable.white)
            }
            // With no decoded bitmap yet, the layer is cleared and a blur load starts. Below API
            // 33, storage permission is also requested when it is missing, and the grant path in
            // onRequestPermissionsResult retries the image.
            5 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_blur_light_header)
                binding!!.preview.body.setImageResource(R.drawable.list_blur_light_body)
                binding!!.preview.bg.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(true); null })
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !DeviceCheck.hasStoragePermission()) {
                    ActivityCompat.requestPermissions(
                        this,
                        storagePermissions,
                        PERMISSIONS_REQUEST_FETCH_MEDIA_IMAGES
                    )
                }
            }
            6 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_blur_darkness_header)
                binding!!.preview.body.setImageResource(R.drawable.list_blur_darkness_body)
                binding!!.preview.bg.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(true); null })
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !DeviceCheck.hasStoragePermission()) {
                    ActivityCompat.requestPermissions(
                        this,
                        storagePermissions,
                        PERMISSIONS_REQUEST_FETCH_MEDIA_IMAGES
                    )
                }
            }
        }
        // Text colors are applied last, using the type passed in, so a theme change also switches
        // the default fallbacks.
        binding!!.preview.dayOfWeek.setTextColor(resolveTextColor(type, currentTheme.dayOfWeekColor))
        binding!!.preview.date.setTextColor(resolveTextColor(type, currentTheme.dateColor))
    }

    /**
     * The old layout, marked by ancien, draws the list flush with no dividers. The new one
     * converts the stored dp paddings to pixels, so a left/right padding of 4 becomes 4 dp of side
     * padding and topBottomPadding becomes the divider height.
     */
    fun setupPreviewFromTheme(themeVO: ListThemeVO) {
        if (themeVO.ancien) {
            binding!!.preview.eventsList.setPadding(0, 0, 0, 0)
            binding!!.preview.eventsList.dividerHeight = 0
        } else {
            val sidePadding = DisplayUtils.dpToPx(this, themeVO.leftRightPadding)
            val dividerHeight = DisplayUtils.dpToPx(this, themeVO.topBottomPadding)
            binding!!.preview.eventsList.setPadding(sidePadding, 0, sidePadding, 0)
            binding!!.preview.eventsList.dividerHeight = dividerHeight
        }

        // The padding controls only apply to the new design
        val visibility = if (themeVO.ancien) View.GONE else View.VISIBLE
        binding!!.leftRightPaddingContainer.visibility = visibility
        binding!!.topBottomPaddingContainer.visibility = visibility
        binding!!.leftRightPaddingSeekBar.visibility = visibility
        binding!!.topBottomPaddingSeekBar.visibility = visibility
    }

    /**
     * Writes every field of currentTheme under keys that carry the widget id, so each widget keeps
     * its own settings. With id 42, the theme goes to "appwidget42_theme".
     */
    fun saveSettings() {
        val themeVO = currentTheme
        val prefs: SharedPreferences? = preferences
        val widgetId = appWidgetId
        val sharedPreferences = prefs ?: WidgetThemeLoader.getDefaultPreferences()
        val themeKey = String.format("appwidget%d_theme", widgetId)
        val headerResourceIndexKey = String.format("appwidget%d_header_resource_index", widgetId)
        val headerColorKey = String.format("appwidget%d_header_color", widgetId)
        val typeKey = String.format("appwidget%d_type", widgetId)
        val alphaKey = String.format("appwidget%d_alpha", widgetId)
        val blurKey = String.format("appwidget%d_blur", widgetId)
        val dayOfWeekColorKey = String.format("appwidget%d_day_of_week_color", widgetId)
        val dateColorKey = String.format("appwidget%d_date_color", widgetId)
        val eventTitleColorKey = String.format("appwidget%d_event_title_color", widgetId)
        val eventTimeColorKey = String.format("appwidget%d_event_time_color", widgetId)
        val eventLocationColorKey = String.format("appwidget%d_event_location_color", widgetId)
        val calendarsToDisplayKey = String.format("appwidget%d_calendars_to_display", widgetId)
        val dateSizeKey = String.format("appwidget%d_date_size", widgetId)
        val titleSizeKey = String.format("appwidget%d_title_size", widgetId)
        val timeSizeKey = String.format("appwidget%d_time_size", widgetId)
        val locationSizeKey = String.format("appwidget%d_location_size", widgetId)
        val todayDayOfWeekSizeKey = String.format("appwidget%d_today_day_of_week_size", widgetId)
        val todayDateSizeKey = String.format("appwidget%d_today_date_size", widgetId)
        val ancienLayoutKey = String.format("appwidget%d_ancien_layout", widgetId)
        val leftRightPaddingKey = String.format("appwidget%d_left_right_padding", widgetId)
        val topBottomPaddingKey = String.format("appwidget%d_top_bottom_padding", widgetId)
        val eventColorHighlightOptionKey = String.format("appwidget%d_event_color_highlight_option", widgetId)
        val showEmptyDaysKey = String.format("appwidget%d_show_empty_days", widgetId)
        val blurBackgroundKey = String.format("appwidget%d_blur_background", widgetId)
        val useCustomBackgroundKey = String.format("appwidget%d_use_custom_background", widgetId)
        val editor = sharedPreferences.edit()
        editor.putInt(themeKey, themeVO.theme)
        editor.putInt(headerResourceIndexKey, themeVO.headerResourceIndex)
        editor.putInt(headerColorKey, themeVO.headerColor)
        editor.putInt(typeKey, themeVO.type)
        editor.putInt(alphaKey, themeVO.alpha)
        editor.putInt(blurKey, themeVO.blur)
        editor.putInt(dayOfWeekColorKey, themeVO.dayOfWeekColor)
        editor.putInt(dateColorKey, themeVO.dateColor)
        editor.putInt(eventTitleColorKey, themeVO.eventTitleColor)
        editor.putInt(eventTimeColorKey, themeVO.eventTimeColor)
        editor.putInt(eventLocationColorKey, themeVO.eventLocationColor)
        editor.putString(calendarsToDisplayKey, themeVO.calendarsToDisplay)
        editor.putInt(dateSizeKey, themeVO.dateSize)
        editor.putInt(titleSizeKey, themeVO.titleSize)
        editor.putInt(timeSizeKey, themeVO.timeSize)
        editor.putInt(locationSizeKey, themeVO.locationSize)
        editor.putInt(todayDayOfWeekSizeKey, themeVO.todayDayOfWeekSize)
        editor.putInt(todayDateSizeKey, themeVO.todayDateSize)
        editor.putInt(leftRightPaddingKey, themeVO.leftRightPadding)
        editor.putInt(topBottomPaddingKey, themeVO.topBottomPadding)
        editor.putBoolean(ancienLayoutKey, themeVO.ancien)
        editor.putInt(eventColorHighlightOptionKey, themeVO.eventColorHighlightOption)
        editor.putBoolean(showEmptyDaysKey, themeVO.showEmptyDays)
        editor.putString(blurBackgroundKey, themeVO.blurBackgroundUri)
        editor.putBoolean(useCustomBackgroundKey, themeVO.useCustomBackground)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the provider reading the same preferences after the broadcast sees the new values.
        editor.apply()
        // The subclass supplies the target intent. The action and widget id are set here, so the
        // provider redraws only this widget.
        val updateIntent = createUpdateIntent()
        updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        sendBroadcast(updateIntent)
    }

    /**
     * Opens one color picker for a swatch. Any picker left under the same tag is removed first, so
     * two never stack. The swatch's current color is passed as the "color" argument, and positive,
     * negative and neutral actions go to the listeners wired below.
     */
    fun showColorPicker(swatch: ColorPanelView) {
        val fragmentManager = supportFragmentManager
        (supportFragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?)
            ?.let {
                it.dismiss()
                supportFragmentManager
                    .beginTransaction()
                    .remove(it)
                    .commit()
            }
        val selectedColor = swatch.color
        val arguments = Bundle()
        arguments.putInt("color", selectedColor)
        val dialog = ColorPickerDialogFragment()
        dialog.arguments = arguments
        dialog.titleResId = R.string.select_color_label
        // The positive listener receives the dialog and the swatch, so the chosen color can be
        // written back to the panel that opened the picker.
        dialog.positiveListener = WidgetSettingsClickListener(dialog, swatch, this, 1)
        dialog.negativeListener = DismissClickListener(2)
        if (defaultLabel == null) {
            defaultLabel = resources.getString(R.string.default_label)
        }
        dialog.neutralButtonText = defaultLabel!!
        // The neutral button, labelled with the cached default label, gets its own listener that
        // is given the same swatch.
        dialog.neutralListener = WidgetClickListener2(swatch, this, 0)

        // The tag must match the one looked up in onCreate and at the top of this method, or
        // restored and duplicate pickers would not be found.
        dialog.show(fragmentManager, "ColorPickerDialogFragment")
    }

    /**
     * Themes 5 and 6 show the blur and custom background controls, and themes 0 to 4 hide them.
     * The image picker button is then refreshed separately.
     */
    fun updateSectionVisibility(type: Int) {
        // Blur settings only apply to the blur themes
        val visible = if (type >= 5) View.VISIBLE else View.GONE

        binding!!.blurContainer.visibility = visible
        binding!!.blurSeekBar.visibility = visible
        binding!!.useCustomBackgroundContainer.visibility = visible

        updateCustomBackgroundVisibility()
    }

    fun updateCustomBackgroundVisibility() {
        // The picker button appears only for a blurred theme with the custom background switch on.
        // It reads currentTheme, not the type passed to updateSectionVisibility.
        val shouldShow = currentTheme.theme >= 5 && currentTheme.useCustomBackground
        binding!!.customBackgroundImagePickerButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Each read returns the view model's live theme. The cast fails if the state holds anything
     * other than a ListThemeVO.
     */
    val currentTheme: ListThemeVO
        get() = viewModel.themeState.value as ListThemeVO

    /**
     * Inflates the settings menu and tints every icon with textColorPrimary so it matches the
     * toolbar close icon.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.widget_settings_menu, menu)

        // Set the menu icon colors
        val n = menu.size()
        for (i in 0 until n) {
            val dr = menu.getItem(i).icon
            dr?.let {
                // mutate gives this item its own drawable state, so the color filter does not
                // spread to other users of the same drawable.
                it.mutate()
                it.setColorFilter(textColorPrimary, PorterDuff.Mode.SRC_ATOP)
            }
        }

        return true
    }

    /**
     * Clearing the binding releases the views. Later callbacks that reach binding!! would throw,
     * so work that can outlive the activity must not touch the views.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    /**
     * The home id is the toolbar's close icon. With unsaved changes it opens the discard dialog
     * instead of finishing, and other items go to the superclass.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            if (hasUnsavedChanges()) {
                showDiscardDialog()
                return true
            }
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Prompts instead of closing when there are unsaved changes.
     */
    final override fun onBackPressed() {
        if (hasUnsavedChanges()) {
            showDiscardDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Drops any blur reload still queued on the main handler, so it cannot run while the screen is
     * paused.
     */
    final override fun onPause() {
        super.onPause()
        try {
            handler.removeCallbacks(pendingRunnable)
        } catch (e: Exception) {}
    }

    /**
     * Matches the request codes from the companion. An empty result array means the request was
     * cancelled and nothing happens. On a grant, calendar access reloads events and image access
     * shows or loads the preview background.
     */
    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSIONS_REQUEST_FETCH_CALENDARS -> {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    loadEvents()
                }
            }
            PERMISSIONS_REQUEST_FETCH_MEDIA_IMAGES -> {
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    binding!!.preview.bg.setImageBitmap(backgroundBitmap ?: run { loadBackgroundBitmap(true); null })
                }
            }
        }
    }

    /**
     * Does nothing until the preview has a size. It then picks a loader from currentTheme. The
     * built-in background goes to BitmapLoadJob, a custom image with a stored uri goes to
     * BitmapLoadContinuation, and a custom background without a uri asks for storage access below
     * API 33.
     */
    fun loadBackgroundBitmap(extracting: Boolean) {
        if (previewWidth > 0 && previewHeight > 0) {
            // The blur radius never drops below 5. Bar progress 3 gives 5, and 20 stays 20.
            val blurRadius = binding!!.blurSeekBar.progress.coerceAtLeast(5)
            if (!currentTheme.useCustomBackground) {
                // Loads run in lifecycleScope, so they are cancelled when the activity is
                // destroyed.
                lifecycleScope.launch {
                    BitmapLoadJob(
                        this@CalendarListWidgetSettingsActivityBase,
                        extracting,
                        blurRadius
                    ).run()
                }
            } else if (currentTheme.blurBackgroundUri != null) {
                lifecycleScope.launch {
                    BitmapLoadContinuation(
                        this@CalendarListWidgetSettingsActivityBase,
                        extracting,
                        blurRadius
                    ).run()
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(
                        this,
                        storagePermissions,
                        PERMISSIONS_REQUEST_FETCH_MEDIA_IMAGES
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The two request codes keep calendar and image permission results apart in
         * onRequestPermissionsResult.
         */
        private const val PERMISSIONS_REQUEST_FETCH_CALENDARS = 100
        private const val PERMISSIONS_REQUEST_FETCH_MEDIA_IMAGES = 200

        /** No spinner position (AdapterView.INVALID_POSITION). */
        const val NO_SELECTION = AdapterView.INVALID_POSITION

        // A tagged background fades in from 0.8 over a shorter time
        @JvmStatic
        fun fadeInBackground(activity: CalendarListWidgetSettingsActivityBase) {
            // The bg tag chooses the fade. Untagged, the layer fades from 0 to 1 over 1500 ms.
            // Tagged, it fades from 0.8 to 1 over 500 ms.
            val from = if (activity.binding!!.preview.bg.tag == null) 0.0f else 0.8f
            val duration = if (activity.binding!!.preview.bg.tag == null) 1500L else 500L
            val animator =
                ObjectAnimator.ofFloat(activity.binding!!.preview.bg, View.ALPHA, from, 1.0f).apply {
                    setDuration(duration)
                }
            animator.start()
        }
    }
}
