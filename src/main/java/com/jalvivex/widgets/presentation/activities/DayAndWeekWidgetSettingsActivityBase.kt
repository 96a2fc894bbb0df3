/*
 * Settings screen behind a day-and-week calendar widget. It lets the user edit a copy of the
 * widget's saved theme while a live preview redraws from it. onCreate binds every control by hand
 * and loads the saved theme into `original`. One copy of that theme goes to both the WeekView
 * preview model and the CalendarViewModel, whose `themeState` is what `currentTheme` reads;
 * ThemeFlowCollector is started and the events for the shown range are requested. applyTheme
 * pushes a theme into every control; refreshPreview, updateHeaderTitle and loadEvents redraw the
 * preview from the current theme, the stored start time and `timezone`. Presets live in a separate
 * preferences file as "*&_"-joined id and name strings and are created, saved, loaded and deleted
 * from the options menu. Closing while hasChanges is true asks before discarding.
 */
package com.jalvivex.widgets.presentation.activities

import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.print.PrintManager
import android.text.format.DateUtils
import android.text.format.Time
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.Toolbar
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import android.animation.ObjectAnimator
import app.calendar.CalendarEvent
import app.calendar.theme.ThemeColors
import app.layout.WidgetConfig
import app.time.DateRange
import app.ui.ColorPanelsBinding
import app.ui.DayAndWeekActivityBinding
import app.ui.DayAndWeekBinding
import app.ui.PreviewHeaderBinding
import app.ui.SpinnerGroupBinding
import app.ui.WidgetViewHolder
import app.calendar.CalendarUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.views.WidgetDrawView
import app.time.DateFormatHolder
import app.calendar.DayAndWeekTheme
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlinx.coroutines.launch
import app.widget.settings2.BackgroundImageApplier
import app.widget.settings2.BackgroundImageCallback
import app.widget.settings2.BitmapLoadAndShowJob
import app.widget.settings2.DayAndWeekLoadCallback
import app.widget.settings2.DialogClickListener
import app.widget.settings2.DisableButtonOnShowListener
import app.widget.settings2.GlobalLayoutDispatcher
import app.widget.settings2.LazyInitializer
import app.widget.settings2.OnBackPressedHandler
import app.widget.settings2.PresetLoadClickListener
import app.widget.settings2.PresetNameWatcher
import app.widget.settings2.PresetSaveClickListener
import app.widget.settings2.SettingsChangeListener
import app.widget.settings2.SettingsActivityProvider
import app.widget.settings2.TabSelectedListener
import app.widget.settings2.ThemeFlowCollector
import app.widget.settings2.TimePickerClickListener
import app.color.PaletteUtils
import app.print.PdfPrintAdapter
import app.print.PreviewPageData
import app.print.WeekView
import app.calendar.list.WidgetThemeLoader
import app.data.TimeZoneSource
import settings.AppPreferences
import util.DisplayUtils
import app.compat.CompatHelpers
import app.calendar.viewmodel.CalendarViewModel

/**
 * Abstract base for the day-and-week widget settings screen; subclasses decide premium status,
 * preset permission, saving and the banner/changelog actions. The short alias members below expose
 * the same state and methods under the names the listener classes call.
 */
abstract class DayAndWeekWidgetSettingsActivityBase : AppCompatActivity() {

    /**
     * Created on first use by updateHeaderTitle when week numbers are shown, then reused; its time
     * zone and time are reset on every use.
     */
    lateinit var weekTime: Calendar

    /**
     * Set to true in onRequestPermissionsResult when the calendar request (code 100) returns a
     * granted first result.
     */
    var permissionGranted = false

    /**
     * Null until onCreate builds it and again after onDestroy; most methods use `binding!!` and
     * throw outside that window, while setUpgradeHidden and refreshPreview return early instead.
     */
    var binding: DayAndWeekActivityBinding? = null

    /** The events of the shown days, as the preview draws them. */
    var events: List<CalendarEvent>? = null

    /**
     * Resolved from textColorPrimary in onCreate; tints the toolbar's close icon and every menu
     * icon in onCreateOptionsMenu.
     */
    var themeColor = 0

    /**
     * The widget's theme as loaded from prefs in onCreate; only a copy is handed to the view model
     * and preview, so hasChanges compares the edited theme against it.
     */
    lateinit var original: DayAndWeekTheme

    /**
     * Read from the "appWidgetId" extra in onCreate (-1 when the extra is absent, 0 when there is
     * no intent); prefixes the per-widget preference keys such as "<id>.startTime".
     */
    var widgetId: Int = 0

    /**
     * Zone id from TimeZoneSource, set in onCreate before any Calendar is built; every Calendar
     * and date format in this class uses it.
     */
    lateinit var timezone: String

    /**
     * Preview bitmap size; loadBackgroundImage does nothing while either value is not positive.
     */
    var bitmapWidth: Int = 0
    var bitmapHeight: Int = 0

    /**
     * updateHeaderTitle returns without effect while this is false.
     */
    var isInitialized: Boolean = false

    /**
     * Kept from onCreateOptionsMenu so updateMenuItems can change item visibility later;
     * updateMenuItems checks that it is initialized first.
     */
    lateinit var optionsMenu: Menu

    /**
     * Id of the preset being edited; 0 means none, which hides the save-current and delete menu
     * items.
     */
    var currentPresetId = 0

    /**
     * Preview model created in onCreate; refreshPreview and updateHeaderTitle check that it is
     * initialized before they use it.
     */
    lateinit var dayAndWeekModelCoordinator: WeekView

    /**
     * Today in `timezone`, normalized once in onCreate; firstDayOfWeek takes its weekday when the
     * theme's week start is Int.MAX_VALUE.
     */
    lateinit var todayCalendar: Calendar

    /**
     * Loaded from resources in onCreate and exposed to listeners as upgradeListener.
     */
    var premiumVersionOnlyError: String? = null

    /**
     * Created and added to the back dispatcher only on API 33 and above.
     */
    var onBackPressedCallback: OnBackPressedHandler? = null

    /**
     * Cached background image for themes 5 and 6; when it is null, applyWidgetImage and the
     * storage-permission result start loadBackgroundImage instead.
     */
    var backgroundBitmap: Bitmap? = null

    /**
     * The view model is resolved on first access to calendarViewModel, with its store, factory and
     * creation extras supplied by SettingsActivityProvider variants 3, 2 and 4; it must not be
     * read before the activity is created.
     */
    val calendarViewModelLazy = ViewModelLazy(
        CalendarViewModel::class,
        SettingsActivityProvider(this, 3) as () -> ViewModelStore,
        SettingsActivityProvider(this, 2) as () -> ViewModelProvider.Factory,
        SettingsActivityProvider(this, 4) as () -> CreationExtras
    )
    /**
     * Synchronized lazies: the zone source and the app preferences are created on first read and
     * shared after that.
     */
    val timeZoneSourceLazy: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, SettingsActivityProvider(this, 0))
    val prefsLazy: Lazy<Any?> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, SettingsActivityProvider(this, 1))
    /**
     * Backing buffer of `formatter`; formatRangeTitle clears it before each use so that titles do
     * not pile up. updateHeaderTitle and printAdapter share both objects.
     */
    val formatBuilder = StringBuilder(50)
    val formatter = Formatter(formatBuilder, Locale.getDefault())
    /**
     * Cleared at the start of each updateHeaderTitle before the range and week number are
     * appended.
     */
    val titleBuilder = StringBuilder()
    /**
     * Time objects for the visible-hours range; applyTheme fills their hour and minute, and
     * showTimePicker reads them to prefill the picker.
     */
    val startTimeLazy: Lazy<Any?> = lazy { Time() }
    val endTimeLazy: Lazy<Any?> = lazy { Time() }
    val itemsLazy: Lazy<Any?> = lazy(LazyInitializer(this, 4))
    val namesLazy: Lazy<Any?> = lazy(LazyInitializer(this, 5))
    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the Activity Result API requires; BackgroundImageCallback receives the picked content URI.
     */
    val storeImage: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent(), BackgroundImageCallback(this))
    /** Reloads the blurred background once the blur slider has rested (posted with a delay). */
    val handlerCallback = Runnable { loadBackgroundImage(reload = true) }
    /**
     * Requested with request code 200 from loadBackgroundImage below API 33; the result is handled
     * in onRequestPermissionsResult.
     */
    val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")
    val settingsChangeListener = SettingsChangeListener(this, 0)
    val optionsLazy: Lazy<Any?> = lazy(LazyInitializer(this, 0))
    /** The week-start choices: Sunday to Saturday, then Int.MAX_VALUE for "today". */
    val weekStartDaysLazy: Lazy<Any?> = lazy {
        intArrayOf(
            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Int.MAX_VALUE
        )
    }
    val labelsLazy: Lazy<Any?> = lazy(LazyInitializer(this, 1))
    val entriesLazy: Lazy<Any?> = lazy(LazyInitializer(this, 2))
    /**
     * Both are requested together with code 100 in onCreate when either is missing; a grant
     * triggers loadEvents.
     */
    val calendarPermissions =
        arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")
    val valuesLazy: Lazy<Any?> = lazy(LazyInitializer(this, 3))

    /**
     * Casts the view model's current theme state, so every read sees the latest theme set there; a
     * state of another type throws ClassCastException.
     */
    val currentTheme: DayAndWeekTheme
        get() = calendarViewModel.themeState.value as DayAndWeekTheme

    val calendarViewModel: CalendarViewModel
        get() = calendarViewModelLazy.value as CalendarViewModel

    val prefs: SharedPreferences
        get() = prefsLazy.value as SharedPreferences

    val startTime: Time
        get() = startTimeLazy.value as Time

    val endTime: Time
        get() = endTimeLazy.value as Time

    // Second names of the members, as the settings listeners read them
    fun currentTheme() = currentTheme
    fun settingsModel() = calendarViewModel
    fun viewModel() = calendarViewModel
    val themeViewModel get() = calendarViewModel
    fun preferences() = prefs
    fun startTime() = startTime
    fun endTime() = endTime
    val imagePicker get() = storeImage
    val upgradeListener get() = premiumVersionOnlyError
    /**
     * Alias for isPremium.
     */
    fun isPurchased() = isPremium()
    fun updateWidget() = onWidgetSaved()
    fun showMessage(featureStringId: Int) = showUpgradeDialog(featureStringId)
    /**
     * Alias for updateWidgetHeader; the second flag has no effect there.
     */
    fun updateHeaderButtons(largeSize: Boolean, isBuilding: Boolean) = updateWidgetHeader(largeSize, isBuilding)
    fun updateHeaderTheme(theme: Int) = applyWidgetImage(theme)
    fun updateBackgroundSelection(theme: Int) = applyViewLevel(theme)
    fun updateDependentViews() = applyColorFilters()
    fun updatePreview() = refreshPreview()
    /**
     * Alias that reloads events for the current range, the same as onCalendarsChanged.
     */
    fun refreshUi() = loadEvents()
    fun onMinutesSelected() = showMinutesErrorIfNeeded()
    /**
     * Read-write alias of currentPresetId; setting it does not touch the menu, so
     * updatePresetViews has to follow.
     */
    var presetId: Int
        get() = currentPresetId
        set(value) { currentPresetId = value }
    fun widgetPreferences() = presetPreferences()
    fun onCalendarsChanged() = loadEvents()
    fun refreshViews() = refreshPreview()
    fun updatePresetViews() = updateMenuItems()
    fun onSettingsChanged() = onPresetSaved()
    val appWidgetId get() = widgetId
    /**
     * Alias that shows or hides the upgrade button and divider through the overridable
     * onUpgradeHiddenChanged.
     */
    fun hideProgress(hidden: Boolean) = onUpgradeHiddenChanged(hidden)

    /** Whether presets may be saved and the settings kept: premium, or no premium-only option set. */
    abstract fun isPresetAllowed(): Boolean

    /**
     * Hook with an empty default; subclasses may react to a preset choice.
     */
    open fun onPresetSelected(position: Int) {}

    /**
     * Its result is passed to PreviewPageData when a print adapter is built.
     */
    abstract fun isPremium(): Boolean

    /** Asks the widget to redraw with the saved settings. */
    abstract fun onWidgetSaved()

    /**
     * Hook run after the save-current-preset menu path; also reached through onSettingsChanged.
     */
    open fun onPresetSaved() {}

    /**
     * Hook with an empty default.
     */
    open fun onPresetsChanged() {}

    /** Tells a user without premium that [featureStringId]'s feature needs it. */
    abstract fun showUpgradeDialog(featureStringId: Int)

    /** Starts the purchase of premium (the upgrade button). */
    abstract fun refreshBanner()

    /**
     * Abstract hook with no caller in this class.
     */
    abstract fun refreshBanner2()

    /**
     * Runs after super.onPause.
     */
    open fun onPauseActivity() {}

    abstract fun reloadWidget()

    abstract fun showChangelog()

    /**
     * Switches the preview header between two layouts. Large (double-line) gives 48dp height, a
     * 20sp normal title anchored at the start with 16dp, prev and next grouped at the end, and the
     * settings and today buttons hidden. Small gives 32dp height and a 14sp bold title centred
     * between the parent edges, with prev before it and next after it, and both buttons visible.
     * It finishes by redrawing the title.
     */
    fun updateWidgetHeader(largeSize: Boolean, isBuilding: Boolean) {
        val header = (binding!!.widget as WidgetViewHolder).header as PreviewHeaderBinding
        val rootView = header.root as ConstraintLayout
        val height = DisplayUtils.dpToPx(this, if (largeSize) 48 else 32)
        // New LinearLayout params replace the old ones, so this relies on the header root sitting
        // in a LinearLayout.
        rootView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        val textSize = if (largeSize) 20 else 14
        val buttonsVisibility = if (largeSize) View.GONE else View.VISIBLE
        val bigMargin = DisplayUtils.dpToPx(this, 16)
        val smallMargin = DisplayUtils.dpToPx(this, 8)
        val title = header.title as TextView
        val xButton = header.prev as ImageView
        val icon = header.next as ImageView
        // 6 = start side, 7 = end side
        ConstraintSet().run {
            // Starting from a clone keeps every constraint the branches below do not touch.
            clone(rootView)
            if (largeSize) {
                // The title's end and next's start belong to the small layout's chain, so they are
                // cleared before the title and buttons are anchored to the edges.
                clear(title.id, 7)
                clear(icon.id, 6)
                connect(title.id, 6, rootView.id, 6, bigMargin)
                connect(icon.id, 7, rootView.id, 7, smallMargin)
                connect(xButton.id, 7, icon.id, 6, smallMargin)
            } else {
                // Removes next's end-to-parent anchor left from the large layout, so next can sit
                // right after the centred title.
                clear(icon.id, 7)
                connect(title.id, 6, rootView.id, 6, 0)
                connect(title.id, 7, rootView.id, 7, 0)
                connect(xButton.id, 7, title.id, 6, 0)
                connect(icon.id, 6, title.id, 7, 0)
            }
            applyTo(rootView)
        }
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size follows the user's font scale.
        title.setTextSize(2, textSize.toFloat())
        if (largeSize) {
            // Style 0 is Typeface.NORMAL; style 1 below is Typeface.BOLD.
            title.setTypeface(null, 0)
        } else {
            title.setTypeface(null, 1)
        }
        (header.setting as ImageView).visibility = buttonsVisibility
        (header.today as ImageView).visibility = buttonsVisibility
        updateHeaderTitle()
    }

    /**
     * Safe to call before onCreate binds views or after onDestroy: it returns when binding is
     * null.
     */
    fun setUpgradeHidden(hidden: Boolean) {
        val binding = binding ?: return
        val visibility = if (hidden) View.GONE else View.VISIBLE
        (binding.upgradeButton as MaterialButton).visibility = visibility
        (binding.upgradeDivider as MaterialDivider).visibility = visibility
    }

    /**
     * Shows the controls that fit the theme number. Theme 0 draws a tinted header and shows the
     * header, scheme and background colour groups. Theme 1 or higher hides them, shows the skin
     * image and the draw-over-skin option. The last block then shows the overlay image, blur and
     * custom-background controls only from theme 5 up. Example: theme 3 ends with the skin visible
     * and the overlay and blur hidden; theme 6 shows both.
     */
    fun applyViewLevel(theme: Int) {
        val binding = binding!!
        val colorPanels = binding.colorPanels as ColorPanelsBinding
        val widget = binding.widget as WidgetViewHolder
        val header = widget.header as PreviewHeaderBinding
        if (theme >= 1) {
            colorPanels.headerColorPanelGroup.visibility = View.GONE
            colorPanels.colorSchemesGroup.visibility = View.GONE
            colorPanels.primaryBgColorGroup.visibility = View.GONE
            colorPanels.secondaryBgColorGroup.visibility = View.GONE
            colorPanels.dayLabelsBgColorGroup.visibility = View.GONE
            colorPanels.hourBgColorGroup.visibility = View.GONE
            (header.headerBg as ImageView).visibility = View.GONE
            colorPanels.drawBgOverSkinGroup.visibility = View.VISIBLE
            (widget.source as ImageView).visibility = View.VISIBLE
        } else {
            (header.headerBg as ImageView).visibility = View.VISIBLE
            (widget.source as ImageView).visibility = View.GONE
            (widget.storeSource as ImageView).visibility = View.GONE
            colorPanels.blurContainer.visibility = View.GONE
            colorPanels.blurSeekBar.visibility = View.GONE
            colorPanels.drawBgOverSkinGroup.visibility = View.GONE
            colorPanels.headerColorPanelGroup.visibility = View.VISIBLE
            colorPanels.colorSchemesGroup.visibility = View.VISIBLE
            colorPanels.primaryBgColorGroup.visibility = View.VISIBLE
            colorPanels.secondaryBgColorGroup.visibility = View.VISIBLE
            colorPanels.dayLabelsBgColorGroup.visibility = View.VISIBLE
            colorPanels.hourBgColorGroup.visibility = View.VISIBLE
        }

        // Runs after both branches and has the final say on the overlay and blur views, including
        // the ones the theme-0 branch already hid.
        val visibility = if (theme < 5) View.GONE else View.VISIBLE
        (widget.storeSource as ImageView).visibility = visibility
        colorPanels.blurContainer.visibility = visibility
        colorPanels.blurSeekBar.visibility = visibility
        colorPanels.useCustomBackgroundGroup.visibility = visibility
        updateCustomImageButton(theme)
    }

    /**
     * The theme stores transparency from 0 to 255, while ImageView.imageAlpha wants opacity, so it
     * is inverted: alpha 64 gives 191. Theme 0 applies it to the header background, other themes
     * to the skin image, and themes 5 and up also to the overlay.
     */
    fun applyImageAlpha() {
        val imageAlpha = 255 - currentTheme.alpha
        val widget = binding!!.widget as WidgetViewHolder

        if (currentTheme.theme == 0) {
            ((widget.header as PreviewHeaderBinding).headerBg as ImageView).imageAlpha = imageAlpha
        } else {
            (widget.source as ImageView).imageAlpha = imageAlpha
        }

        if (currentTheme.theme >= 5) {
            (widget.storeSource as ImageView).imageAlpha = imageAlpha
        }
    }

    /**
     * Colours the preview header. For theme 0 the header background is tinted with headerColor, or
     * with ThemeColors.headerColors[1] for scheme 1 and [0] otherwise when headerColor is
     * Int.MIN_VALUE, which marks it as unset. The text and icon colour starts from the theme and
     * is then replaced by headerTextColor unless that is Int.MIN_VALUE.
     */
    fun applyColorFilters() {
        val isDarkScheme = currentTheme.scheme == 1
        val header = (binding!!.widget as WidgetViewHolder).header as PreviewHeaderBinding
        if (currentTheme.theme == 0) {
            val themePrimaryColors = ThemeColors.headerColors
            val primary = if (isDarkScheme) themePrimaryColors[1] else themePrimaryColors[0]
            val headerColor =
                if (currentTheme.headerColor != Int.MIN_VALUE) currentTheme.headerColor else primary
            (header.headerBg as ImageView).setColorFilter(headerColor)
            (header.headerBg as ImageView).imageAlpha = 255 - currentTheme.alpha
        }
        val theme = currentTheme.theme
        val scheme = currentTheme.scheme
        var headerTextColor: Int
        // Skin themes 1 and 6 get opaque white (-1) and all other non-zero themes opaque black
        // (-16777216). Example: theme 4 with no custom text colour gives black.
        if (theme != 0) {
            headerTextColor = -1
            if (theme != 1 && theme != 6) {
                headerTextColor = -16777216
            }
        } else {
            val secondaryColors = ThemeColors.textColors
            // Theme 0 picks textColors by scheme: schemes 0 and 1 use their own index, and any
            // higher scheme uses index 1.
            headerTextColor = if (scheme < 2) secondaryColors[scheme] else secondaryColors[1]
        }
        if (currentTheme.headerTextColor != Int.MIN_VALUE) {
            headerTextColor = currentTheme.headerTextColor
        }
        (header.next as ImageView).setColorFilter(headerTextColor)
        (header.prev as ImageView).setColorFilter(headerTextColor)
        (header.today as ImageView).setColorFilter(headerTextColor)
        (header.setting as ImageView).setColorFilter(headerTextColor)
        (header.title as TextView).setTextColor(headerTextColor)
    }

    /**
     * Sets the preview images for the theme. Themes 1 to 4 show a fixed skin drawable, with a
     * double-line variant when the header is double-line. Themes 5 and 6 show the cached
     * background bitmap under a translucent or translucent-dark overlay. Any other value,
     * including 0, leaves the images as they are.
     */
    fun applyWidgetImage(theme: Int) {
        val widget = binding!!.widget as WidgetViewHolder
        val source = widget.source as ImageView
        val storeSource = widget.storeSource as ImageView
        when (theme) {
            1 -> if (currentTheme.useDoubleLineHeader) source.setImageResource(
                R.drawable.darkness_double_line
            ) else source.setImageResource(R.drawable.darkness)

            2 -> if (currentTheme.useDoubleLineHeader) source.setImageResource(
                R.drawable.brightness_double_line
            ) else source.setImageResource(R.drawable.brightness)

            3 -> if (currentTheme.useDoubleLineHeader) source.setImageResource(
                R.drawable.modern_double_line
            ) else source.setImageResource(R.drawable.modern)

            4 -> if (currentTheme.useDoubleLineHeader) source.setImageResource(
                R.drawable.classic_double_line
            ) else source.setImageResource(R.drawable.classic)

            5 -> {
                // Without a cached bitmap a reload is started and the image is cleared to null for
                // now; the loader is expected to fill it in.
                source.setImageBitmap(
                    backgroundBitmap ?: run {
                        loadBackgroundImage(reload = true)
                        null
                    }
                )
                if (currentTheme.useDoubleLineHeader) {
                    storeSource.setImageResource(R.drawable.translucent_double_line)
                } else {
                    storeSource.setImageResource(R.drawable.translucent)
                }
            }

            6 -> {
                source.setImageBitmap(
                    backgroundBitmap ?: run {
                        loadBackgroundImage(reload = true)
                        null
                    }
                )
                if (currentTheme.useDoubleLineHeader) {
                    storeSource.setImageResource(R.drawable.translucent_dark_double_line)
                } else {
                    storeSource.setImageResource(R.drawable.translucent_dark)
                }
            }
        }
    }

    /**
     * Pushes every setting of themeVO into its control, then refreshes the header, enabled states,
     * colours, visibility and images. The 12/24-hour flag, the hour-field enabling and the
     * week-number group read currentTheme rather than themeVO, so they match themeVO only when it
     * is the current theme.
     */
    fun applyTheme(themeVO: DayAndWeekTheme) {
        val binding = binding!!
        val dayAndWeek = binding.dayAndWeek as DayAndWeekBinding
        val colorPanels = binding.colorPanels as ColorPanelsBinding
        val spinnerGroup = binding.spinnerGroup as SpinnerGroupBinding
        // startTime holds only a time of day here; zeroing the seconds keeps the formatted start
        // at the whole minute.
        startTime.minute = themeVO.startMinute
        startTime.second = 0
        startTime.hour = themeVO.startHour
        val flags = (if (currentTheme.use24H) DateUtils.FORMAT_24HOUR else DateUtils.FORMAT_12HOUR) or
            DateUtils.FORMAT_SHOW_TIME
        val weekStartDays = weekStartDaysLazy.value as IntArray
        // Finds the spinner position holding the theme's week-start value: Monday (2) is position
        // 1, and Int.MAX_VALUE is position 7. A value not in the list leaves the selection
        // unchanged.
        for (i in weekStartDays.indices) {
            if (weekStartDays[i] == themeVO.weekStartDay) {
                dayAndWeek.weekStartDaysSpinner.setSelection(i)
                break
            }
        }

        val theme = themeVO.theme
        // Spinner positions equal the stored numbers for theme, scheme and the other selections
        // set directly.
        colorPanels.themeSpinner.setSelection(theme)
        colorPanels.colorSchemeSpinner.setSelection(themeVO.scheme)
        dayAndWeek.timedEventAsAlldaySpinner.setSelection(themeVO.timedEventAsAlldayCondition)
        dayAndWeek.startHourText.text = DateUtils.formatDateTime(
            this,
            startTime.toMillis(true),
            flags
        )
        endTime.hour = themeVO.endHour
        endTime.minute = themeVO.endMinute
        endTime.second = 0
        dayAndWeek.endHourText.text = DateUtils.formatDateTime(
            this,
            endTime.toMillis(true),
            flags
        )
        colorPanels.headerColorPanel.color = themeVO.headerColor
        colorPanels.headerTextColorPanel.color = themeVO.headerTextColor
        dayAndWeek.showDateSwitch.isChecked = themeVO.showDates
        dayAndWeek.use24HSwitch.isChecked = themeVO.use24H
        dayAndWeek.showWeekNumberSwitch.isChecked = themeVO.showWeekNumber
        dayAndWeek.showVisibleHoursOnlySwitch.isChecked = themeVO.showVisibleHoursOnly
        colorPanels.dayOfWeekTextColorPanel.color = themeVO.dayOfWeekTextColor
        colorPanels.dayOfWeekBgColorPanel.color = themeVO.dayOfWeekBgColor
        colorPanels.hourTextColorPanel.color = themeVO.hourTextColor
        colorPanels.sideColumnBgColorPanel.color = themeVO.sideColumnBgColor
        colorPanels.primaryBgColorPanel.color = themeVO.primaryBgColor
        colorPanels.secondaryBgColorPanel.color = themeVO.secondaryBgColor
        colorPanels.eventColorPanel.color = themeVO.eventTextColor
        colorPanels.linePanel.color = themeVO.lineColor
        colorPanels.todayColorPanel.color = themeVO.todayHighlightColor
        colorPanels.eventColorHighlightSpinner.setSelection(themeVO.eventColorHighlightOption)
        // Shows transparency as a percentage rounded up: alpha 128 gives ceil(50.2) = 51, shown as
        // "51%".
        val formattedValue = ceil(themeVO.alpha * 100.0 / 255.0).toInt()
        colorPanels.alphaSeekBar.progress = formattedValue
        colorPanels.alphaValue.text = "$formattedValue%"
        val titleSize = themeVO.titleSize
        colorPanels.titleSeekBar.progress = titleSize
        colorPanels.titleSizeValue.text = titleSize.toString()
        // The threshold range is 0 to 120 minutes; the max is set before progress so that values
        // above the default max are not clipped.
        dayAndWeek.thresholdSeekBar.max = 120
        val thresholdMinutes = themeVO.overlappingEventsThreshold
        dayAndWeek.thresholdSeekBar.progress = thresholdMinutes
        dayAndWeek.thresholdText.text = formatMinutes(thresholdMinutes)
        val blur = themeVO.blur
        colorPanels.blurSeekBar.progress = blur
        colorPanels.blurValue.text = blur.toString()
        dayAndWeek.weekNumberStandardSpinner.setSelection(themeVO.weekNumberStandard)
        dayAndWeek.alldayEventDisplaySpinner.setSelection(themeVO.maximumAlldayEventLines)
        val numOfDays = themeVO.numOfDays
        // Position is the day count minus one: a 1-day view selects 0 and a 7-day view selects 6.
        dayAndWeek.viewSettingsSpinner.setSelection(numOfDays - 1)
        dayAndWeek.indentEventsSwitch.isChecked = themeVO.indentByOriginalStartTime
        dayAndWeek.filterDuplicateEventsSwitch.isChecked = themeVO.filterDuplicateEvents
        dayAndWeek.hideDeclinedEventsSwitch.isChecked = themeVO.hideDeclinedEvents
        colorPanels.drawBgOverSkinSwitch.isChecked = themeVO.drawBackgroundsOverSkin
        colorPanels.dimPastEventsSwitch.isChecked = themeVO.dimPastEvents
        val largeHeader = themeVO.useDoubleLineHeader
        colorPanels.useDoubleHeaderSwitch.isChecked = largeHeader
        colorPanels.adjustTextColorSwitch.isChecked = themeVO.adjustEventTextColor
        colorPanels.highlightTodayDayOfWeekSwitch.isChecked = themeVO.highlightTodayDayOfWeek
        (spinnerGroup.autoAdvancingSwitch as MaterialSwitch).isChecked =
            themeVO.autoAdvancingAtMidnight
        val tapSpinner = spinnerGroup.tapSpinner as AppCompatSpinner
        // The spinner's tag is set to the applied action value before the selection, so the tag
        // and selection agree.
        tapSpinner.tag = themeVO.eventDayTapAction
        tapSpinner.setSelection(themeVO.eventDayTapAction)
        val emptyCellTapSpinner = spinnerGroup.emptyCellTapSpinner as AppCompatSpinner
        emptyCellTapSpinner.tag = themeVO.emptyCellTapAction
        emptyCellTapSpinner.setSelection(themeVO.emptyCellTapAction)
        dayAndWeek.overlappingEventDisplaySpinner.setSelection(themeVO.overlappingEventsDisplay)
        colorPanels.useCustomBackgroundSwitch.isChecked = themeVO.useCustomBackground
        // Week start only matters for 7-day views, where createDateRange snaps the range to it.
        if (numOfDays < 7) {
            dayAndWeek.weekStartsGroup.visibility = View.GONE
        } else {
            dayAndWeek.weekStartsGroup.visibility = View.VISIBLE
        }
        updateWidgetHeader(largeHeader, true)
        // A stored explicit width for this widget selects widget-size position 2.
        if (hasWidgetExplicitWidth()) {
            (spinnerGroup.widgetSizeSpinner as AppCompatSpinner).setSelection(2)
        }
        dayAndWeek.startHourText.isEnabled = currentTheme.showVisibleHoursOnly
        dayAndWeek.endHourText.isEnabled = currentTheme.showVisibleHoursOnly
        dayAndWeek.weekNumberStandardGroup.visibility =
            if (!currentTheme.showWeekNumber) View.GONE else View.VISIBLE
        // The enabled states, colours, visibility, images and alpha are refreshed last, after
        // every field has been written.
        updateWeekStartState()
        applyColorFilters()
        applyViewLevel(theme)
        applyWidgetImage(theme)
        applyImageAlpha()
    }

    /**
     * Builds the header title for a range with DateUtils in `timezone`: a date without year,
     * switching to abbreviated month when the range crosses months and to fully abbreviated when
     * it crosses years. Example: a 7-day range from 30 Jan to 5 Feb uses the month flags. A 1-day
     * view formats the start alone.
     */
    fun formatRangeTitle(
        segment: DateRange<Calendar, Calendar>,
        stringBuilder: StringBuilder,
        formatter: Formatter,
    ): String {
        val start = segment.start
        val numOfDays = currentTheme.numOfDays
        val end = segment.end
        // 24 = show date without year; 65560 adds abbreviated month; 524312 abbreviates all
        var flags = 24
        if (numOfDays > 1) {
            if (start[Calendar.MONTH] != end[Calendar.MONTH]) {
                flags = 65560
            }
            if (start[Calendar.YEAR] != end[Calendar.YEAR]) {
                flags = 524312
            }
        } else {
            flags = 24
        }
        // The formatter appends to the builder, so the builder is cleared first or old text would
        // stay in front of the new title.
        stringBuilder.setLength(0)
        return if (currentTheme.numOfDays == 1) DateUtils.formatDateRange(
            this,
            formatter,
            start.timeInMillis,
            start.timeInMillis,
            flags,
            timezone
        ).toString()
        else DateUtils.formatDateRange(
            this,
            formatter,
            start.timeInMillis,
            end.timeInMillis,
            flags,
            timezone
        ).toString()
    }

    fun createAdapter(entries: Array<Any?>): ArrayAdapter<Any?> {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, entries
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        return adapter
    }

    /**
     * Closes any colour picker dialog under either tag and removes its fragment; onCreate calls it
     * when it is restoring saved state.
     */
    fun dismissColorPickers() {
        val fragmentManager = supportFragmentManager
        val colorPickerFragment =
            fragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
        if (colorPickerFragment != null) {
            colorPickerFragment.dismiss()
            fragmentManager.beginTransaction().remove(colorPickerFragment).commit()
        }

        val supportFragmentManager = supportFragmentManager
        val colorPicker =
            supportFragmentManager.findFragmentByTag("ColorPickerDialog") as DialogFragment?
        if (colorPicker != null) {
            colorPicker.dismiss()
            supportFragmentManager.beginTransaction().remove(colorPicker).commit()
        }
    }

    /**
     * Rebuilds the header title and the preview range. It is skipped until isInitialized is true
     * and the preview model exists. The range comes from the stored start time through
     * createDateRange, and the title is the formatted range plus " (W<n>)" when week numbers are
     * on, e.g. " (W2)" for week 2. The preview model then gets the new range and the bitmap is
     * redrawn.
     */
    fun updateHeaderTitle() {
        if (isInitialized && ::dayAndWeekModelCoordinator.isInitialized) {
            val time = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            time.timeInMillis = startTimeMillis()
            val newSegment = createDateRange(time)
            titleBuilder.setLength(0)
            titleBuilder.append(formatRangeTitle(newSegment, formatBuilder, formatter))
            if (currentTheme.showWeekNumber) {
                if (!::weekTime.isInitialized) {
                    weekTime = Calendar.getInstance(TimeZone.getTimeZone(timezone))
                }
                // The zone is set again before the time so the week number is computed in the
                // widget's zone.
                weekTime.timeZone = TimeZone.getTimeZone(timezone)
                weekTime.timeInMillis = startTimeMillis()
                // Passes the effective week start, so week numbers follow a "today" week start
                // too.
                val firstDay = firstDayOfWeek()
                val week = CalendarUtils.getWeekNumber(
                    currentTheme.weekNumberStandard, weekTime, firstDay
                )
                titleBuilder.append(" (W$week)")
            }
            val widget = binding!!.widget as WidgetViewHolder
            ((widget.header as PreviewHeaderBinding).title as TextView).text = titleBuilder.toString()
            dayAndWeekModelCoordinator.setDateRange(newSegment)
            ((binding!!.widget as WidgetViewHolder).image as WidgetDrawView).redrawBitmap()
        }
    }

    /**
     * Redraws the preview with the current theme: the week view takes its settings and lays the
     * loaded events out again for them.
     */
    /** Shows the days and events the changed options call for: the title's range and a reload. */
    fun applyChanges() {
        // The title and preview range are updated first, then events for that same range are
        // requested.
        updateHeaderTitle()
        loadEvents()
    }

    /**
     * Copies the current theme into the preview model, syncs its settings and hands it the current
     * events, which may be null. It does nothing before onCreate has bound views and created the
     * model, or after onDestroy.
     */
    fun refreshPreview() {
        if (binding == null || !::dayAndWeekModelCoordinator.isInitialized) return
        dayAndWeekModelCoordinator.settings = currentTheme
        dayAndWeekModelCoordinator.syncSettings()
        dayAndWeekModelCoordinator.setEvents(events)
        (binding!!.widget.image as WidgetDrawView).redrawBitmap()
    }

    /**
     * Int.MAX_VALUE stands for starting the week on today: with today a Thursday, this returns
     * Calendar.THURSDAY (5).
     */
    fun firstDayOfWeek() = currentTheme.weekStartDay.takeIf {
        it != Int.MAX_VALUE
    } ?: CalendarUtils.getDayOfWeek(todayCalendar)

    /**
     * One private preferences file holds the preset list and the saved preset themes; the id and
     * name lists are single strings joined by "*&_".
     */
    fun presetPreferences(): SharedPreferences =
        getSharedPreferences("com.example.vera.calendarplus.widgets.day_and_week_widget_presets", MODE_PRIVATE)

    /**
     * Each widget keeps its shown start under "<widgetId>.startTime"; -1 or a missing key means
     * now. Example: widget 12 reads "12.startTime".
     */
    fun startTimeMillis(): Long {
        val millis = prefs.getLong("$widgetId.startTime", -1L)
        return if (millis == -1L) System.currentTimeMillis() else millis
    }

    /**
     * Start and end of the displayed range, in `timezone`. In 7-day mode the start snaps to the
     * week start, and the end is 7 days later minus one second. For example, Mon 00:00 gives Sun
     * 23:59:59. Otherwise the end is the midnight `numOfDays` days after `time`'s day, minus one
     * second, as the widget's range ends.
     */
    fun createDateRange(time: Calendar): DateRange<Calendar, Calendar> {
        val startMills: Long
        val endOfRange: Long
        if (currentTheme.numOfDays == 7) {
            val timeInMillis = time.timeInMillis
            val firstDay = firstDayOfWeek()
            // For a 7-day view the start becomes the beginning of the week that contains `time`,
            // counted from the effective week start.
            startMills = DateFormatHolder.getWeekViewStart(firstDay, timeInMillis, timezone)
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            calendar.timeInMillis = startMills
            calendar.add(Calendar.DATE, currentTheme.numOfDays)
            endOfRange = calendar.timeInMillis
        } else {
            startMills = time.timeInMillis
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            calendar.timeInMillis = startMills
            calendar.add(Calendar.DATE, currentTheme.numOfDays)
            // Non-week views end at the midnight after the last day: a Tuesday 15:30 start with 3
            // days goes to Friday 15:30, then Friday 00:00, so the range ends Thursday 23:59:59.
            CalendarUtils.toStartOfDay(calendar)
            endOfRange = calendar.timeInMillis
        }
        val endMills = endOfRange - 1000
        val start = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        start.timeInMillis = startMills
        // The start is moved to midnight after the end has been computed, so a mid-day start still
        // covers whole days.
        CalendarUtils.toStartOfDay(start)
        val end = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        end.timeInMillis = endMills
        return DateRange(start, end)
    }

    /**
     * Zero is returned as a bare "0"; other counts use the Nminutes plural form for that count
     * with the number formatted in, in the default locale.
     */
    fun formatMinutes(minutes: Int): String {
        if (minutes == 0) {
            return "0"
        }
        val quantityString = resources.getQuantityString(
            com.jalvivex.core.shared.R.plurals.Nminutes,
            minutes
        )
        return String.format(quantityString, minutes)
    }

    fun hasWidgetExplicitWidth(): Boolean {
        // Key is "appwidget<id>_explicit_width", e.g. "appwidget7_explicit_width" for widget 7;
        // any stored value other than -1 counts.
        val appWidgetSizeKey = String.format("appwidget%d_explicit_width", widgetId)
        return prefs.getInt(appWidgetSizeKey, -1) != -1
    }

    /**
     * True when the system started this screen to configure a newly placed widget; hasChanges then
     * returns true and the discard dialog uses the new-widget title.
     */
    fun isConfigureAction(): Boolean {
        val starter: Intent? = intent
        return starter?.action == "android.appwidget.action.APPWIDGET_CONFIGURE"
    }

    /**
     * Loads the blurred background for themes 5 and up once the preview size is known. Blur
     * progress sets the size value passed to the loaders, with a floor of 5: progress 0 gives 5
     * and 12 gives 12. Without a custom background the default source is loaded; with a picked
     * image URI that image is used. Both loads run in lifecycleScope, so they are cancelled when
     * the activity is destroyed.
     */
    fun loadBackgroundImage(reload: Boolean) {
        if (bitmapWidth > 0 && bitmapHeight > 0 && currentTheme.theme >= 5) {
            val blur = (binding!!.colorPanels as ColorPanelsBinding).blurSeekBar.progress
            val maxSize = blur.coerceAtLeast(5)

            if (!currentTheme.useCustomBackground) {
                lifecycleScope.launch { BitmapLoadAndShowJob(this@DayAndWeekWidgetSettingsActivityBase, reload, maxSize).loadAndShow() }
            } else if (currentTheme.blurBackgroundUri != null) {
                lifecycleScope.launch { BackgroundImageApplier(this@DayAndWeekWidgetSettingsActivityBase, reload, maxSize).loadAndShow() }
            } else {
                // A custom background with no image picked yet asks for storage access below API
                // 33 when it is not yet granted, and the preview image is cleared meanwhile.
                if (Build.VERSION.SDK_INT < 33 &&
                    ContextCompat.checkSelfPermission(this, storagePermissions[0]) != 0
                ) {
                    // Code 200 brings the result back to onRequestPermissionsResult, which shows
                    // the cached bitmap or starts a new load.
                    ActivityCompat.requestPermissions(this, storagePermissions, 200)
                }
                ((binding!!.widget as WidgetViewHolder).source as ImageView).setImageBitmap(null)
            }
        }
    }

    /**
     * Requests the events of the displayed range, built the same way as the header's range, for
     * the theme's calendars, dropping declined events when that option is set. The result goes to
     * DayAndWeekLoadCallback together with the range it was asked for.
     */
    fun loadEvents() {
        val begin = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        begin.timeInMillis = startTimeMillis()
        val dateRange = createDateRange(begin)

        val start = dateRange.start.timeInMillis
        val end = dateRange.end.timeInMillis

        val viewModel = calendarViewModel
        val hideDeclined = currentTheme.hideDeclinedEvents
        viewModel.loadEvents(
            currentTheme.calendarsToDisplay,
            hideDeclined,
            start,
            end,
            DayAndWeekLoadCallback(this, dateRange)
        )
    }

    fun hasChanges(): Boolean {
        // A widget being configured for the first time counts as changed, so leaving it always
        // asks first.
        if (isConfigureAction()) return true
        // Compares the edited theme with the loaded one using equals.
        return currentTheme != original
    }

    open fun printCalendar() {
        // "print" is the Context.PRINT_SERVICE name; the job is submitted with the default print
        // attributes (null).
        val printManager = getSystemService("print") as PrintManager
        printManager.print("CalendarWidgetPrint", printAdapter(), null)
    }

    /** The print adapter of the preview's days: one page with the widget's theme and events. */
    fun printAdapter(): PdfPrintAdapter {
        // The printout uses the same range and title as the preview header.
        val begin = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        begin.timeInMillis = startTimeMillis()
        val dateRange = createDateRange(begin)
        val weekTitle = formatRangeTitle(dateRange, formatBuilder, formatter)
        // Prints from a copy of the theme taken now.
        val printTheme = currentTheme.copy()

        val events = events

        val premium = isPremium()

        val previewPageData = PreviewPageData(
            this,
            printTheme,
            events,
            weekTitle,
            timezone,
            dateRange,
            premium
        )

        // Name is "widget_" plus the current local date and time in %tF and %tT form with the "T"
        // between them removed, then ".pdf".
        val fileName =
            "widget_" + String.format(Locale.ROOT, "%tFT%<tT", Calendar.getInstance()).replace("T", "") + ".pdf"

        return PdfPrintAdapter(previewPageData, fileName)
    }

    /**
     * Opens the dialog for naming a new preset, or shows an error dialog when presets are not
     * allowed. The new id is the last stored id plus one: ids "3*&_5*&_8" give 9, and a single
     * stored "4" gives 5. With no stored ids, Int.MIN_VALUE is handed to PresetSaveClickListener
     * together with the current id and name strings.
     */
    fun newPreset() {
        if (!isPresetAllowed()) {
            val errorBuilder = MaterialAlertDialogBuilder(this)
            errorBuilder.setMessage(R.string.preset_save_error)
            errorBuilder.setNegativeButton(android.R.string.cancel, null)
            errorBuilder.show()
            return
        }
        val ok = getString(android.R.string.ok)
        val cancel = getString(android.R.string.cancel)
        val preferences = presetPreferences()
        val idString = preferences.getString("day_and_week_widget_preset_ids", null)
        val namesString = preferences.getString("day_and_week_widget_preset_names", null)
        val lastPresetId: Int = if (idString != null) {
            val ids: Array<String> = if (idString.contains("*&_")) {
                // dropLastWhile removes the empty piece a trailing separator would leave, so the
                // last element is a real id.
                Regex(Pattern.quote("*&_")).split(idString, 0).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
            } else {
                arrayOf(idString)
            }
            Integer.parseInt(ids[ids.size - 1]) + 1
        } else {
            Int.MIN_VALUE
        }
        // Inflated without a parent because the dialog becomes its parent through setView.
        val thisView = layoutInflater.inflate(R.layout.new_preset, null)
        val nameEditText = thisView.findViewById<EditText>(R.id.preset_name_edittext)
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.create_preset)
        builder.setPositiveButton(
            ok,
            PresetSaveClickListener(this, preferences, lastPresetId, nameEditText, namesString, idString, 0)
        )
        builder.setNegativeButton(cancel, null)
        builder.setView(thisView)
        val dialog = builder.create()
        // Name edits and the dialog's show event are passed to PresetNameWatcher and
        // DisableButtonOnShowListener.
        nameEditText.addTextChangedListener(PresetNameWatcher(dialog, 0))
        dialog.setOnShowListener(DisableButtonOnShowListener(0))
        dialog.show()
    }

    /**
     * Saves the current theme for this widget with the chosen size index. On API 33 and above it
     * also resets a stored scale factor to -1, writing only when a different value is stored. Then
     * it asks the widget to redraw.
     */
    fun saveWidget(widgetSize: Int) {
        WidgetThemeLoader.saveMonthTheme(this, currentTheme, prefs, widgetId, widgetSize)
        if (Build.VERSION.SDK_INT >= 33) {
            val scaleFactorKey = String.format("appwidget%d_scale_factor", widgetId)
            if (prefs.getFloat(scaleFactorKey, -1.0f) != -1.0f) {
                val editor = prefs.edit()
                editor.putFloat(scaleFactorKey, -1.0f)
                editor.apply()
            }
        }
        onWidgetSaved()
    }

    /**
     * Open so subclasses can do more when the upgrade views are shown or hidden.
     */
    open fun onUpgradeHiddenChanged(hidden: Boolean) {
        setUpgradeHidden(hidden)
    }

    /**
     * Back asks for confirmation when there are unsaved edits, and otherwise leaves through the
     * default handling.
     */
    final override fun onBackPressed() {
        if (hasChanges()) {
            confirmDiscardChanges()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Builds the screen. The wallpaper palette is applied before super.onCreate so the views
     * inflate with it. The launch counter is bumped, dialogs restored after a recreation are
     * closed, calendar permission is requested and the subclass hook runs. Then the zone is
     * resolved, the views are bound, the saved theme is loaded and the preview model and view
     * model are seeded. Theme collection starts, the first event load is requested and the toolbar
     * is styled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        PaletteUtils.applyWallpaperTheme(this)
        super.onCreate(savedInstanceState)
        premiumVersionOnlyError = resources.getString(R.string.premium_version_only_error)

        val preferences = AppPreferences.getPreferences(this)
        // Incremented on every onCreate, including recreations such as rotation.
        val launchCount = preferences.getInt("launch_count", 0) + 1
        val editor = preferences.edit()
        editor.putInt("launch_count", launchCount)
        editor.apply()

        if (savedInstanceState != null) {
            dismissColorPickers()

            val fragmentManager = supportFragmentManager
            val visibleCalendarsFragment =
                fragmentManager.findFragmentByTag("VisibleCalendarsFragment") as DialogFragment?
            if (visibleCalendarsFragment != null) {
                visibleCalendarsFragment.dismiss()
                fragmentManager.beginTransaction().remove(visibleCalendarsFragment).commit()
            }
        }

        if (Build.VERSION.SDK_INT >= 33) {
            // The handler is given the configure-action flag as it stands at creation.
            onBackPressedCallback = OnBackPressedHandler(this, isConfigureAction(), 1)
            onBackPressedDispatcher.addCallback(onBackPressedCallback as OnBackPressedCallback)
        }

        if (ContextCompat.checkSelfPermission(this, calendarPermissions[0]) != 0 ||
            ContextCompat.checkSelfPermission(this, calendarPermissions[1]) != 0
        ) {
            // Asks for both calendar permissions when either is missing; code 100 returns to
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, calendarPermissions, 100)
        }

        // Runs before the zone and binding exist, so a subclass override cannot use either yet.
        setupExtras()

        timezone = (timeZoneSourceLazy.value as TimeZoneSource).getTimeZoneId(null)
        todayCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        CalendarUtils.normalize(todayCalendar)

        // Inflated without a root and attached later through setContentView.
        val view = layoutInflater.inflate(R.layout.day_and_week_widget_settings_activity, null, false)

        // Looks up a child view and fails like generated view binding code when it is absent
        fun findRequiredView(parent: View, id: Int): View =
            CompatHelpers.findViewByIdRecursive(parent, id) ?: throw NullPointerException(
                "Missing required view with ID: " + parent.resources.getResourceName(id)
            )

        val advancedView = findRequiredView(view, R.id.advanced)
        val advancedRoot = advancedView as FrameLayout
        val autoAdvancingSwitch =
            findRequiredView(advancedView, R.id.auto_advancing_checkbox) as MaterialSwitch
        val emptyCellTapSpinner =
            findRequiredView(advancedView, R.id.empty_cell_tap_spinner) as AppCompatSpinner
        // Lookups whose result is unused still throw when the layout lacks that view, so they
        // check the layout has it.
        findRequiredView(advancedView, R.id.tapLabel) as TextView
        val tapSpinner = findRequiredView(advancedView, R.id.tap_spinner) as AppCompatSpinner
        findRequiredView(advancedView, R.id.tapSpinnerGroup) as LinearLayout
        val widgetSizeSpinner =
            findRequiredView(advancedView, R.id.widget_size_spinner) as AppCompatSpinner
        findRequiredView(advancedView, R.id.widgetSizeTrackingGroup) as LinearLayout
        // The advanced section's FrameLayout serves as both root and container; onCreate hides it
        // as the initial tab state.
        val spinnerGroup = SpinnerGroupBinding()
        spinnerGroup.root = advancedRoot
        spinnerGroup.container = advancedRoot
        spinnerGroup.autoAdvancingSwitch = autoAdvancingSwitch
        spinnerGroup.emptyCellTapSpinner = emptyCellTapSpinner
        spinnerGroup.tapSpinner = tapSpinner
        spinnerGroup.widgetSizeSpinner = widgetSizeSpinner

        val appBar = WidgetConfig.bind(findRequiredView(view, R.id.appbar))
        val bottomContainer = findRequiredView(view, R.id.bottom_container) as LinearLayout
        val contents = findRequiredView(view, R.id.contents) as FrameLayout

        val generalView = findRequiredView(view, R.id.general)
        val alldayEventDisplaySpinner =
            findRequiredView(generalView, R.id.allday_event_display_spinner) as AppCompatSpinner
        findRequiredView(generalView, R.id.alldayEventLinesGroup) as LinearLayout
        val calendarsToDisplayButton =
            findRequiredView(generalView, R.id.calendars_to_display_button) as MaterialButton
        findRequiredView(generalView, R.id.drawTimedEventsAsAlldayGroup) as LinearLayout
        findRequiredView(generalView, R.id.end_hour_group) as LinearLayout
        val endHourText = findRequiredView(generalView, R.id.end_hour_textview) as TextView
        val filterDuplicateEventsSwitch =
            findRequiredView(generalView, R.id.filter_duplicate_events_checkbox) as MaterialSwitch
        val generalRoot = generalView as FrameLayout
        val hideDeclinedEventsSwitch =
            findRequiredView(generalView, R.id.hide_declined_events_checkbox) as MaterialSwitch
        val indentEventsSwitch =
            findRequiredView(generalView, R.id.indent_events_base_time_checkbox) as MaterialSwitch
        findRequiredView(generalView, R.id.overlappingEventDisplayGroup) as LinearLayout
        val overlappingEventDisplaySpinner =
            findRequiredView(generalView, R.id.overlapping_event_display_spinner) as AppCompatSpinner
        val showDateSwitch = findRequiredView(generalView, R.id.show_date_checkbox) as MaterialSwitch
        val showVisibleHoursOnlySwitch =
            findRequiredView(generalView, R.id.show_visible_hours_only_checkbox) as MaterialSwitch
        val showWeekNumberSwitch =
            findRequiredView(generalView, R.id.show_week_number_checkbox) as MaterialSwitch
        findRequiredView(generalView, R.id.start_hour_group) as LinearLayout
        val startHourText = findRequiredView(generalView, R.id.start_hour_textview) as TextView
        val thresholdText = findRequiredView(generalView, R.id.threshold) as TextView
        findRequiredView(generalView, R.id.threshold_group) as LinearLayout
        val thresholdSeekBar = findRequiredView(generalView, R.id.threshold_seekbar) as AppCompatSeekBar
        val timedEventAsAlldaySpinner =
            findRequiredView(generalView, R.id.timed_event_as_allday_spinner) as AppCompatSpinner
        val use24HSwitch = findRequiredView(generalView, R.id.use_24h_checkbox) as MaterialSwitch
        findRequiredView(generalView, R.id.viewSettingsGroup) as LinearLayout
        val viewSettingsSpinner =
            findRequiredView(generalView, R.id.view_settings_spinner) as AppCompatSpinner
        val weekNumberStandardGroup =
            findRequiredView(generalView, R.id.weekNumberStandardGroup) as LinearLayout
        val weekNumberStandardSpinner =
            findRequiredView(generalView, R.id.week_number_standard_spinner) as AppCompatSpinner
        val weekStartDaysSpinner =
            findRequiredView(generalView, R.id.week_start_days) as AppCompatSpinner
        val weekStartsGroup = findRequiredView(generalView, R.id.weekStartsGroup) as LinearLayout
        // Arguments are positional and must follow the binding's constructor order; generalRoot is
        // passed both as root and as generalContainer.
        val dayAndWeek = DayAndWeekBinding(
            generalRoot, alldayEventDisplaySpinner, calendarsToDisplayButton, endHourText,
            filterDuplicateEventsSwitch, generalRoot, hideDeclinedEventsSwitch, indentEventsSwitch,
            overlappingEventDisplaySpinner, showDateSwitch, showVisibleHoursOnlySwitch,
            showWeekNumberSwitch, startHourText, thresholdText, thresholdSeekBar,
            timedEventAsAlldaySpinner, use24HSwitch, viewSettingsSpinner, weekNumberStandardGroup,
            weekNumberStandardSpinner, weekStartDaysSpinner, weekStartsGroup
        )

        val widget = WidgetViewHolder.bind(findRequiredView(view, R.id.preview))
        val tabs = findRequiredView(view, R.id.tabs) as TabLayout

        val themeView = findRequiredView(view, R.id.theme)
        val adjustTextColorSwitch =
            findRequiredView(themeView, R.id.adjust_text_color_checkbox) as MaterialSwitch
        val alphaSeekBar = findRequiredView(themeView, R.id.alphaSeekBar) as AppCompatSeekBar
        val alphaValue = findRequiredView(themeView, R.id.alphaValue) as TextView
        val blurContainer = findRequiredView(themeView, R.id.blurContainer) as LinearLayout
        val blurSeekBar = findRequiredView(themeView, R.id.blurSeekBar) as AppCompatSeekBar
        val blurValue = findRequiredView(themeView, R.id.blurValue) as TextView
        val colorSchemeSpinner =
            findRequiredView(themeView, R.id.color_scheme_spinner) as AppCompatSpinner
        val colorSchemesGroup = findRequiredView(themeView, R.id.color_schemes_group) as LinearLayout
        val customBackgroundImageButton =
            findRequiredView(themeView, R.id.custom_background_image_picker_button) as MaterialButton
        val dayLabelsBgColorGroup =
            findRequiredView(themeView, R.id.dayLabelsBgColorGroup) as LinearLayout
        findRequiredView(themeView, R.id.dayLabelsTextColorGroup) as LinearLayout
        val dayOfWeekBgColorPanel =
            findRequiredView(themeView, R.id.day_of_week_bg_color_panel) as ColorPanelView
        val dayOfWeekTextColorPanel =
            findRequiredView(themeView, R.id.day_of_week_text_color_panel) as ColorPanelView
        val dimPastEventsSwitch =
            findRequiredView(themeView, R.id.dim_past_events_checkbox) as MaterialSwitch
        val drawBgOverSkinSwitch =
            findRequiredView(themeView, R.id.draw_bg_over_skin_checkbox) as MaterialSwitch
        val drawBgOverSkinGroup =
            findRequiredView(themeView, R.id.draw_bg_over_skin_group) as LinearLayout
        findRequiredView(themeView, R.id.eventColorHighlightGroup) as LinearLayout
        val eventColorHighlightSpinner =
            findRequiredView(themeView, R.id.event_color_highlight_spinner) as AppCompatSpinner
        val eventColorPanel = findRequiredView(themeView, R.id.event_color_panel) as ColorPanelView
        val headerColorPanel = findRequiredView(themeView, R.id.header_color_panel) as ColorPanelView
        val headerColorPanelGroup =
            findRequiredView(themeView, R.id.header_color_panel_group) as LinearLayout
        findRequiredView(themeView, R.id.headerTextColorGroup) as LinearLayout
        val headerTextColorPanel =
            findRequiredView(themeView, R.id.header_text_color_panel) as ColorPanelView
        val highlightTodayDayOfWeekSwitch =
            findRequiredView(themeView, R.id.highlight_today_day_of_week_checkbox) as MaterialSwitch
        val hourBgColorGroup = findRequiredView(themeView, R.id.hourBgColorGroup) as LinearLayout
        val sideColumnBgColorPanel =
            findRequiredView(themeView, R.id.hour_bg_color_panel) as ColorPanelView
        findRequiredView(themeView, R.id.hourTextColorGroup) as LinearLayout
        val hourTextColorPanel =
            findRequiredView(themeView, R.id.hour_text_color_panel) as ColorPanelView
        val linePanel = findRequiredView(themeView, R.id.line_color_panel) as ColorPanelView
        val primaryBgColorGroup =
            findRequiredView(themeView, R.id.primaryBgColorGroup) as LinearLayout
        val primaryBgColorPanel =
            findRequiredView(themeView, R.id.primary_bg_color_panel) as ColorPanelView
        val secondaryBgColorGroup =
            findRequiredView(themeView, R.id.secondaryBgColorGroup) as LinearLayout
        val secondaryBgColorPanel =
            findRequiredView(themeView, R.id.secondary_bg_color_panel) as ColorPanelView
        val themeSpinner = findRequiredView(themeView, R.id.theme_spinner) as AppCompatSpinner
        val themeRoot = themeView as FrameLayout
        findRequiredView(themeView, R.id.titleLabel) as TextView
        val titleSeekBar = findRequiredView(themeView, R.id.titleSeekBar) as AppCompatSeekBar
        val titleSizeValue = findRequiredView(themeView, R.id.titleSizeValue) as TextView
        val todayColorPanel = findRequiredView(themeView, R.id.today_color_panel) as ColorPanelView
        val useCustomBackgroundSwitch =
            findRequiredView(themeView, R.id.use_custom_background_checkbox) as MaterialSwitch
        val useCustomBackgroundGroup =
            findRequiredView(themeView, R.id.use_custom_background_container) as LinearLayout
        val useDoubleHeaderSwitch =
            findRequiredView(themeView, R.id.use_double_header_checkbox) as MaterialSwitch
        // Positional like the binding above: themeRoot fills both the root slot and the
        // themeContainer slot that onCreate hides.
        val colorPanels = ColorPanelsBinding(
            themeRoot, adjustTextColorSwitch, alphaSeekBar, alphaValue, blurContainer, blurSeekBar,
            blurValue, colorSchemeSpinner, colorSchemesGroup, customBackgroundImageButton,
            dayLabelsBgColorGroup, dayOfWeekBgColorPanel, dayOfWeekTextColorPanel,
            dimPastEventsSwitch, drawBgOverSkinSwitch, drawBgOverSkinGroup,
            eventColorHighlightSpinner, eventColorPanel, headerColorPanel, headerColorPanelGroup,
            headerTextColorPanel, highlightTodayDayOfWeekSwitch, hourBgColorGroup,
            sideColumnBgColorPanel, hourTextColorPanel, linePanel, primaryBgColorGroup,
            primaryBgColorPanel, secondaryBgColorGroup, secondaryBgColorPanel, themeSpinner,
            themeRoot, titleSeekBar, titleSizeValue, todayColorPanel, useCustomBackgroundSwitch,
            useCustomBackgroundGroup, useDoubleHeaderSwitch
        )

        val upgradeButton = findRequiredView(view, R.id.upgrade) as MaterialButton
        val upgradeDivider = findRequiredView(view, R.id.upgrade_button_divider) as MaterialDivider
        val root = view as LinearLayout
        binding = DayAndWeekActivityBinding(
            root, spinnerGroup, appBar, bottomContainer, contents,
            dayAndWeek, widget, tabs, colorPanels, upgradeButton, upgradeDivider
        )
        // The view tree becomes the content only after all required lookups have passed.
        setContentView(binding!!.root as LinearLayout)

        val starter = intent
        if (starter != null) {
            // Must be read before the saved theme is loaded, since the prefs keys are per widget
            // id.
            widgetId = starter.getIntExtra("appWidgetId", -1)
        }
        original = WidgetThemeLoader.loadMonthTheme(this, prefs, widgetId)

        // One copy is shared by the preview model and the view model, while `original` keeps the
        // saved values for hasChanges.
        val theme = original.copy()
        // The model starts with zero size.
        val coordinator = WeekView(this, theme, 0, 0, timezone)
        coordinator.syncSettings()
        dayAndWeekModelCoordinator = coordinator

        calendarViewModel.setTheme(theme)

        // Collection runs in lifecycleScope and stops when the activity is destroyed.
        lifecycleScope.launch { ThemeFlowCollector(this@DayAndWeekWidgetSettingsActivityBase).collectSettings() }

        // Initial tab state: general settings shown, the theme and advanced sections hidden.
        dayAndWeek.generalContainer.visibility = View.VISIBLE
        colorPanels.themeContainer.visibility = View.GONE
        (spinnerGroup.container as FrameLayout).visibility = View.GONE

        val header = widget.header as PreviewHeaderBinding
        (header.prev as ImageView).visibility = View.VISIBLE
        (header.next as ImageView).visibility = View.VISIBLE
        (header.today as ImageView).visibility = View.VISIBLE
        (header.setting as ImageView).visibility = View.VISIBLE

        // Title size slider runs from 0 to 30.
        colorPanels.titleSeekBar.max = 30

        tabs.addOnTabSelectedListener(TabSelectedListener(this, 0))

        val begin = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        begin.timeInMillis = startTimeMillis()
        CalendarUtils.normalize(begin)
        val numOfDays = currentTheme.numOfDays

        // First event request for the stored range; events arrive through the load callback.
        loadEvents()

        (widget.rootView as RelativeLayout).viewTreeObserver.addOnGlobalLayoutListener(
            GlobalLayoutDispatcher(this, 1)
        )

        // Resolved before the menu is built, because onCreateOptionsMenu tints the icons with it.
        themeColor = PaletteUtils.resolveThemeColor(this, android.R.attr.textColorPrimary)
        val toolbar = appBar.toolbar
        toolbar.setNavigationIcon(R.drawable.outline_close_24)

        // SRC_ATOP recolours the icon's visible pixels and keeps its shape.
        toolbar.navigationIcon?.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
        setSupportActionBar(toolbar)

        val appBarLayout = appBar.appBar
        PaletteUtils.applyAppBarColor(this, appBarLayout, SurfaceColors.SURFACE_2.getColor(this))

        // Empty title so only the toolbar's icons and menu show.
        supportActionBar?.title = ""

        PaletteUtils.applyEdgeToEdge(this, appBarLayout, bottomContainer)
    }

    /**
     * Inflates the menu, hides Load when no presets exist and hides save-current and delete while
     * no preset is selected, then tints every icon with themeColor.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.month_widget_settings_menu, menu)

        val names = presetPreferences().getString("day_and_week_widget_preset_names", null)

        optionsMenu = menu

        if (names == null) {
            menu.findItem(R.id.load).isVisible = false
        }

        if (currentPresetId == 0) {
            menu.findItem(R.id.save_current_preset).isVisible = false
            menu.findItem(R.id.delete_current_preset).isVisible = false
        }

        val menuItemCount = menu.size()
        for (i in 0 until menuItemCount) {
            val drawable = menu.getItem(i).icon
            if (drawable != null) {
                // mutate() gives this drawable its own state, so the tint does not reach other
                // uses of the same resource.
                drawable.mutate()
                drawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_ATOP)
            }
        }

        return true
    }

    override fun onPause() {
        super.onPause()
        onPauseActivity()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the binding releases the views; later `binding!!` calls would throw.
        binding = null
    }

    /**
     * Handles the toolbar and menu items and returns true for every id, including ones not matched
     * here.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        // The close icon follows the same discard check as back.
        if (itemId == android.R.id.home) {
            if (hasChanges()) {
                confirmDiscardChanges()
            } else {
                finish()
            }
        } else if (itemId == R.id.create_preset) {
            newPreset()
        } else if (itemId == R.id.save_current_preset) {
            if (!isPresetAllowed()) {
                val errorBuilder = MaterialAlertDialogBuilder(this)
                errorBuilder.setMessage(R.string.preset_save_error)
                errorBuilder.setNegativeButton(android.R.string.cancel, null)
                errorBuilder.show()
            } else {
                val preferences = presetPreferences()
                if (currentPresetId != 0) {
                    // The widget-size selection is saved along with the preset theme.
                    val selectedItemPosition =
                        ((binding!!.spinnerGroup as SpinnerGroupBinding).widgetSizeSpinner as AppCompatSpinner)
                            .selectedItemPosition
                    val names = preferences.getString("day_and_week_widget_preset_names", null)
                    val ids = preferences.getString("day_and_week_widget_preset_ids", null)
                    // Splitting a string without the separator yields it alone, so this also works
                    // with a single stored preset.
                    val idsArray = Regex(Pattern.quote("*&_")).split(ids!!, 0)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    val namesArray = Regex(Pattern.quote("*&_")).split(names!!, 0)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Finds the list position of the current preset so the toast can name it.
                    var index = -1
                    for (i in idsArray.indices) {
                        if (Integer.parseInt(idsArray[i]) == currentPresetId) {
                            index = i
                            break
                        }
                    }
                    // The preset theme is stored in the preset file under the preset id, the same
                    // way saveWidget stores a widget theme under the widget id.
                    WidgetThemeLoader.saveMonthTheme(
                        this, currentTheme, preferences, currentPresetId, selectedItemPosition
                    )
                    val savedMessage = resources.getString(R.string.preset_saved)
                    Toast.makeText(
                        this,
                        String.format(savedMessage, namesArray[index]),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // With no current preset, saving becomes creating a new one.
                    newPreset()
                }
                onPresetSaved()
            }
        } else if (itemId == R.id.load) {
            // The current calendar selection is captured here and handed to the load listener.
            val calendarsToDisplay = currentTheme.calendarsToDisplay
            val ok = getString(android.R.string.ok)
            val cancel = getString(android.R.string.cancel)
            val preferences = presetPreferences()
            val savedPresets = preferences.getString("day_and_week_widget_preset_names", null)
            val savedIds = preferences.getString("day_and_week_widget_preset_ids", null)

            if (savedPresets != null && savedIds != null) {
                val presets: Array<String> = if (savedPresets.contains("*&_")) {
                    Regex(Pattern.quote("*&_")).split(savedPresets, 0)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    arrayOf(savedPresets)
                }

                val selectedIds: Array<String> = if (savedIds.contains("*&_")) {
                    Regex(Pattern.quote("*&_")).split(savedIds, 0)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    arrayOf(savedIds)
                }

                val adapter = ArrayAdapter(
                    this,
                    android.R.layout.simple_list_item_1,
                    presets
                )

                val builder = MaterialAlertDialogBuilder(this)
                builder.setPositiveButton(ok, null)
                builder.setNegativeButton(cancel, null)
                // Names and ids are parallel lists, so a tapped position maps to the preset's id;
                // PresetLoadClickListener handles the choice.
                builder.setAdapter(
                    adapter,
                    PresetLoadClickListener(this, presets, selectedIds, calendarsToDisplay, 0)
                )
                builder.show()
            }
        } else if (itemId == R.id.delete_current_preset) {
            var selectedName: String? = null
            // The item is hidden while currentPresetId is 0 (onCreateOptionsMenu and
            // updateMenuItems), so the lookup runs for a selected preset.
            if (currentPresetId != 0) {
                val preferences = presetPreferences()
                val names = preferences.getString("day_and_week_widget_preset_names", null)
                val ids = preferences.getString("day_and_week_widget_preset_ids", null)
                val namesArray: Array<String> = if (names!!.contains("*&_")) {
                    Regex(Pattern.quote("*&_")).split(names, 0)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    arrayOf(names)
                }
                val idsArray: Array<String> = if (ids!!.contains("*&_")) {
                    Regex(Pattern.quote("*&_")).split(ids, 0)
                        .dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    arrayOf(ids)
                }
                val len = namesArray.size
                // With one stored preset its name is used without comparing ids.
                if (len == 1) {
                    selectedName = namesArray[0]
                } else {
                    for (i in 0 until len) {
                        if (Integer.parseInt(idsArray[i]) == currentPresetId) {
                            selectedName = namesArray[i]
                            break
                        }
                    }
                }
            }
            val alert = getString(R.string.preset_delete_alert)
            val message = String.format(alert, selectedName)
            // Confirming is handled by DialogClickListener variant 1.
            val clk = DialogClickListener(this, 1)
            val builder = MaterialAlertDialogBuilder(this)
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok, clk)
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show()
        } else if (itemId == R.id.print) {
            printCalendar()
        }

        return true
    }

    /**
     * Only the first result is checked. A granted calendar request (100) reloads events. A granted
     * storage request (200) shows the cached background or, when none is cached, starts a load and
     * clears the image.
     */
    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == 100 && grantResults.isNotEmpty() && grantResults[0] == 0) {
            permissionGranted = true
            loadEvents()
        } else if (requestCode == 200 && grantResults.isNotEmpty() && grantResults[0] == 0) {
            val sourceImage = (binding!!.widget as WidgetViewHolder).source as ImageView
            var result = backgroundBitmap
            if (result == null) {
                loadBackgroundImage(reload = true)
                result = null
            }
            sourceImage.setImageBitmap(result)
        }
    }

    /**
     * Subclass hook run in onCreate before the zone, the binding and the saved theme are set up.
     */
    open fun setupExtras() {}

    /**
     * "Keep editing" only closes the dialog; "discard" goes to DialogClickListener variant 0. The
     * title depends on whether a new widget is being configured.
     */
    fun confirmDiscardChanges() {
        val titleResId =
            if (isConfigureAction()) R.string.discard_widget_title else R.string.discard_widget_changes_title
        val clk = DialogClickListener(this, 0)
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(titleResId)
        builder.setPositiveButton(R.string.keep_editing, null)
        builder.setNegativeButton(R.string.discard, clk)
        builder.show()
    }

    /**
     * Skipped for good once the "dont_show_minutes_error_message" preference is true; the neutral
     * button goes to DialogClickListener variant 3.
     */
    fun showMinutesErrorIfNeeded() {
        if (prefs.getBoolean("preferences_dont_show_minutes_error_message", false)) {
            return
        }
        val clk = DialogClickListener(this, 3)
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(R.string.minutes_set_error_message)
        builder.setPositiveButton(android.R.string.ok, null)
        builder.setNeutralButton(R.string.dont_show_again, clk)
        builder.show()
    }

    /**
     * Opens a clock-mode time picker prefilled with the visible-hours start or end in the theme's
     * 12/24-hour format; the tag tells the two pickers apart, and the chosen time goes to
     * TimePickerClickListener with the same flag.
     */
    fun showTimePicker(isStartTime: Boolean) {
        val hour = (if (isStartTime) startTime else endTime).hour
        val minute = (if (isStartTime) startTime else endTime).minute
        val tag = if (isStartTime) "startHourFrag" else "endHourFrag"
        val timeFormat = if (currentTheme.use24H) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H
        val builder = MaterialTimePicker.Builder()
        builder.setHour(hour)
        builder.setMinute(minute)
        builder.setTimeFormat(timeFormat)
        builder.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
        val materialTimePicker = builder.build()
        materialTimePicker.addOnPositiveButtonClickListener(
            TimePickerClickListener(isStartTime, this, materialTimePicker, 0)
        )
        materialTimePicker.show(supportFragmentManager, tag)
    }

    /**
     * The image picker button is shown only for themes 5 and up with the custom background switch
     * on.
     */
    fun updateCustomImageButton(theme: Int) {
        val colorPanels = binding!!.colorPanels as ColorPanelsBinding
        if (currentTheme.useCustomBackground && theme >= 5) {
            colorPanels.customBackgroundImageButton.visibility = View.VISIBLE
        } else {
            colorPanels.customBackgroundImageButton.visibility = View.GONE
        }
    }

    /**
     * Threshold controls are enabled only when overlappingEventsDisplay is 0; then the indent
     * switch is re-evaluated.
     */
    fun updateWeekStartState() {
        val enable = currentTheme.overlappingEventsDisplay == 0
        val dayAndWeek = binding!!.dayAndWeek as DayAndWeekBinding
        dayAndWeek.thresholdSeekBar.isEnabled = enable
        dayAndWeek.thresholdText.isEnabled = enable
        updateWeekStartEnabled()
    }

    /**
     * Indenting needs both overlappingEventsDisplay 0 and the visible-hours-only option.
     */
    fun updateWeekStartEnabled() {
        val dayAndWeek = binding!!.dayAndWeek as DayAndWeekBinding
        if (currentTheme.overlappingEventsDisplay == 0 && currentTheme.showVisibleHoursOnly) {
            dayAndWeek.indentEventsSwitch.isEnabled = true
        } else {
            dayAndWeek.indentEventsSwitch.isEnabled = false
        }
    }

    /**
     * Applies the same visibility rules as onCreateOptionsMenu after presets change, and also
     * shows the items again; it does nothing before the menu exists.
     */
    fun updateMenuItems() {
        if (!::optionsMenu.isInitialized) return
        val preferences = presetPreferences()
        if (preferences.getString("day_and_week_widget_preset_names", null) != null) {
            optionsMenu.findItem(R.id.load).isVisible = true
        } else {
            optionsMenu.findItem(R.id.load).isVisible = false
        }
        if (currentPresetId != 0) {
            optionsMenu.findItem(R.id.save_current_preset).isVisible = true
            optionsMenu.findItem(R.id.delete_current_preset).isVisible = true
        } else {
            optionsMenu.findItem(R.id.save_current_preset).isVisible = false
            optionsMenu.findItem(R.id.delete_current_preset).isVisible = false
        }
    }

    companion object {
        const val ZERO = 0

        /**
         * Shows or clears an error icon on the spinner's selected row when that row is a TextView;
         * a null error clears it, and other views are left alone.
         */
        @JvmStatic
        fun setSpinnerError(
            base: DayAndWeekWidgetSettingsActivityBase,
            spinner: AppCompatSpinner,
            error: String?
        ) {
            val selectedView = spinner.selectedView as? TextView
            selectedView?.error = error
        }

        /**
         * Same as setSpinnerError.
         */
        @JvmStatic
        fun bindSpinner(base: DayAndWeekWidgetSettingsActivityBase, spinner: AppCompatSpinner, error: String?) =
            setSpinnerError(base, spinner, error)

        /**
         * Fades the background image in from 0 over 1500 ms while its tag is null, otherwise from
         * 0.8 over 500 ms.
         */
        @JvmStatic
        fun animateSourceImage(base: DayAndWeekWidgetSettingsActivityBase) {
            val startAlpha =
                if (((base.binding!!.widget as WidgetViewHolder).source as ImageView).tag == null) 0.0f else 0.8f
            val duration =
                if (((base.binding!!.widget as WidgetViewHolder).source as ImageView).tag == null) 1500L else 500L
            val sourceImage = (base.binding!!.widget as WidgetViewHolder).source as ImageView
            val animator = ObjectAnimator.ofFloat(sourceImage, "alpha", startAlpha, 1.0f).apply {
                setDuration(duration)
            }
            animator.start()
        }

        /**
         * Puts the error on the first child of the panel's parent when that child is a TextView;
         * the parent must be a ViewGroup or the cast throws.
         */
        @JvmStatic
        fun setPanelError(colorPanel: ColorPanelView, error: String?) {
            val group = colorPanel.parent as ViewGroup
            val firstChild = group.getChildAt(0) as? TextView
            firstChild?.error = error
        }
    }
}
