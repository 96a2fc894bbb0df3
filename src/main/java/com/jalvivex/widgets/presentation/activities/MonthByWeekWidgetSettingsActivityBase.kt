/*
 * Backs the settings screen of one month or multi-week widget, edited through a live preview.
 * onCreate binds every view by hand, reads the widget id and provider class from the intent, sets
 * timezone, and calls setupViews. setupViews loads the saved theme into CalendarViewModel, fills
 * the controls through populateFromTheme, and only then attaches the numbered listener classes.
 * After that, each edit replaces the view-model theme and ends in refreshWidget, which compares
 * the theme with originalTheme and redraws the preview through MonthByWeekView. saveTheme writes
 * the widget preferences and broadcasts an update to the provider. Presets live in a separate
 * preferences file as parallel name and id strings joined by "*&_".
 */
package com.jalvivex.widgets.presentation.activities

import afzkl.development.colorpickerview.view.ColorPanelView
import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import app.actions.ResultCallback
import app.calendar.CalendarEvent
import app.calendar.CalendarUtils
import app.calendar.WidgetSettingsFactory
import app.calendar.list.WidgetThemeLoader
import app.calendar.month.CoordinatorBuilder
import app.calendar.month.MonthByWeekView
import app.calendar.viewmodel.CalendarViewModel
import app.color.PaletteUtils
import app.compat.NightModeController
import app.data.TimeZoneSource
import app.dialog.listeners.DismissClickListener
import app.layout.WidgetConfig
import app.permissions.PermissionResultListener
import app.preferences.WidgetSettingsClickListener
import app.time.DateFormatHolder
import app.ui.ColorPickerMainViews
import app.ui.ReminderBindings
import app.ui.SearchViewTransition
import app.ui.WidgetViewHolder
import app.widget.settings2.GlobalLayoutDispatcher
import app.widget.settings2.MonthByWeekFlowCollector
import app.widget.settings2.MonthByWeekSeekBarListener
import app.widget.settings2.MonthByWeekSwitchListener
import app.widget.settings2.OnBackPressedHandler
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import app.widget.settings2.MonthByWeekImageLoader
import app.widget.settings2.MonthByWeekImageUpdater
import app.widget.settings2.MonthByWeekPickerCallback
import android.content.Context
import android.print.PrintManager
import app.calendar.month.CalendarPrintAdapter
import app.calendar.month.PrintContext
import app.calendar.CalendarUtils as CalendarDefaults
import app.widget.settings2.DisableButtonOnShowListener
import app.widget.settings2.PresetLoadClickListener
import app.widget.settings2.PresetNameWatcher
import app.widget.settings2.PresetSaveClickListener
import app.widget.settings2.SettingsClickListener
import app.widget.settings2.SettingsDialogClickListener
import app.widget.settings2.SettingsValueSupplier
import app.widget.settings2.TabSelectedListener
import app.widget.settings2.TimePickerClickListener
import app.widget.settings2.WidgetSettingsItemSelectedListener
import app.widget.settings2.WidgetSettingsLazy
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.elevation.SurfaceColors
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.jalvivex.colorpicker.ColorPickerFragment
import com.jalvivex.core.presentation.designsystem.R as CoreR
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import databinding.ActivityBinding
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import util.DeviceCheck
import util.DisplayUtils

/**
 * The settings screen of the month and multi-week widgets: a live preview of the widget above the
 * general, theme and advanced option tabs; Save writes the widget's `appwidget%d_*` preferences and
 * redraws the widget. The suppression covers the locale-dependent String.format of the keys.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), PermissionResultListener {

    /**
     * refreshWidget sets this on every redraw that passes its size check. It is true while the
     * edited theme is not equal to originalTheme, so it only reflects the state at the last
     * redraw.
     */
    var hasChanges = false
    /**
     * The id of the preset last loaded or saved. 0 means none, and while it is 0
     * onCreateOptionsMenu and updatePresetMenu hide the save-current and delete items. Preset ids
     * read from the presets file are compared with this as numbers.
     */
    var currentPresetId = 0
    /** The events of the shown weeks, as the preview draws them; null until loaded. */
    var eventList: List<CalendarEvent>? = null
    /**
     * The background image of the translucent styles 7 and 8. updatePreviewStyle puts it into the
     * preview's bg view, and obtainPreviewBitmap starts a load when it is still null.
     * backgroundBitmap reads and writes this same field.
     */
    var previewBitmap: Bitmap? = null
    /**
     * This is assigned once in onCreate, before setContentView, and dropped in onDestroy. The !!
     * accesses throughout assume onCreate has already run.
     */
    var binding: ActivityBinding? = null

    /**
     * Until the launching intent supplies an ID, saves and update broadcasts would target
     * INVALID_APPWIDGET_ID.
     *
     * The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an unset id and a missing
     * intent extra look the same.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * The zone id from timeZoneSource. Every Calendar and Time this class builds uses it. The
     * calendar, settingsLazy and time lazies read it on first use and keep that zone afterwards,
     * so none of them may be touched before onCreate assigns it.
     */
    lateinit var timezone: String

    /**
     * The class name of the widget's provider, read from the widget's info in onCreate ("" for an
     * unknown widget id).
     */
    var componentName = ""

    /** The preview's size in pixels, measured at its first layout pass. */
    var cellWidth = 0
    /**
     * Both sizes stay 0 until the preview is measured. refreshWidget and loadPreviewBitmap do
     * nothing while either one is 0 or less, so the first real draw follows the first layout pass.
     */
    var cellHeight = 0

    /**
     * Holds the settings, events and week range of the preview grid. refreshWidget checks
     * isInitialized and returns early until this has been assigned, so setting options before that
     * point draws nothing.
     */
    lateinit var monthByWeekModelCoordinator: MonthByWeekView

    /**
     * Set in onCreate from CoreR.bool.tablet_config, before setupViews runs. setupViews picks the
     * maximum of the date and title size sliders from it.
     */
    var isTablet = false
    /**
     * Set in setupViews from the configuration's layout direction, before populateFromTheme runs.
     * populateFromTheme shows the LTR-arrows row only when this is true.
     */
    var isRtl = false

    /** The theme as loaded (or last saved); compared with the edited one to find unsaved changes. */
    lateinit var originalTheme: WidgetSettingsFactory

    /**
     * True when the provider class name contains "Week" (set in setupViews). getWeekCount then
     * takes the count from the name, updateVisibility hides the type row, and saveTheme passes it
     * to saveWeekTheme.
     */
    var autoWeeks = false
    var shouldRunOnStart = false
    /**
     * Guards the one-time refreshSettingsViews call of the first layout pass.
     */
    var actionRan = false
    /**
     * This becomes true in onCreate after the views are bound and the back callback is registered.
     */
    var isInitialized = false

    /**
     * Resolved from android.R.attr.textColorPrimary in onCreate. It tints the close icon and every
     * icon of the options menu, so it must be set before onCreateOptionsMenu runs.
     */
    var iconColor = 0

    /**
     * Registered with onBackPressedDispatcher only on Android 13 and later, and only once, in
     * onCreate. On other versions it stays null.
     */
    var onBackPressedCallback: OnBackPressedHandler? = null

    /**
     * Kept from onCreateOptionsMenu so updatePresetMenu can change item visibility later.
     * updatePresetMenu checks isInitialized and returns before the menu exists.
     */
    lateinit var menu: Menu

    /**
     * The view model that holds the theme being edited. getThemeVO reads its themeState on each
     * call, and every option change stores a new theme through setTheme.
     */
    val themeViewModelLazy = ViewModelLazy(
        CalendarViewModel::class,
        WidgetSettingsLazy(this, 4) as () -> ViewModelStore,
        WidgetSettingsLazy(this, 3) as () -> ViewModelProvider.Factory,
        WidgetSettingsLazy(this, 5) as () -> CreationExtras,
    )

    /**
     * The preferences the theme loader keeps for the process, which the widget's renderer reads too.
     * SYNCHRONIZED is spelled out here, but it is the same mode that plain lazy uses.
     */
    val preferencesLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { WidgetThemeLoader.getDefaultPreferences(this) }
    val widgetRepositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, WidgetSettingsLazy(this, 2))

    /**
     * Used as the theme spinner's entries in setupViews. The theme spinner's positions are the
     * theme numbers that updatePreviewStyle, getFrameDrawable and updateVisibility switch on.
     */
    val fontSizeEntriesLazy = lazy(SettingsValueSupplier(this, 9))
    /**
     * Used as the header spinner's entries. A position is stored as headerResourceIndex and mapped
     * to a frame drawable by getFrameDrawable.
     */
    val themeEntriesLazy = lazy(SettingsValueSupplier(this, 3))
    /**
     * Used as the widget size spinner's entries. setupViews offers only the first two of them
     * unless hasExplicitWidth is true.
     */
    val themeValuesLazy = lazy(SettingsValueSupplier(this, 4))
    /**
     * Entries of the tap spinner in the advanced tab. checkConfig treats any position above 0 as a
     * locked option.
     */
    val weekStartEntriesLazy = lazy(SettingsValueSupplier(this, 5))
    /**
     * Entries of the empty-cell tap spinner in the advanced tab. checkConfig treats any position
     * above 0 as a locked option.
     */
    val weekStartValuesLazy = lazy(SettingsValueSupplier(this, 6))
    /**
     * Entries of the word-wrap spinner in the theme tab.
     */
    val dateFormatEntriesLazy = lazy(SettingsValueSupplier(this, 7))
    /**
     * Read through minuteValues as the mutable list of event durations in minutes. getMinutesIndex
     * inserts missing values into it.
     */
    val calendarListLazy = lazy(SettingsValueSupplier(this, 8))
    /**
     * Read through minuteLabels as the mutable list of duration labels, at the same indexes as
     * minuteValues.
     */
    val previewRendererLazy = lazy(SettingsValueSupplier(this, 10))

    /**
     * Requested with BACKGROUND_READ_STORAGE_REQUEST, and only on versions below Android 13, when
     * a translucent theme needs an image from storage.
     */
    val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

    /**
     * A GetContent launcher, also exposed as imagePicker. It opens a content picker, and
     * MonthByWeekPickerCallback receives the chosen Uri. It is registered as a field initializer
     * because the Activity Result API needs registration before the activity is started.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.GetContent(), MonthByWeekPickerCallback(this))

    /**
     * Checked by requestPermissionsIfNeeded at indexes 0 and 1, so the count and order of these
     * two entries matter. onRequestPermissionsResult looks only at the first result, the read
     * permission.
     */
    val permissionsToRequest =
        arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")

    /**
     * Used as the type spinner's entries. Positions 0 to 3 mean 1 to 4 weeks and 4 means the month
     * grid, as getWeekCount reads them.
     */
    val calendarPermissionHelperLazy = lazy(SettingsValueSupplier(this, 12))
    /**
     * Read through dayNames as a String. getDatePattern hands it to the colour picker as the text
     * of its Default button.
     */
    val widgetManagerLazy = lazy(SettingsValueSupplier(this, 0))

    /** Posts the delayed preview refreshes of the seek bars; cleared in onPause. */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The refresh that the seek bars post with a delay. onPause removes it, so no redraw is left
     * pending once the activity is paused.
     */
    val pendingRunnable = Runnable { refreshWidget() }

    /**
     * The buffer that formatter writes into. Formatter appends, so getDateRangeText empties it
     * before each formatDateRange call.
     */
    private val keyboardState by lazy { StringBuilder(50) }
    private val formatter by lazy { Formatter(keyboardState, Locale.getDefault()) }
    /**
     * Reused by every getStartTime call. The lazy reads timezone once, so the zone cannot change
     * later.
     */
    private val calendar = lazy { Calendar.getInstance(TimeZone.getTimeZone(timezone)) }

    /**
     * The visible-hours start, returned by getTimeUtc. It is a Time in timezone, not in UTC.
     * populateFromTheme sets only its hour, minute and second, and updateTimeLabels formats only
     * the time part.
     */
    private val settingsLazy = lazy { Time(timezone) }
    /**
     * The visible-hours end, returned by getTimeInstance and filled in the same way as the start.
     */
    private val time = lazy { Time(timezone) }
    /**
     * Cast to ArrayList because getMinutesIndex inserts into it in place. Its values are kept
     * ascending, so a position here matches the spinner position.
     */
    private val minuteValues = lazy { calendarListLazy.value as ArrayList<Int> }
    /**
     * The duration spinner's adapter is built on this same list in setupViews. That is why labels
     * inserted by getMinutesIndex appear after notifyDataSetChanged.
     */
    private val minuteLabels = lazy { previewRendererLazy.value as ArrayList<String> }
    private val dayNames = lazy { widgetManagerLazy.value as String }

    /**
     * Injected by Koin. Its zone is read only once, in onCreate, into timezone.
     */
    private val timeZoneSource: TimeZoneSource by inject()

    /**
     * Shows the message on the spinner's selected item view when that view is a TextView. A
     * spinner with no selection or a non-text item gets no error, and a null spinner throws.
     */
    fun setSpinnerError(spinner: AppCompatSpinner?, errorMessage: String?) {
        val selectedView = spinner!!.selectedView as? TextView
        selectedView?.error = errorMessage
    }

    /**
     * Writes the edited theme for appWidgetId through saveWeekTheme, with autoWeeks and
     * themeIndex. It then makes that theme the new originalTheme and asks the provider to redraw.
     * Outside the configure flow, hasUnsavedChanges turns false afterwards.
     */
    fun saveTheme(themeIndex: Int) {
        WidgetThemeLoader.saveWeekTheme(
            this, getThemeVO(), getWidgetPrefs(),
            appWidgetId, autoWeeks, themeIndex,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Clear a stored scale factor for this widget
            val scaleKey = String.format("appwidget%d_scale_factor", appWidgetId)
            // -1 is both the default read here and the cleared value. The write therefore happens
            // only when a real scale factor is stored.
            if (getWidgetPrefs().getFloat(scaleKey, -1f) != -1f) {
                val editor = getWidgetPrefs().edit()
                editor.putFloat(scaleKey, -1f)
                editor.apply()
            }
        }
        // Replacing originalTheme after the save makes refreshWidget's hasChanges and
        // hasUnsavedChanges compare against what was just written.
        originalTheme = getThemeVO()
        sendWidgetUpdate()
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE as an explicit intent to the provider class.
     * EXTRA_APPWIDGET_IDS holds only this widget's id, so only this widget is asked to redraw.
     */
    fun sendWidgetUpdate() {
        try {
            val updateIntent = Intent()
            // The provider class is the one the widget id is bound to. If the lookup or the
            // broadcast throws, the exception is swallowed and the widget simply isn't told to
            // update.
            val provider = Class.forName(getProviderClassName())
            // An explicit class is needed because the broadcast targets this app's own provider
            // rather than every receiver of the action.
            updateIntent.setClass(this@MonthByWeekWidgetSettingsActivityBase, provider)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            sendBroadcast(updateIntent)
        } catch (e: Exception) {}
    }

    /** The full class name of the provider the widget id is bound to. */
    fun getProviderClassName(): String =
        AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId)?.provider?.className ?: componentName

    /**
     * Applies colour scheme [paletteIndex]: the scheme and its palette colours for the header,
     * then refreshes the style and preview.
     */
    fun applyWidgetStyle(paletteIndex: Int) {
        // The index is used against both palette arrays below, so it must be valid for them.
        getThemeViewModel().setTheme(
            getThemeVO().copy(
                scheme = paletteIndex,
                headerColor = PaletteUtils.paletteColors[paletteIndex],
                headerTextColor = PaletteUtils.paletteTextColors[paletteIndex],
            )
        )
        // The two header panels are set from the new theme so that they show the palette colours
        // just chosen. An index outside the palette arrays throws before this point.
        binding!!.theme.headerColorPanel.color = getThemeVO().headerColor
        binding!!.theme.headerTextColorPanel.color = getThemeVO().headerTextColor
        // applyPreviewColors tints the preview header with the new colours, and refreshWidget then
        // redraws the grid.
        applyPreviewColors()
        refreshWidget()
    }

    // Lays out and styles the preview's widget header; doubleLine selects the taller header
    fun updateHeaderLayout(doubleLine: Boolean, sendBroadCast: Boolean = true) {
        val preview = binding!!.preview
        // The header is 48 dp tall with two lines and 32 dp with one. The title grows from 14 to
        // 20 sp along with it.
        preview.header.root.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            DisplayUtils.dpToPx(this, if (doubleLine) 48 else 32)
        )
        preview.title.textSize = if (doubleLine) 20f else 14f
        // Styles 1 and 2 use a framed background picked by the header spinner
        val theme = getThemeVO().theme
        if (theme == 1 || theme == 2) {
            preview.skin.setImageResource(getFrameDrawable(getThemeVO().headerResourceIndex))
        } else {
            // Other themes get their skin from updatePreviewStyle, which also chooses between
            // single-line and double-line drawables.
            updatePreviewStyle(theme)
        }
        // populateFromTheme passes false, so restoring a theme does not redraw here. The header
        // change alone then waits for a later refreshWidget.
        if (sendBroadCast) refreshWidget()
    }

    open fun onSetupComplete() {
        // Override in subclasses if needed
    }

    /**
     * Opens ColorPickerFragment seeded with the panel's current colour. Any earlier dialog under
     * the same tag is dismissed and removed first, so only one picker stays attached. The change
     * listener gets the dialog, the panel and this activity.
     */
    fun showColorPickerDialog(mColorPanelView: ColorPanelView?) {
        val fragmentManager = supportFragmentManager
        val myFragment = fragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
        myFragment?.let {
            it.dismiss()
            val ft = fragmentManager.beginTransaction()
            ft.remove(it)
            ft.commit()
        }
        // A null panel throws here, before any dialog is created.
        val color = mColorPanelView!!.color
        val colorPickerDialog = ColorPickerFragment()
        val args = Bundle()
        args.putInt("color", color)
        colorPickerDialog.arguments = args
        colorPickerDialog.title = R.string.select_color_label
        colorPickerDialog.onColorChangedListener =
            WidgetSettingsClickListener(
                colorPickerDialog,
                mColorPanelView,
                this,
                3
            )
        // Dismissal is handled by DismissClickListener, separately from the colour change.
        colorPickerDialog.onDismissListener = DismissClickListener(3)
        // The panels whose colour can go back to the theme's default get a "Default" button;
        // codes 2 to 5 tell the button handler which panel opened the dialog.
        when (mColorPanelView) {
            // The when matches the panel instance. Panels not listed here get no text and no
            // Default button.
            binding!!.theme.todayColorPanel -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 2)
            }
            binding!!.theme.lineColorPanel -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 3)
            }
            binding!!.theme.alldayColorPanel -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 4)
            }
            binding!!.theme.nonAlldayColorPanel -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 5)
            }
        }

        // Shown under the same tag that the check above and onCreate's restore cleanup look for.
        colorPickerDialog.show(fragmentManager, "ColorPickerDialogFragment")
    }

    /**
     * Returns without doing anything while binding is null, that is, before onCreate binds the
     * views or after onDestroy.
     */
    fun setActionButtonsVisibility(isConfigureIntent: Boolean) {
        // Make sure we've initialized the action buttons
        val currentBinding = binding ?: return
        val actionButton: View = currentBinding.actionButton as AppCompatButton
        // The action buttons are always hidden once the options are unlocked
        actionButton.visibility = View.GONE
        (binding!!.actionDivider as MaterialDivider).visibility = View.GONE
    }

    /**
     * Returns true if the options are unlocked or the settings use only the options that need no
     * upgrade.
     */
    fun checkConfig(): Boolean =
        isRewardUnlocked || (
            getThemeVO().theme < 3 &&
                !binding!!.general.startHourCheckbox.isChecked &&
                !binding!!.theme.drawNonalldayEventAsRectCheckbox.isChecked &&
                binding!!.theme.alldayColorPanel.color == Int.MIN_VALUE &&
                binding!!.theme.nonAlldayColorPanel.color == Int.MIN_VALUE &&
                !binding!!.theme.highlightMultiweekEventsCheckbox.isChecked &&
                binding!!.general.showSaturdayCheckbox.isChecked &&
                binding!!.general.showSundayCheckbox.isChecked &&
                binding!!.advanced.tapSpinner.selectedItemPosition <= 0 &&
                binding!!.advanced.emptyCellTapSpinner.selectedItemPosition <= 0
            )

    /**
     * Keep editing has no listener and only closes the dialog. Discard is handled by
     * SettingsDialogClickListener code 1. The title depends on whether the widget is being added
     * or reconfigured.
     */
    fun showDiscardDialog() {
        @StringRes val titleRes =
            if (isConfigureIntent()) R.string.discard_widget_title // Adding a widget
            else R.string.discard_widget_changes_title // Changing configuration

        val clickListener = SettingsDialogClickListener(this, 1)
        MaterialAlertDialogBuilder(this)
            .setTitle(titleRes)
            .setPositiveButton(R.string.keep_editing, null)
            .setNegativeButton(R.string.discard, clickListener)
            .show()
    }

    fun applyPreviewColors() {
        // The header background is only tinted in theme 0; icons and title take the header text
        // colour.
        val preview = binding!!.preview
        if (getThemeVO().theme == 0) {
            // The header drawable is chosen by headerRadius (0 to 7, from headerSeekBar) and
            // tinted with headerColor.
            preview.headerBg.setImageResource(WidgetThemeLoader.getHeaderRadiusDrawable(getThemeVO().headerRadius))
            preview.headerBg.setColorFilter(getThemeVO().headerColor)
        } else {
            // Clearing the drawable lets the frame or skin of the other themes show through
            // unchanged.
            preview.headerBg.setImageDrawable(null)
        }
        // The arrows, the today icon, the settings icon and the title all take headerTextColor,
        // whatever the theme.
        preview.next.setColorFilter(getThemeVO().headerTextColor)
        preview.prev.setColorFilter(getThemeVO().headerTextColor)
        preview.today.setColorFilter(getThemeVO().headerTextColor)
        preview.setting.setColorFilter(getThemeVO().headerTextColor)
        preview.title.setTextColor(getThemeVO().headerTextColor)
    }

    abstract fun prepareSettings()

    fun updatePreviewStyle(style: Int) {
        // Styles 3 to 8 show a skin drawable (each style uses its double-line drawable when the
        // header has two lines); the other styles have none.
        val doubleLine = getThemeVO().useDoubleLineHeader
        // Themes 1 and 2 do not reach this method from refreshSettingsViews or updateHeaderLayout.
        // If they did, they would fall into the else branch and lose the skin.
        val skin = binding!!.preview.skin
        when (style) {
            3 -> skin.setImageResource(if (doubleLine) R.drawable.darkness_double_line else R.drawable.darkness)
            4 -> skin.setImageResource(if (doubleLine) R.drawable.brightness_double_line else R.drawable.brightness)
            5 -> skin.setImageResource(if (doubleLine) R.drawable.modern_double_line else R.drawable.modern)
            6 -> skin.setImageResource(if (doubleLine) R.drawable.classic_double_line else R.drawable.classic)
            // Translucent styles draw their overlay above the preview bitmap.
            7 -> {
                // previewBitmap may still be null here. In that case the translucent skin draws
                // over an empty bg until loadPreviewBitmap fills it.
                binding!!.preview.bg.setImageBitmap(previewBitmap)
                skin.setImageResource(if (doubleLine) R.drawable.translucent_double_line else R.drawable.translucent)
            }
            8 -> {
                binding!!.preview.bg.setImageBitmap(previewBitmap)
                skin.setImageResource(if (doubleLine) R.drawable.translucent_dark_double_line else R.drawable.translucent_dark)
            }
            else -> skin.setImageDrawable(null)
        }
        // The stored transparency is inverted into an alpha: 0 gives 255 (opaque).
        skin.imageAlpha = 255 - getThemeVO().alpha
    }

    /**
     * start chooses the start Time (getTimeUtc) or the end Time (getTimeInstance) as the initial
     * value and as the fragment tag. The clock follows the device's 12/24-hour setting, and
     * TimePickerClickListener gets the same flag to store the picked time.
     */
    fun showTimePicker(start: Boolean) {
        val hourOfDay = if (start) getTimeUtc().hour else getTimeInstance().hour
        val minute = if (start) getTimeUtc().minute else getTimeInstance().minute
        val tag = if (start) "startHourFrag" else "endHourFrag"
        val is24Hour = DateFormat.is24HourFormat(this)
        val picker = MaterialTimePicker.Builder()
            .setHour(hourOfDay)
            .setMinute(minute)
            .setTimeFormat(if (is24Hour) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
            .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
            .build()
        picker.addOnPositiveButtonClickListener(TimePickerClickListener(start, this, picker, 1))
        picker.show(supportFragmentManager, tag)
    }

    fun updateSaturationVisibility(style: Int) {
        // Only styles 7 and up, the translucent ones drawn over the wallpaper, show the blur and
        // custom background controls.
        val visibility = if (style >= 7) View.VISIBLE else View.GONE
        binding!!.theme.blurContainer.visibility = visibility
        // The custom background row also needs useCustomBackground. Switching to style 7 with that
        // option off therefore shows the blur row only.
        binding!!.theme.useCustomBackgroundContainer.visibility =
            if (style >= 7 && getThemeVO().useCustomBackground) View.VISIBLE else View.GONE
        // Runs for every style, after the blur rows are set, whichever branch was taken.
        updateVisibility()
    }

    /** Pushes every field of [themeVO] to the option views. */
    fun populateFromTheme(themeVO: WidgetSettingsFactory) {
        // The three tab bindings are read once. Setting a switch here fires no listener during
        // setupViews, because the listeners are attached after the first call. When applyTheme
        // calls this again later, each changed switch does fire its MonthByWeekSwitchListener.
        val general = binding!!.general
        val theme = binding!!.theme
        val advanced = binding!!.advanced
        advanced.useLtrCheckbox.isChecked = themeVO.useLtr
        // Forcing left-to-right sets the preview's layout direction to LTR. The arrow option is
        // shown only in an RTL configuration.
        if (themeVO.useLtr) {
            // Only the LTR case is applied. An unchecked useLtr leaves the preview's direction as
            // it already was.
            binding!!.preview.rootView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        advanced.useLtrArrowsGroup.visibility = if (isRtl) View.VISIBLE else View.GONE
        advanced.useLtrArrowCheckbox.isChecked = themeVO.useLtrArrows

        // Each tag is set before its setSelection call, so the tag already holds the theme value
        // when the selection is applied (the listeners skip a selection equal to the tag).
        theme.themeSpinner.tag = themeVO.theme
        theme.themeSpinner.setSelection(themeVO.theme)
        theme.colorSchemeSpinner.tag = themeVO.scheme
        theme.colorSchemeSpinner.setSelection(themeVO.scheme)
        theme.headerSpinner.tag = themeVO.headerResourceIndex
        theme.headerSpinner.setSelection(themeVO.headerResourceIndex)
        theme.eventColorHighlightSpinner.tag = themeVO.colorHighlightOption
        theme.eventColorHighlightSpinner.setSelection(themeVO.colorHighlightOption)
        theme.wordwrapSpinner.tag = themeVO.wordWrapOption
        theme.wordwrapSpinner.setSelection(themeVO.wordWrapOption)
        theme.todayHighlightSpinner.tag = themeVO.todayHighlightType
        theme.todayHighlightSpinner.setSelection(themeVO.todayHighlightType)
        // An unset type (-1) shows the month grid.
        val type = if (themeVO.type in 0..4) themeVO.type else 4
        general.typeSpinner.tag = type
        general.typeSpinner.setSelection(type)
        // startDayOfWeek is stored 1-based and the spinner counts from 0. A stored 1 selects
        // position 0 and a stored 2 selects position 1.
        general.weekStartSpinner.tag = themeVO.startDayOfWeek - 1
        general.weekStartSpinner.setSelection(themeVO.startDayOfWeek - 1)
        general.dayOfWeekAlignmentSpinner.tag = themeVO.dayOfWeekAlignment
        general.dayOfWeekAlignmentSpinner.setSelection(themeVO.dayOfWeekAlignment)
        general.weekNumberStandardSpinner.tag = themeVO.weekNumberStandard
        general.weekNumberStandardSpinner.setSelection(themeVO.weekNumberStandard)
        // The duration spinner is indexed by position in minuteValues, not by minutes.
        // getMinutesIndex may insert the stored value first and return its new position.
        val durationIndex = getMinutesIndex(themeVO.eventDuration)
        general.eventDurationSpinner.tag = durationIndex
        general.eventDurationSpinner.setSelection(durationIndex)
        advanced.tapSpinner.tag = themeVO.eventDayTapAction
        advanced.tapSpinner.setSelection(themeVO.eventDayTapAction)
        advanced.emptyCellTapSpinner.tag = themeVO.emptyDayTapAction
        advanced.emptyCellTapSpinner.setSelection(themeVO.emptyDayTapAction)

        // Panels are set directly, and their click listeners do not fire on a programmatic colour
        // change.
        theme.headerColorPanel.color = themeVO.headerColor
        theme.headerTextColorPanel.color = themeVO.headerTextColor
        theme.headerRadiusValue.text = themeVO.headerRadius.toString()
        theme.headerSeekBar.progress = themeVO.headerRadius

        // Alpha is stored as 0..255 and shown as a percentage
        val alpha = ceil(themeVO.alpha * 100.0 / 255.0).toInt()
        // Example: a stored alpha of 128 gives 128 × 100 / 255 = 50.2, rounded up to 51 %. A
        // stored 0 shows 0 % and 255 shows 100 %.
        theme.alphaSeekBar.progress = alpha
        theme.alphaValue.text = "$alpha%"
        theme.blurValue.text = themeVO.blurriness.toString()
        theme.blurSeekBar.progress = themeVO.blurriness
        theme.dateSeekBar.progress = themeVO.dateSize
        theme.dateSizeValue.text = themeVO.dateSize.toString()
        theme.titleSeekBar.progress = themeVO.titleSize
        theme.titleSizeValue.text = themeVO.titleSize.toString()

        // The three "default" panels only fan a colour out to their group, so they start unset.
        theme.defaultBackgroundColorPanel.color = Int.MIN_VALUE
        // Int.MIN_VALUE is the unset marker that checkConfig and setupViews also test for.
        theme.defaultLabelColorPanel.color = Int.MIN_VALUE
        theme.defaultDateColorPanel.color = Int.MIN_VALUE
        theme.dayOfWeekTextColorPanel.color = themeVO.dayOfWeekTextColor
        theme.dayOfWeekBgColorPanel.color = themeVO.dayOfWeekBackgroundColor
        theme.weekNumberTextColorPanel.color = themeVO.weekNumberColor
        theme.weekNumberBgColorPanel.color = themeVO.weekNumberBackgroundColor
        theme.primaryMonthColorPanel.color = themeVO.primaryMonthBackgroundColor
        theme.secondaryMonthColorPanel.color = themeVO.secondaryMonthBackgroundColor
        theme.weekdayColorPanel.color = themeVO.weekdayColor
        theme.saturdayColorPanel.color = themeVO.saturdayColor
        theme.sundayColorPanel.color = themeVO.sundayColor
        theme.holidayColorPanel.color = themeVO.holidayColor
        theme.todayColorPanel.color = themeVO.todayHighlightColor
        theme.lineColorPanel.color = themeVO.lineColor
        theme.alldayColorPanel.color = themeVO.alldayEventColor
        theme.nonAlldayColorPanel.color = themeVO.nonAlldayEventColor

        general.showSaturdayCheckbox.isChecked = themeVO.showSaturday
        general.showSundayCheckbox.isChecked = themeVO.showSunday
        general.showWeekNumberCheckbox.isChecked = themeVO.showWeekNumber
        general.hideDeclinedEventsCheckbox.isChecked = themeVO.hideDeclinedEvents
        general.filterHolidaysCheckbox.isChecked = themeVO.filterHolidays
        general.showLocationCheckbox.isChecked = themeVO.showLocation
        general.filterDuplicateEventsCheckbox.isChecked = themeVO.filterDuplicateEvents
        // Only a value of exactly 1 checks the switch. Every other value leaves it unchecked.
        general.startHourCheckbox.isChecked = themeVO.showEventStartHour == 1
        // These switches map one field each. Their order here does not matter, unlike their order
        // in setupViews' listener array.
        theme.adjustAlldayTextColorCheckbox.isChecked = themeVO.adjustAlldayTextColor
        theme.dimPastEventsCheckbox.isChecked = themeVO.dimPastEvents
        theme.drawNonalldayEventAsRectCheckbox.isChecked = themeVO.drawNonAlldayEventsWithRects
        theme.drawRoundRectCheckbox.isChecked = themeVO.drawWithRoundedRects
        theme.fadeSideMonthsCheckbox.isChecked = themeVO.fadeSideMonths
        theme.highlightHolidaysCheckbox.isChecked = themeVO.highlightHolidays
        theme.highlightMultiweekEventsCheckbox.isChecked = themeVO.highlightMultiWeekEvents
        theme.highlightSaturdaysCheckbox.isChecked = themeVO.highlightSaturdays
        theme.highlightSundaysCheckbox.isChecked = themeVO.highlightSundays
        theme.highlightTodayDayOfWeekCheckbox.isChecked = themeVO.highlightTodayDayOfWeek
        theme.showVerticalLineCheckbox.isChecked = themeVO.showVerticalLine
        theme.useArrowEdgeCheckbox.isChecked = themeVO.useArrowEdge
        theme.useCustomBackgroundCheckbox.isChecked = themeVO.useCustomBackground
        theme.useDoubleHeaderCheckbox.isChecked = themeVO.useDoubleLineHeader
        theme.useSystemFontScalingCheckbox.isChecked = themeVO.useSystemFontScaling
        advanced.autoAdvancingCheckbox.isChecked = themeVO.autoAdvancingAtMidnight
        advanced.showLunarDateCheckbox.isChecked = themeVO.showLunarDate

        // The arrow edge can be changed only when rounded rectangles and multi-week highlighting
        // are both on. Its checked state still comes from the theme even while it is disabled.
        updateSwitchEnabled(themeVO)

        advanced.showVisibleHoursOnlyCheckbox.isChecked = themeVO.showVisibleHoursOnly
        // The start and end hours go into the two Time objects that showTimePicker and
        // updateTimeLabels read. Seconds are zeroed so that the labels show whole minutes.
        getTimeUtc().hour = themeVO.startHour
        getTimeUtc().minute = themeVO.startMinute
        getTimeUtc().second = 0
        getTimeInstance().hour = themeVO.endHour
        getTimeInstance().minute = themeVO.endMinute
        getTimeInstance().second = 0
        updateTimeLabels()
        // The hour labels can be clicked only while showVisibleHoursOnly is on. Their click codes
        // 21 and 22 open the time pickers.
        advanced.startHourTextview.isEnabled = themeVO.showVisibleHoursOnly
        advanced.endHourTextview.isEnabled = themeVO.showVisibleHoursOnly

        // With an explicit width, the size spinner is moved to position 2 whatever the theme holds.
        if (hasExplicitWidth()) {
            advanced.widgetSizeSpinner.setSelection(2)
        }
        // false skips the header redraw. applyPreviewColors then tints the header, and
        // scheduleAlarm reloads the events for the restored calendars and week range.
        updateHeaderLayout(themeVO.useDoubleLineHeader, false)
        applyPreviewColors()
        scheduleAlarm()
    }

    /** Shows the start and end hours in the device's 12/24-hour format. */
    fun updateTimeLabels() {
        // FORMAT_SHOW_TIME alone keeps the Time objects' date part out of the labels. The 24-hour
        // or 12-hour flag follows the device setting.
        val timeFlags = DateUtils.FORMAT_SHOW_TIME or if (DateFormat.is24HourFormat(this)) DateUtils.FORMAT_24HOUR
        else DateUtils.FORMAT_12HOUR
        binding!!.advanced.startHourTextview.text = DateUtils.formatDateTime(
            this,
            getTimeUtc().toMillis(true),
            timeFlags
        )
        binding!!.advanced.endHourTextview.text = DateUtils.formatDateTime(
            this,
            getTimeInstance().toMillis(true),
            timeFlags
        )
    }

    /**
     * Rebuilds the preview for the current theme: option rows, a storage request if a translucent
     * theme needs one, frame or skin, then colours and a redraw. bg is cleared first so that an
     * earlier style's image does not linger, and themes 7 and above reload it.
     */
    fun refreshSettingsViews() {
        updateVisibility()
        requestPermissionIfNeeded()
        // Theme 0 uses the header color, 1 and 2 a frame drawable picked by the header spinner,
        // and the other themes a skin of their own.
        val theme = getThemeVO().theme
        binding!!.preview.bg.setImageDrawable(null)
        if (theme == 1 || theme == 2) {
            binding!!.preview.skin.setImageResource(getFrameDrawable(getThemeVO().headerResourceIndex))
        } else {
            updatePreviewStyle(theme)
            if (theme >= 7) loadPreviewBitmap(true)
        }
        applyPreviewColors()
        refreshWidget()
    }

    /**
     * The arrow edge is enabled only when both drawWithRoundedRects and highlightMultiWeekEvents
     * are true in the given theme.
     */
    fun updateSwitchEnabled(themeVO: WidgetSettingsFactory) {
        binding!!.theme.useArrowEdgeCheckbox.isEnabled =
            themeVO.drawWithRoundedRects && themeVO.highlightMultiWeekEvents
    }

    /**
     * The closed spinner uses simple_spinner_item and the open list uses the platform's dropdown
     * item layout. The entries array is wrapped as it is.
     */
    fun createSpinnerAdapter(entries: Array<out Any>): ArrayAdapter<Any> {
        return ArrayAdapter<Any>(
            this, android.R.layout.simple_spinner_item, entries
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    abstract fun refreshLoader()

    override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>) {
    }

    override fun onPermissionsDenied(perms: List<String?>) {
    }

    /**
     * Any stored width, even 0, counts as explicit, because only the default -1 means none. The
     * result widens the size spinner's entries and forces position 2 in populateFromTheme.
     */
    fun hasExplicitWidth(): Boolean {
        val key = String.format("appwidget%d_explicit_width", appWidgetId)
        return getWidgetPrefs().getInt(key, -1) != -1
    }

    /**
     * Checks "1Week", "2Week" and "3Week" in that order against the provider class name. A name
     * with none of them gives -1, and getWeekCount then falls back to the type rule.
     */
    fun parseWeekCount(): Int {
        return when {
            componentName.contains("1Week") -> 1
            componentName.contains("2Week") -> 2
            componentName.contains("3Week") -> 3
            else -> -1
        }
    }

    // The preset dialogs and their listeners name these members so:
    /** The selected preset (currentPresetId; 0: none). */
    var presetId: Int
        get() = currentPresetId
        set(value) { currentPresetId = value }
    /**
     * A second alias of currentPresetId. Setting either alias changes which preset the
     * save-current and delete items work on.
     */
    var selectedPresetId: Int
        get() = currentPresetId
        set(value) { currentPresetId = value }
    /** The presets file, where the presets' settings are stored under their ids. */
    fun widgetPreferences(): SharedPreferences = getPresetPrefs()
    /**
     * Returns the same presets file as widgetPreferences. Neither gives the widget preferences
     * that getWidgetPrefs returns.
     */
    fun presetPreferences(): SharedPreferences = getPresetPrefs()
    fun currentTheme(): WidgetSettingsFactory = getThemeVO()
    /** A fixed-week widget (autoWeeks): saved with the settings, as saveTheme does. */
    val isMonthMode: Boolean
        get() = autoWeeks
    /**
     * Returns autoWeeks, the same value as isMonthMode. The save-current action passes it to
     * WidgetThemeLoader.savePreset.
     */
    val darkMode: Boolean
        get() = autoWeeks
    /**
     * Reloads the events for the shown range after the calendar selection changes.
     */
    fun onCalendarsChanged() = scheduleAlarm()
    fun applyTheme(theme: WidgetSettingsFactory) = populateFromTheme(theme)
    fun refreshViews() = refreshSettingsViews()
    fun updatePresetViews() = updatePresetMenu()
    fun onSettingsChanged() = refreshWidget()
    fun titleBar() = supportActionBar
    fun invalidatePresetMenu() = invalidateOptionsMenu()

    // The background image picker and loaders name these members so:
    val imagePicker get() = permissionLauncher
    /**
     * Reads and writes previewBitmap itself. A loader that sets it therefore changes what
     * updatePreviewStyle and obtainPreviewBitmap see.
     */
    var backgroundBitmap: Bitmap?
        get() = previewBitmap
        set(value) { previewBitmap = value }
    /**
     * The preview's measured size. Both values are 0 before the first layout pass.
     */
    val widgetWidth: Int get() = cellWidth
    val widgetHeight: Int get() = cellHeight
    val currentSettings: WidgetSettingsFactory get() = getThemeVO()
    /**
     * Both this and savedSettings return originalTheme, the theme as last loaded or saved.
     */
    val storedSettings: WidgetSettingsFactory get() = originalTheme
    val savedSettings: WidgetSettingsFactory get() = originalTheme
    // The background image copy (loadWidgetImage) names these so:
    val themeVO: WidgetSettingsFactory @JvmName("themeVOAlias") get() = getThemeVO()
    val themeViewModel: CalendarViewModel @JvmName("themeViewModelAlias") get() = getThemeViewModel()
    /**
     * The action number is passed to saveTheme as its themeIndex.
     */
    fun applyWidgetAction(action: Int) = saveTheme(action)
    val viewModel: CalendarViewModel get() = getThemeViewModel()
    fun updateBackground(placeholder: Boolean) = loadPreviewBitmap(placeholder)
    /** Fades the preview's new background in. */
    fun setWallpaperBlur() {
        // Setting alpha to 0 on every call restarts the 300 ms fade even when bg was already
        // visible.
        binding!!.preview.bg.alpha = 0f
        binding!!.preview.bg.animate().alpha(1f).setDuration(300).start()
    }

    /** The week count the screen shows (getWeekCount). */
    fun getSelectedWeekCount(): Int = getWeekCount()

    /**
     * Repeats the visibility rules of onCreateOptionsMenu after preset changes, and can also show
     * items again. Load appears once a names string exists, and save-current and delete appear
     * once a preset is selected.
     */
    fun updatePresetMenu() {
        if (!this::menu.isInitialized) return
        val prefs = getPresetPrefs()
        val hasPresets = prefs.getString("month_widget_preset_names", null) != null

        menu.findItem(R.id.load).isVisible = hasPresets

        val isPresetSelected = currentPresetId != 0
        menu.findItem(R.id.save_current_preset).isVisible = isPresetSelected
        menu.findItem(R.id.delete_current_preset).isVisible = isPresetSelected
    }

    /** Shows the option rows that apply to the current theme. */
    fun updateVisibility() {
        // Reads the theme number from the view model, not from the spinner. Callers must therefore
        // store the new theme before calling this.
        val theme = binding!!.theme
        val design = getThemeVO().theme
        // Theme 0 has a header colour of its own; themes 1 and 2 pick a frame colour instead.
        theme.headerColorPanelGroup.visibility = if (design == 0) View.VISIBLE else View.GONE
        theme.headerRadiusContainer.visibility = if (design == 0) View.VISIBLE else View.GONE
        theme.headerSpinnerGroup.visibility = if (design == 1 || design == 2) View.VISIBLE else View.GONE
        theme.colorSchemesGroup.visibility = if (design == 0) View.VISIBLE else View.GONE
        // The background colour rows apply to the plain theme only.
        val plain = if (design == 0) View.VISIBLE else View.GONE
        theme.primaryMonthColorGroup.visibility = plain
        theme.secondaryMonthColorGroup.visibility = plain
        theme.dayLabelsBgColorGroup.visibility = plain
        theme.weekNumberBgColorGroup.visibility = plain
        theme.defaultBackgroundColorPanelGroup.visibility = plain
        theme.todayHighlightColorGroup.visibility = View.VISIBLE
        // The standard row follows the theme's showWeekNumber, so it changes only after the
        // switch's change reaches the view model.
        binding!!.general.weekNumberStandardGroup.visibility =
            if (getThemeVO().showWeekNumber) View.VISIBLE else View.GONE
        // A widget with a fixed number of weeks has no week count to choose.
        binding!!.general.typeGroup.visibility = if (autoWeeks) View.GONE else View.VISIBLE
    }

    /**
     * Every option change ends in this redraw. It updates hasChanges, gives the coordinator the
     * theme, the loaded events and the week range, sets the title, and redraws the bitmap.
     * Exceptions from redrawBitmap are caught and ignored.
     */
    fun refreshWidget() {
        // Skip redraws until the coordinator is set and the preview has a measured, positive size.
        if (!this::monthByWeekModelCoordinator.isInitialized || cellWidth <= 0 || cellHeight <= 0) {
            return
        }
        hasChanges = getThemeVO() != originalTheme

        // getStartTime reads the widget's stored start day, or today, and moves it to the start of
        // that day.
        val startTime = getStartTime()
        val weekStart = computeWeekStart(getThemeVO().startDayOfWeek, appWidgetId, startTime)
        val coordinator = monthByWeekModelCoordinator
        coordinator.settings = getThemeVO()
        // A fresh list built from the loaded events, or null while none have loaded yet.
        coordinator.holidays = eventList?.toMutableList()
        // Month mode (focus on the shown month) is used whenever five or more weeks are shown.
        coordinator.focusWeekCount = if (getWeekCount() >= 5) getWeekCount() else -1
        // Example: type 1 gives 2 weeks. focusWeekCount is then -1, and the range starts at
        // computeWeekStart's week start.
        coordinator.setDisplayRange(getWeekCount(), startTime, weekStart)

        // The title uses the same week count and start day as the grid, so the two stay
        // consistent.
        binding!!.preview.title.text = getDateRangeText()
        try {
            binding!!.preview.image.redrawBitmap()
        } catch (e: Exception) {
        }
    }

    /**
     * A missing "<id>.startTime" entry reads as -1, and any value below 0 means now. The result is
     * the start of that day in timezone. The shared calendar is reused, so each call overwrites
     * it.
     */
    fun getStartTime(): Long {
        val key = "$appWidgetId.startTime"
        val startTime = getWidgetPrefs().getLong(key, -1L)
        calendar.value.timeInMillis = if (startTime < 0L) System.currentTimeMillis() else startTime
        CalendarUtils.toStartOfDay(calendar.value)
        return calendar.value.timeInMillis
    }

    /**
     * Used by the static helpers in the companion object. It throws before onCreate binds the
     * views and after onDestroy.
     */
    fun requireBinding(): ActivityBinding = binding!!

    /**
     * Returns the cached bitmap when there is one. Otherwise it starts loadPreviewBitmap(true) and
     * returns null, so the caller gets an image only on a later call.
     */
    fun obtainPreviewBitmap(): Bitmap? {
        return previewBitmap ?: run {
            loadPreviewBitmap(true)
            null
        }
    }

    fun getFrameDrawable(position: Int): Int {
        val doubleLine = getThemeVO().useDoubleLineHeader
        // position is the header spinner's index, stored as headerResourceIndex. Example: theme 2,
        // position 1, two-line header gives whiteframe_green_double_line.
        return when (getThemeVO().theme) {
            // Only designs 1 and 2 have framed drawables. Positions beyond 2 fall back to blue,
            // and every other design returns the plain white header.
            2 -> when (position) {
                1 -> if (doubleLine) R.drawable.whiteframe_green_double_line else R.drawable.whiteframe_green
                2 -> if (doubleLine) R.drawable.whiteframe_pink_double_line else R.drawable.whiteframe_pink
                else -> if (doubleLine) R.drawable.whiteframe_blue_double_line else R.drawable.whiteframe_blue
            }

            1 -> when (position) {
                1 -> if (doubleLine) R.drawable.colorboard_green_double_line else R.drawable.colorboard_green
                2 -> if (doubleLine) R.drawable.colorboard_pink_double_line else R.drawable.colorboard_pink
                else -> if (doubleLine) R.drawable.colorboard_blue_double_line else R.drawable.colorboard_blue
            }

            else -> R.drawable.widget_header_white_radius0
        }
    }

    /**
     * The cast throws if themeState holds anything else. Callers call this again rather than
     * keeping the result, so each one reads the latest setTheme.
     */
    fun getThemeVO(): WidgetSettingsFactory =
        getThemeViewModel().themeState.value as WidgetSettingsFactory

    /**
     * The visible-hours end, set by populateFromTheme and by the end-hour picker.
     */
    fun getTimeInstance(): Time = time.value

    /**
     * The text of the colour picker's Default button for the today, line and event colour panels.
     */
    fun getDatePattern(): String = dayNames.value

    /**
     * Five or more weeks use DateFormatHolder.getMonthViewStart, and fewer use getWeekViewStart.
     * Both receive firstDayOfWeek, timeInMillis and timezone.
     */
    fun computeWeekStart(firstDayOfWeek: Int, appWidgetId: Int, timeInMillis: Long): Long {
        // A widget without a fixed week count shows the whole month grid
        return if (getWeekCount() >= 5) {
            DateFormatHolder.getMonthViewStart(firstDayOfWeek, timeInMillis, timezone)
        } else {
            DateFormatHolder.getWeekViewStart(firstDayOfWeek, timeInMillis, timezone)
        }
    }

    /**
     * A private file of its own, separate from the widget preferences. Names and ids are kept as
     * two strings joined by "*&_", and their entries are matched by index.
     */
    fun getPresetPrefs(): SharedPreferences = getSharedPreferences(
        "com.jalvivex.vera.calendarplus.widgets.month_widget_presets",
        MODE_PRIVATE
    )

    fun getWeekCount(): Int {
        // A fixed-week widget's count comes from its provider's name.
        if (autoWeeks) {
            // A Week provider whose name has no 1Week, 2Week or 3Week falls through to the type
            // rule below.
            val fromComponent = parseWeekCount()
            if (fromComponent != -1) return fromComponent
        }
        // The type is a zero-based choice: 0..3 mean 1..4 weeks, and 4 (or unset) means the month
        // grid, which takes 6 rows when the next week stays in the same month and 5 otherwise.
        // Example: type 2 gives 3 weeks.
        val type = getThemeVO().type
        // Example: type -1, with the next week still in the month, gives 6. Type 4 with a next
        // week in another month gives 5.
        return if (type in 0..3) type + 1 else if (isNextWeekInSameMonth(appWidgetId)) 6 else 5
    }

    /**
     * Returns the position of minutes in the duration list, inserting a labelled entry first when
     * the value is missing. Example: with values 15, 30 and 60, a value of 45 gets the label "45
     * minutes" and is inserted at position 2, and 2 is returned.
     */
    fun getMinutesIndex(minutes: Int): Int {
        var index = 0
        val values = minuteValues.value
        val labels = minuteLabels.value
        // A minute value missing from the list gets a generated label and is added, so the spinner
        // can always show it.
        if (values.indexOf(minutes) == -1) {
            val res = resources
            val builder = StringBuilder()
            // Each unit is taken from what remains after the larger units. Example: 90 gives
            // "1 hour 30 minutes".
            val weeks = minutes / 10080
            // Example: 11580 gives 1 week (11580 / 10080), 1 day (1500 / 1440), 1 hour (60 / 60)
            // and no minutes, so the label is "1 week 1 day 1 hour". A value of 0 gives an empty
            // label.
            val days = minutes % 10080 / 1440
            val hours = minutes % 1440 / 60
            val remainingMinutes = minutes % 60
            if (weeks > 0) builder.append(res.getQuantityString(SharedR.plurals.Nweeks, weeks, weeks)).append(' ')
            if (days > 0) builder.append(res.getQuantityString(SharedR.plurals.Ndays, days, days)).append(' ')
            if (hours > 0) builder.append(res.getQuantityString(SharedR.plurals.Nhours, hours, hours)).append(' ')
            if (remainingMinutes != 0) {
                builder.append(res.getQuantityString(SharedR.plurals.Nminutes, remainingMinutes, remainingMinutes))
            }
            val label = builder.toString().trim()
            // Insert before the first larger value, or append, so values stay ascending and labels
            // stay at the same index as their value.
            var position = 0
            // The scan stops at the first value that is not smaller, so an equal value never
            // reaches this branch.
            while (position < values.size && values[position] < minutes) position++
            values.add(position, minutes)
            labels.add(position, label)
            (binding!!.general.eventDurationSpinner.adapter as? ArrayAdapter<*>)?.notifyDataSetChanged()
        }
        // After an insert this finds the new position. If a value occurs more than once, indexOf
        // returns the first.
        val found = values.indexOf(minutes)
        if (found >= 0) {
            index = found
        }
        return index
    }

    /**
     * The preferences that hold this class's per-widget keys: the appwidget%d_* flags, the
     * "<id>.startTime" entries and the permission notice flag.
     */
    fun getWidgetPrefs(): SharedPreferences = preferencesLazy.value as SharedPreferences

    /**
     * The visible-hours start, a Time in timezone, set by populateFromTheme and by the start-hour
     * picker.
     */
    fun getTimeUtc(): Time = settingsLazy.value

    fun getThemeViewModel(): CalendarViewModel = themeViewModelLazy.value

    /**
     * Five or more weeks show the month and year of the start time, because FORMAT_NO_MONTH_DAY
     * formats a range of one instant. Shorter views show the first to the last shown day,
     * abbreviated and without the year.
     */
    fun getDateRangeText(): String {
        return if (getWeekCount() >= 5) {
            DateUtils.formatDateRange(
                this@MonthByWeekWidgetSettingsActivityBase, getStartTime(), getStartTime(),
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_MONTH_DAY
            )
        } else {
            // The same start as refreshWidget and scheduleAlarm use, so the title matches the
            // grid.
            val firstDay = computeWeekStart(getThemeVO().startDayOfWeek, appWidgetId, getStartTime())
            // End one second before the week after the last shown week, so the range ends on the
            // last shown day. Example: 2 weeks gives 14 calendar days after firstDay, less 1000 ms.
            val lastDay = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
                timeInMillis = firstDay
                add(Calendar.DAY_OF_MONTH, getWeekCount() * 7)
            }.timeInMillis - 1000L
            val firstCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            firstCal.timeInMillis = firstDay
            val lastCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            lastCal.timeInMillis = lastDay
            // Across a year everything is abbreviated, and the year is still left out.
            var fmt = DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            // With FORMAT_NO_YEAR kept in both branches, a range across a new year shows no year
            // either. Only the abbreviation changes.
            if (firstCal[Calendar.YEAR] != lastCal[Calendar.YEAR]) {
                fmt = DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            }
            // Formatter appends to keyboardState, so without this reset each title would add to
            // the one before.
            keyboardState.setLength(0)
            DateUtils.formatDateRange(
                this@MonthByWeekWidgetSettingsActivityBase,
                formatter, firstDay, lastDay, fmt, timezone
            ).toString()
        }
    }

    /**
     * Returns true when a request was started and false when both permissions were already
     * granted. The answer arrives in onRequestPermissionsResult, which reloads events only if the
     * first result is granted.
     */
    fun requestPermissionsIfNeeded(): Boolean {
        val permissions = permissionsToRequest
        // A request is made only when either permission is missing, with request code 100.
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        ActivityCompat.requestPermissions(this, permissions, EVENTS_PERMISSION_REQUEST)
        return true
    }

    /**
     * Requires binding, appWidgetId and isTablet to be set, because the saved theme and the slider
     * ranges are read from them here.
     */
    fun setupViews() {
        // Load the saved theme of this widget
        originalTheme =
            WidgetThemeLoader.loadWeekTheme(this, getWidgetPrefs(), appWidgetId)

        // Update ViewModel with a copy of the original theme
        getThemeViewModel().setTheme(originalTheme.copy())

        // The collector runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { MonthByWeekFlowCollector(this@MonthByWeekWidgetSettingsActivityBase).collect() }

        binding!!.tabLayout.addOnTabSelectedListener(TabSelectedListener(this, 1))

        // The settings preview shows the previous and next arrows and hides the today button. The
        // title starts with the current range.
        binding!!.content.previewBinding.prevButton.visibility = View.VISIBLE
        binding!!.content.previewBinding.nextButton.visibility = View.VISIBLE
        binding!!.content.previewBinding.todayButton.visibility = View.GONE
        binding!!.content.previewBinding.titleView.text = getDateRangeText()

        // Without the unlocked options the upgrade button and its divider are shown.
        if (isRewardUnlocked) {
            setActionButtonsVisibility(true)
        } else {
            binding!!.actionButton.visibility = View.VISIBLE
            binding!!.divider.visibility = View.VISIBLE
        }

        // The week widgets show a fixed number of weeks, so there is no week count to choose
        if (componentName.contains("Week")) {
            // autoWeeks must be set before populateFromTheme below, because its scheduleAlarm
            // computes the range from getWeekCount.
            autoWeeks = true
            binding!!.reminder.weekSection.visibility = View.GONE
        }

        // Initialize the layout listener: the preview is sized and drawn at its first layout pass
        binding!!.content.cachedViewModel.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutDispatcher(this, 2))

        // The LTR arrow option is shown only in an RTL configuration
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // isRtl must be set before populateFromTheme, which shows the LTR-arrows row from it.
            isRtl = true
        }

        // Initialize spinners
        val theme = binding!!.theme
        val general = binding!!.general
        val advanced = binding!!.advanced
        // Every spinner gets its entries before populateFromTheme selects positions in them. A
        // setSelection on a spinner without an adapter would have nothing to select.
        theme.themeSpinner.adapter = createSpinnerAdapter(fontSizeEntriesLazy.value as Array<String>)
        theme.colorSchemeSpinner.adapter = createSpinnerAdapter(resources.getStringArray(R.array.color_schemes))
        theme.headerSpinner.adapter = createSpinnerAdapter(themeEntriesLazy.value as Array<String>)
        theme.todayHighlightSpinner.adapter = createSpinnerAdapter(resources.getStringArray(R.array.today_highlight_type))
        theme.wordwrapSpinner.adapter = createSpinnerAdapter(dateFormatEntriesLazy.value as Array<String>)
        theme.eventColorHighlightSpinner.adapter =
            createSpinnerAdapter(resources.getStringArray(R.array.event_color_highlight_options))
        advanced.tapSpinner.adapter = createSpinnerAdapter(weekStartEntriesLazy.value as Array<String>)
        advanced.emptyCellTapSpinner.adapter = createSpinnerAdapter(weekStartValuesLazy.value as Array<String>)
        general.typeSpinner.adapter = createSpinnerAdapter(calendarPermissionHelperLazy.value as Array<String>)
        general.weekStartSpinner.adapter =
            createSpinnerAdapter(resources.getStringArray(R.array.preferences_week_start_day_labels))
        general.dayOfWeekAlignmentSpinner.adapter =
            createSpinnerAdapter(resources.getStringArray(R.array.day_of_week_alignment))
        general.weekNumberStandardSpinner.adapter =
            createSpinnerAdapter(resources.getStringArray(R.array.week_number_standard))
        // The duration labels grow when a stored duration is not among them (getMinutesIndex).
        general.eventDurationSpinner.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_item, minuteLabels.value
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // Without an explicit width only the first two size entries are offered
        val sizeEntries = themeValuesLazy.value as Array<String>
        // Without an explicit width the adapter holds only entries 0 and 1. populateFromTheme
        // selects position 2 only when hasExplicitWidth is true, which is when all the entries are
        // present. sizeEntries must hold at least two entries.
        advanced.widgetSizeSpinner.adapter =
            createSpinnerAdapter(if (hasExplicitWidth()) sizeEntries else Array(2) { sizeEntries[it] })

        // isTablet must be set before this call. Tablets get a range of 0 to 40 on the text size
        // sliders, other devices 0 to 30.
        theme.dateSeekBar.max = if (isTablet) 40 else 30
        // Example: on a phone the date slider runs from 0 to 30, and populateFromTheme sets its
        // progress from dateSize within that range.
        theme.titleSeekBar.max = if (isTablet) 40 else 30
        // Alpha runs from 0 to 100 %, blur from 0 to 50 and the header radius from 0 to 7.
        theme.alphaSeekBar.max = 100
        theme.blurSeekBar.max = 50
        theme.headerSeekBar.max = 7

        // With no legacy colors set, mark the widget's colors as migrated
        val colorConfig = getThemeVO()
        // Int.MIN_VALUE marks a color as unset. Both must be unset for the widget to be marked
        // migrated; one set color leaves the flag untouched.
        val noLegacyColors = (colorConfig.alldayEventColor == Int.MIN_VALUE &&
                colorConfig.nonAlldayEventColor == Int.MIN_VALUE)

        // Example: if only the all-day colour is set, noLegacyColors is false and the migration
        // flag is neither written nor cleared.
        if (noLegacyColors) {
            val migrationKey = String.format("appwidget%d_color_migrated", appWidgetId)
            val prefs = getWidgetPrefs()
            // Writes only when the flag is not already true.
            if (!prefs.getBoolean(migrationKey, false)) {
                prefs.edit { putBoolean(migrationKey, true) }
            }
        }

        // Restored values are applied before the listeners below are attached, so switches set
        // here do not run their change handlers.
        populateFromTheme(originalTheme)

        // Initialize button listeners
        findViewById<Button>(R.id.save_button)?.setOnClickListener(SettingsClickListener(this, 0))
        // Each listener class numbers its own controls.
        binding!!.actionButton.setOnClickListener(SettingsClickListener(this, 1))

        // Spinners still report their first selection after layout, even though the listeners are
        // attached after populateFromTheme. The tags set there let the listeners recognise and
        // skip that value.
        general.typeSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 2)
        general.eventDurationSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 3)
        general.weekStartSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 4)
        general.dayOfWeekAlignmentSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 5)
        general.weekNumberStandardSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 12)
        theme.themeSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 6)
        theme.eventColorHighlightSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 7)
        theme.todayHighlightSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 8)
        theme.colorSchemeSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 9)
        theme.headerSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 10)
        theme.wordwrapSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 11)
        advanced.tapSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 0)
        advanced.emptyCellTapSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 1)

        // Codes 21 to 26 go to the hour labels and to the calendar, sort-order, priority and
        // image-picker buttons. Codes 2 to 20 go to the colour panels below, and 0 and 1 to the
        // save and action buttons.
        general.calendarsButton.setOnClickListener(SettingsClickListener(this, 23))
        advanced.eventSortOrderButton.setOnClickListener(SettingsClickListener(this, 24))
        advanced.calendarsPriorityButton.setOnClickListener(SettingsClickListener(this, 25))
        theme.customBackgroundImagePickerButton.setOnClickListener(SettingsClickListener(this, 26))
        advanced.startHourTextview.setOnClickListener(SettingsClickListener(this, 21))
        advanced.endHourTextview.setOnClickListener(SettingsClickListener(this, 22))

        // The three default panels use codes 2 to 4. Their picks reach several theme fields at
        // once through fragmentColorPicker's group branches.
        theme.defaultBackgroundColorPanel.setOnClickListener(SettingsClickListener(this, 2))
        theme.defaultLabelColorPanel.setOnClickListener(SettingsClickListener(this, 3))
        theme.defaultDateColorPanel.setOnClickListener(SettingsClickListener(this, 4))
        theme.headerColorPanel.setOnClickListener(SettingsClickListener(this, 5))
        theme.headerTextColorPanel.setOnClickListener(SettingsClickListener(this, 6))
        theme.dayOfWeekTextColorPanel.setOnClickListener(SettingsClickListener(this, 7))
        theme.dayOfWeekBgColorPanel.setOnClickListener(SettingsClickListener(this, 8))
        theme.weekNumberTextColorPanel.setOnClickListener(SettingsClickListener(this, 9))
        theme.weekNumberBgColorPanel.setOnClickListener(SettingsClickListener(this, 10))
        theme.primaryMonthColorPanel.setOnClickListener(SettingsClickListener(this, 11))
        theme.secondaryMonthColorPanel.setOnClickListener(SettingsClickListener(this, 12))
        theme.weekdayColorPanel.setOnClickListener(SettingsClickListener(this, 13))
        theme.saturdayColorPanel.setOnClickListener(SettingsClickListener(this, 14))
        theme.sundayColorPanel.setOnClickListener(SettingsClickListener(this, 15))
        theme.holidayColorPanel.setOnClickListener(SettingsClickListener(this, 16))
        theme.todayColorPanel.setOnClickListener(SettingsClickListener(this, 17))
        theme.lineColorPanel.setOnClickListener(SettingsClickListener(this, 18))
        theme.alldayColorPanel.setOnClickListener(SettingsClickListener(this, 19))
        theme.nonAlldayColorPanel.setOnClickListener(SettingsClickListener(this, 20))

        // Seek bar codes 0 to 4 are, in order, header radius, alpha, blur, date size and title
        // size. Their delayed refreshes go through handler and pendingRunnable.
        theme.headerSeekBar.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 0))
        theme.alphaSeekBar.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 1))
        theme.blurSeekBar.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 2))
        theme.dateSeekBar.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 3))
        theme.titleSeekBar.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 4))

        // Adding, removing or reordering a switch here renumbers every later one, which changes
        // what MonthByWeekSwitchListener does for it.
        val switches = arrayOf(
            general.showSaturdayCheckbox, general.showSundayCheckbox, general.showWeekNumberCheckbox,
            general.hideDeclinedEventsCheckbox, general.filterHolidaysCheckbox, general.showLocationCheckbox,
            general.filterDuplicateEventsCheckbox, general.startHourCheckbox,
            theme.adjustAlldayTextColorCheckbox, theme.dimPastEventsCheckbox, theme.drawNonalldayEventAsRectCheckbox,
            theme.drawRoundRectCheckbox, theme.fadeSideMonthsCheckbox, theme.highlightHolidaysCheckbox,
            theme.highlightMultiweekEventsCheckbox, theme.highlightSaturdaysCheckbox, theme.highlightSundaysCheckbox,
            theme.highlightTodayDayOfWeekCheckbox, theme.showVerticalLineCheckbox, theme.useArrowEdgeCheckbox,
            theme.useCustomBackgroundCheckbox, theme.useDoubleHeaderCheckbox, theme.useSystemFontScalingCheckbox,
            advanced.autoAdvancingCheckbox, advanced.showLunarDateCheckbox, advanced.showVisibleHoursOnlyCheckbox,
            advanced.useLtrArrowCheckbox, advanced.useLtrCheckbox,
        )
        // The switch's position in this list is its number in MonthByWeekSwitchListener.
        switches.forEachIndexed { index, switch ->
            switch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, index))
        }
    }

    /**
     * This is open so subclasses can react to enabling and disabling; the default shows or hides
     * the upgrade button.
     */
    open fun onStateChanged(enabled: Boolean) {
        // The safe-call operator lets this run while binding is null, before onCreate or after
        // onDestroy, without throwing.
        binding?.upgrade?.visibility = if (enabled) View.GONE else View.VISIBLE
        binding?.upgradeButtonDivider?.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    /**
     * This is an abstract hook that each concrete settings screen must provide: it offers the
     * upgrade when a premium-only option was chosen.
     */
    abstract fun onActivityReady(activity: Activity)

    /**
     * In the configure flow hasUnsavedChanges is always true, so back always asks there. Otherwise
     * it asks only when the edited theme differs from originalTheme.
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

    /**
     * The order of steps matters here: views are bound and set as content view, restored dialogs
     * are removed, and the back callback and night mode are set up. Then come the permission
     * notice, onSetupComplete and timezone, a cancelled result, the toolbar, the widget id, and
     * finally setupViews. Each step that reads timezone or appWidgetId must come after these are
     * assigned.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any view is inflated.
        PaletteUtils.applyWallpaperTheme(this)
        super.onCreate(savedInstanceState)

        // Inflate the layout
        val view = layoutInflater.inflate(R.layout.month_by_week_widget_settings_activity, null, false)

        // Extract views with manual findViewById calls
        binding = view.let { rootView ->
            // Advanced section
            val advancedTab = rootView.findViewById<ScrollView>(R.id.advanced)
            // Each required view is looked up by id, and a missing one throws NullPointerException
            // naming its resource. Lookups without a val only check that the view exists.
            val advancedBinding = advancedTab?.let { advancedView ->
                val autoAdvancingCheckbox = advancedView.findViewById<MaterialSwitch>(R.id.auto_advancing_checkbox)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.auto_advancing_checkbox)}")
                val calendarsPriorityButton = advancedView.findViewById<MaterialButton>(R.id.calendars_priority_button)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.calendars_priority_button)}")
                val emptyCellTapSpinner = advancedView.findViewById<AppCompatSpinner>(R.id.empty_cell_tap_spinner)
                    ?: throw NullPointerException("Missing required view with ID: ${advancedView.resources.getResourceName(R.id.empty_cell_tap_spinner)}")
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
                // SearchViewTransition here is the advanced tab's binding, reached later as
                // binding.advanced.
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
            // WidgetConfig.bind. The result is used later through appBar.toolbar and
            // appBar.appBar.
            val appBarBinding = appBarLayout?.let { appBar ->
                WidgetConfig.bind(appBar)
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
                // ReminderBindings is the general tab's binding, reached later as binding.general.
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
            // WidgetViewHolder.bind resolves the preview's child views. The result becomes
            // binding.preview, which the preview styling methods use.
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
                // The theme root is cast to ScrollView. A root of any other type throws
                // ClassCastException.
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
                // ColorPickerMainViews is the theme tab's binding, reached later as binding.theme,
                // and fragmentColorPicker matches panels against it.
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

        // From here until onDestroy, binding is non-null, which the !! accesses rely on.
        setContentView(binding!!.root)

        // After a recreation the framework restores fragments by tag. Open colour pickers and the
        // calendar, sort-order and priority dialogs are removed, so that none comes back without
        // the listeners this class attaches only when it opens them.
        if (savedInstanceState != null) {
            (supportFragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?)?.let { fragment ->
                fragment.dismiss()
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
            supportFragmentManager.removeFragmentByTag("eventSortOrderFragment")
            supportFragmentManager.removeFragmentByTag("calendarPriorityFragment")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The handler receives isConfigureIntent() once, at registration. A later change of
            // intent does not reach it.
            onBackPressedCallback = OnBackPressedHandler(this, isConfigureIntent(), 2)
            onBackPressedDispatcher.addCallback(onBackPressedCallback as OnBackPressedCallback)
        }

        // Mark as initialized after initial view setup
        isInitialized = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NightModeController.applyMode(-1)
        } else {
            NightModeController.applyMode(3)
        }

        // Show the permission notice until it has been confirmed
        if (!getWidgetPrefs().getBoolean("preferences_permissions_notice_confirmed", false)) {
            // The notice is shown on every create until "preferences_permissions_notice_confirmed"
            // is true in the widget preferences.
            app.permissions.PermissionNoticeFragment().show(
                supportFragmentManager,
                "permissionNoticeFrag"
            )
        }

        // This hook runs before timezone, iconColor, the toolbar, appWidgetId and componentName
        // are set up. An override sees appWidgetId still at 0 and must not read timezone, which
        // is still an uninitialized lateinit property at this point.
        onSetupComplete()

        // timezone is a lateinit assigned only here, after onSetupComplete() and the permission
        // notice. Any code reached before this line that reads timezone, including an
        // onSetupComplete() override, throws UninitializedPropertyAccessException.
        timezone = timeZoneSource.getTimeZone()

        // A cancelled result is set first. If the configure flow is left without a later
        // RESULT_OK, the host then does not place the widget.
        setResult(RESULT_CANCELED)

        // Get theme-aware icon color
        iconColor = PaletteUtils.resolveThemeColor(this, android.R.attr.textColorPrimary)

        // Apply icon color filter to the close icon
        binding!!.appBar.toolbarBinding.toolbar.setNavigationIcon(R.drawable.outline_close_24)
        binding!!.appBar.toolbarBinding.toolbar.navigationIcon?.setColorFilter(
            iconColor,
            PorterDuff.Mode.SRC_ATOP
        )
        setSupportActionBar(binding!!.appBar.toolbarBinding.toolbar)

        // Apply the app bar color
        PaletteUtils.applyAppBarColor(
            this,
            binding!!.appBar.appBarLayout,
            SurfaceColors.SURFACE_2.getColor(this)
        )

        // Clear the action bar title
        supportActionBar?.title = ""
        // Must come before setupViews, which sets the slider ranges from isTablet.
        isTablet = resources.getBoolean(CoreR.bool.tablet_config)

        intent?.let {
            // A missing extra gives INVALID_APPWIDGET_ID, and the check further down then ends the
            // activity.
            appWidgetId = it.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )

            // Get widget info
            val appWidgetManager = AppWidgetManager.getInstance(this)
            val info = appWidgetManager.getAppWidgetInfo(appWidgetId)
            // The provider's class name; empty for an id bound to no widget.
            componentName = info?.provider?.className ?: ""
        }

        // This flag is written before the invalid-id check. For an invalid id it is therefore
        // stored under id 0's key, "appwidget0_settings_initalized".
        val settingsInitializedPref = String.format("appwidget%d_settings_initalized", appWidgetId)
        getWidgetPrefs().edit {
            putBoolean(settingsInitializedPref, true)
        }

        // finish() only schedules the activity to close, so onCreate returns here and
        // requestPermissionsIfNeeded(), setupViews() and the edge-to-edge pass below do not run for
        // an invalid id. AppWidgetManager.INVALID_APPWIDGET_ID is 0, the same value appWidgetId
        // holds before the intent is read.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // The calendar permission is requested before setupViews. If it is granted later,
        // onRequestPermissionsResult reloads the events.
        requestPermissionsIfNeeded()
        setupViews()
        PaletteUtils.applyEdgeToEdge(
            this,
            binding!!.appBar.appBarLayout,
            binding!!.bottomContainer
        )
    }

    // Part of the month-by-week widget settings activity: the options menu and its preset
    // load, save and delete actions, permission results, preview and event loading, and printing.
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.month_widget_settings_menu, menu)
        val preferences = getPresetPrefs()
        val names = preferences.getString(
            "month_widget_preset_names",
            null,
        )
        val noPresets = names == null
        // Kept for updatePresetMenu, which changes these items again after a preset is loaded,
        // saved or deleted.
        this.menu = menu
        if (noPresets) {
            menu.findItem(R.id.load).isVisible = false
        }
        if (currentPresetId == 0) {
            menu.findItem(R.id.save_current_preset).isVisible = false
            menu.findItem(R.id.delete_current_preset).isVisible = false
        }

        // Tint all menu item icons.
        val count = menu.size()
        for (i in 0 until count) {
            // Each icon is mutated before tinting, so the filter stays on this menu's copy and
            // does not reach other users of the same drawable.
            menu.getItem(i).icon?.let { icon ->
                icon.mutate()
                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // binding is dropped after super.onDestroy. Later !! accesses throw, while onStateChanged
        // and setActionButtonsVisibility check for null.
        binding = null
    }

    /**
     * Handles home, create, save-current, load, delete and print, each returning true. Any other
     * item goes to super.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId

        if (itemId == android.R.id.home) {
            if (hasUnsavedChanges()) {
                showDiscardDialog()
            } else {
                finish()
            }
        } else if (itemId == R.id.create_preset) {
            showCreatePresetDialog()
        } else if (itemId == R.id.save_current_preset) {
            // checkConfig passes when the options are unlocked. Otherwise it requires a theme
            // below 3; start hours, rectangle events, event colours and multi-week highlighting
            // off; Saturday and Sunday shown; and both tap spinners at their first entry.
            if (!checkConfig()) {
                val msg: Int = R.string.preset_save_error
                val builder = MaterialAlertDialogBuilder(this)
                builder.setMessage(msg)
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()
            } else {
                val preferences = getPresetPrefs()
                // With no selected preset, saving the current one falls back to creating a new
                // one.
                if (currentPresetId == 0) {
                    showCreatePresetDialog()
                } else {
                    val spinner: AppCompatSpinner = binding!!.searchTransition.resultsDropdown as AppCompatSpinner
                    // The spinner's current position is passed to savePreset as its last argument.
                    val presetPos = spinner.selectedItemPosition
                    val presetNames = preferences.getString(
                        "month_widget_preset_names",
                        null,
                    )
                    val presetIds = preferences.getString(
                        "month_widget_preset_ids",
                        null,
                    )

                    if (presetNames != null && presetIds != null) {
                        // Get the arrays of names and ids
                        val presetIdsArray = presetIds.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val presetNamesArray = presetNames.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        // Get the position of the name in the preset array, based on the current preset id
                        var position = -1
                        var i = 0
                        while (i < presetIdsArray.size) {
                            // Ids are compared as numbers, so a part that is not a number throws
                            // NumberFormatException.
                            if (presetIdsArray[i].toInt() == currentPresetId) {
                                position = i
                                break
                            }
                            i++
                        }

                        WidgetThemeLoader.savePreset(
                            this,
                            getThemeVO(),
                            preferences,
                            currentPresetId,
                            darkMode,
                            presetPos,
                        )

                        val toastText = resources.getString(R.string.preset_saved)
                        val format = String.format(toastText, presetNamesArray[position])
                        Toast.makeText(
                            this,
                            format,
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }

            }
        } else if (itemId == R.id.load) {
            // load a preset
            val currentPresetString = getThemeVO().presetName
            // The theme's presetName goes to PresetLoadClickListener together with the parallel
            // name and id arrays.
            val okString = getString(android.R.string.ok)
            val cancelString = getString(android.R.string.cancel)
            val prefs = getPresetPrefs()
            val presetNamesString = prefs.getString(
                "month_widget_preset_names",
                null,
            )
            val presetIdsString = prefs.getString(
                "month_widget_preset_ids",
                null,
            )

            if (presetNamesString != null && presetIdsString != null) {
                var presetNames: Array<String>
                // A string without the separator holds a single preset and is used as it is.
                if (presetNamesString.contains("*&_")) {
                    presetNames = presetNamesString.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    presetNames = arrayOf(presetNamesString)
                }

                var presetIds: Array<String>
                if (presetIdsString.contains("*&_")) {
                    presetIds = presetIdsString.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    presetIds = arrayOf(presetIdsString)
                }

                val presetArray = ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_list_item_1,
                    presetNames,
                )
                val builder = MaterialAlertDialogBuilder(this)
                builder.setPositiveButton(okString, null)
                builder.setNegativeButton(cancelString, null)
                // The list shows the names in their stored order. presetNames and presetIds share
                // that order.
                builder.setAdapter(
                    presetArray,
                    PresetLoadClickListener(
                        this,
                        presetNames,
                        presetIds,
                        currentPresetString,
                        1,
                    ),
                )
                builder.show()
            }
        } else if (itemId == R.id.delete_current_preset) {
            // Find the name of the current preset
            var currentPreset: String? = null
            if (currentPresetId != 0) {
                val preferences = getPresetPrefs()
                val presetNames = preferences.getString(
                    "month_widget_preset_names",
                    null,
                )
                val presetIds = preferences.getString(
                    "month_widget_preset_ids",
                    null,
                )

                // Get the arrays of names and ids
                var presetNamesArray: Array<String>
                var presetIdsArray: Array<String>
                // Once currentPresetId is not 0, both keys must be present. A missing one makes !!
                // throw here.
                if (presetNames!!.contains("*&_")) {
                    presetNamesArray = presetNames.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    presetNamesArray = arrayOf(presetNames)
                }
                if (presetIds!!.contains("*&_")) {
                    presetIdsArray = presetIds.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                } else {
                    presetIdsArray = arrayOf(presetIds)
                }

                // Get the name in the preset array, based on the current preset id
                if (presetNamesArray.size == 1) {
                    currentPreset = presetNamesArray[0]
                } else {
                    for (index in presetNamesArray.indices) {
                        if (presetIdsArray[index].toInt() == currentPresetId) {
                            currentPreset = presetNamesArray[index]
                            break
                        }
                    }
                }
            }

            val deleteString = getString(R.string.preset_delete_alert)
            val deleteAlert = String.format(deleteString, currentPreset)

            val builder = MaterialAlertDialogBuilder(this)
            builder.setMessage(deleteAlert)
            // OK is handled by SettingsDialogClickListener code 0, and cancel only closes the
            // dialog.
            builder.setPositiveButton(android.R.string.ok, SettingsDialogClickListener(this, 0))
            builder.setNegativeButton(
                android.R.string.cancel,
                null,
            )
            builder.show()
        } else if (itemId == R.id.print) {
            printCalendar()
        } else {
            return super.onOptionsItemSelected(item)
        }

        return true
    }

    final override fun onPause() {
        super.onPause()

        // Pending seek-bar refreshes are dropped on every pause, not only when finishing.
        handler.removeCallbacks(pendingRunnable)

        if (isFinishing) {
            // Only when finishing: for id 42 the key is "appwidget42_configured". A configured
            // widget is left as it is.
            val key = String.format("appwidget%d_configured", appWidgetId)
            val isConfigured = getWidgetPrefs().getBoolean(key, false)
            if (!isConfigured && isConfigureIntent()) {
                // Configuration was not completed, so release the widget id.
                val host = AppWidgetHost(this, 1)
                host.deleteAppWidgetId(appWidgetId)
            } else if (!isConfigureIntent() && !isConfigured) {
                // Opened outside the configure flow: mark the widget as configured.
                val ed = getWidgetPrefs().edit()
                ed.putBoolean(key, true)
                ed.apply()
            }
        }
    }

    abstract fun updateWidget(activity: Activity, widgetId: Int)

    /** The premium-only options are unlocked by the upgrade or by a rewarded ad. */
    open val isRewardUnlocked: Boolean
        get() = isUpgraded() || isRewardAdsQualified

    /** Whether the premium version was bought; the concrete screen asks its billing. */
    open fun isUpgraded(): Boolean = false

    /** An upgrade bought with the app's first versions (their "premium_upgrade_purchased"). */
    fun hasLegacyUpgrade(): Boolean = getWidgetPrefs().getBoolean("premium_upgrade_purchased", false)

    /**
     * Read per widget, so a rewarded-ad unlock applies only to appWidgetId and is checked afresh
     * on every read.
     */
    val isRewardAdsQualified: Boolean
        get() = getWidgetPrefs().getBoolean(
            String.format("appwidget%d_reward_ads_qualified", appWidgetId), false,
        )

    // Whether the day 35 days after the week start still lies in the month of the start time.
    fun isNextWeekInSameMonth(widgetId: Int): Boolean {
        val currentTime = Calendar.getInstance(TimeZone.getTimeZone(timezone))

        val milli = getWidgetPrefs()
            .getLong("$widgetId.startTime", -1)
        if (milli == -1L) {
            // Init to current date
            currentTime.timeInMillis = System.currentTimeMillis()
        } else {
            currentTime.timeInMillis = milli
        }

        // The start day being edited, not the stored one.
        val firstDayOfWeek = getThemeVO().startDayOfWeek

        // Uses the month grid start even when fewer weeks are shown, because this only decides the
        // row count of the month grid.
        val weekStart = DateFormatHolder.getMonthViewStart(firstDayOfWeek, currentTime.timeInMillis, timezone)
        val time = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        time.timeInMillis = weekStart
        // Example: if the grid starts k days before the 1st, day 35 of the grid is day 36 − k of
        // the month. With k = 5 in a 31-day month it lands on day 31 and gives 6 rows. With k = 3
        // it would be day 33, in the next month, and gives 5 rows.
        time.set(Calendar.DAY_OF_MONTH, time[Calendar.DAY_OF_MONTH] + 35)

        return time[Calendar.MONTH] == currentTime[Calendar.MONTH]
    }

    fun loadPreviewBitmap(placeholder: Boolean) {
        // Cell sizes are 0 until measured; no preview is built before then, or for the themes
        // below 7, which have no wallpaper background.
        if (cellWidth > 0 && cellHeight > 0 && getThemeVO().theme >= 7) {
            val scaledSaturation = binding!!.colorPickerViews.saturationSlider.progress
            // The saturation is never below 5. Example: a slider at 2 gives 5, and at 40 gives 40.
            val finalSaturation = Math.max(scaledSaturation, 5)

            // Images not yet cached go through MonthByWeekImageUpdater, and cached ones with a
            // path through MonthByWeekImageLoader, both in lifecycleScope. A cached flag without a
            // path clears the preview image and, below Android 13, requests storage access.
            if (!getThemeVO().isCachedImage) {
                lifecycleScope.launch { MonthByWeekImageUpdater(this@MonthByWeekWidgetSettingsActivityBase, finalSaturation, placeholder).update() }
            } else {
                if (getThemeVO().cachedImagePath != null) {
                    lifecycleScope.launch { MonthByWeekImageLoader(this@MonthByWeekWidgetSettingsActivityBase, finalSaturation, placeholder).load() }
                } else {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        // Make sure we have the appropriate storage permission
                        ActivityCompat.requestPermissions(
                            this,
                            storagePermissions,
                            BACKGROUND_READ_STORAGE_REQUEST,
                        )
                    }
                    (binding!!.previewHolder.previewImage as ImageView).setImageBitmap(null)
                }
            }
        }
    }

    /**
     * Loads the events of the calendars chosen in the edited theme for the shown range into the
     * view model. ResultCallback code 2 receives the result.
     */
    fun scheduleAlarm() {
        val startTime = getStartTime()

        // The same week start as refreshWidget, so the loaded range covers exactly the drawn
        // weeks.
        val weekStart = computeWeekStart(getThemeVO().startDayOfWeek, appWidgetId, startTime)
        // weeks × 7 calendar days, minus one second, keeps the range inside the last shown
        // day, also across a daylight-saving change. For example, 6 weeks gives 42 days after
        // weekStart, less 1,000 ms.
        val endTime = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
            timeInMillis = weekStart
            add(Calendar.DAY_OF_MONTH, getWeekCount() * 7)
        }.timeInMillis - 1000 // subtract a second

        // The events of the calendars and the declined-events choice being edited, not the saved
        // ones, so the preview follows the dialogs at once.
        val viewModel = getThemeViewModel()
        val hideDeclined = getThemeVO().hideDeclinedEvents
        viewModel.loadMonthEvents(getThemeVO().selectedCalendars, hideDeclined, weekStart, endTime, ResultCallback(this, 2))
    }

    /**
     * In the configure flow this is always true, so closing there always goes through the discard
     * dialog.
     */
    fun hasUnsavedChanges(): Boolean {
        if (isConfigureIntent()) {
            return true
        }
        return getThemeVO() != originalTheme
    }

    /**
     * Only an intent whose action is ACTION_APPWIDGET_CONFIGURE counts. A null intent does not.
     */
    fun isConfigureIntent() = intent?.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

    fun requestPermissionIfNeeded() {
        // Only themes 7 and 8 need the storage permission, and only before Android 13.
        if ((getThemeVO().theme == 7 || getThemeVO().theme == 8) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The request is made only when DeviceCheck.isSupported() is false. Its answer arrives
            // as BACKGROUND_READ_STORAGE_REQUEST.
            if (!DeviceCheck.isSupported()) {
                // Make sure we have the appropriate storage permission
                ActivityCompat.requestPermissions(
                    this,
                    storagePermissions,
                    BACKGROUND_READ_STORAGE_REQUEST,
                )
            }
        }
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            EVENTS_PERMISSION_REQUEST -> {
                // Only the first result is checked. For the calendar request that is
                // READ_CALENDAR, the first entry of permissionsToRequest.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    scheduleAlarm()
                }
            }

            BACKGROUND_READ_STORAGE_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // obtainPreviewBitmap may return null and start a load, so bg can stay empty
                    // until that load finishes.
                    binding!!.preview.bg.setImageBitmap(obtainPreviewBitmap())
                }
            }
        }
    }

    /*
     * Asks for a name and saves the current settings as a new preset.
     */
    fun showCreatePresetDialog() {
        // The same locked-options check as the save-current action. It stops before anything is
        // read from the presets file.
        if (!checkConfig()) {
            val msg: Int = R.string.preset_save_error
            val builder = MaterialAlertDialogBuilder(this)
            builder.setMessage(msg)
            builder.setNegativeButton(android.R.string.cancel, null)
            builder.show()

            return
        }

        val okString = getString(android.R.string.ok)
        val cancelString = getString(android.R.string.cancel)
        val preferences = getPresetPrefs()
        val presetIdsString = preferences.getString(
            "month_widget_preset_ids",
            null,
        )
        val presetNamesString = preferences.getString(
            "month_widget_preset_names",
            null,
        )

        // The new id is one more than the last stored id, so "3*&_7" gives 8. With no ids stored,
        // Int.MIN_VALUE is passed instead.
        val newPresetId = presetIdsString?.let {
            val presetIdsArray = if (it.contains("*&_")) {
                it.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                arrayOf(it)
            }
            // Takes the last id, not the largest, so it relies on ids being stored in ascending
            // order.
            presetIdsArray[presetIdsArray.size - 1].toInt() + 1
        } ?: Int.MIN_VALUE

        val title = R.string.create_preset
        val layout = layoutInflater.inflate(R.layout.new_preset, null)
        val editText = layout.findViewById<EditText>(R.id.preset_name_edittext)

        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(title)
        builder.setPositiveButton(
            okString,
            PresetSaveClickListener(
                this,
                preferences,
                newPresetId, editText, presetNamesString, presetIdsString,
                1,
            ),
        )
        builder.setNegativeButton(cancelString, null)
        builder.setView(layout)
        // create() is used instead of show() so that the text watcher and the show listener can be
        // attached before the dialog appears.
        val alert = builder.create()
        editText.addTextChangedListener(PresetNameWatcher(alert, 1))
        alert.setOnShowListener(DisableButtonOnShowListener(1))
        alert.show()
    }

    open fun printCalendar() {
        val startTime = getStartTime()

        // Builds the print range from the theme's firstDayOfWeek and the stored or current start
        // day.
        val weekStart = computeWeekStart(getThemeVO().firstDayOfWeek, appWidgetId, startTime)

        val printVO = getThemeVO().copy()
        val widgetId = appWidgetId
        getSelectedWeekCount()
        val preferences = getWidgetPrefs()
        val printStartTime = getStartTime()
        val dateRangeText = getDateRangeText()
        val cxt = PrintContext(
            this,
            printVO,
            widgetId,
            eventList,
            printStartTime,
            weekStart,
            dateRangeText ?: "",
            preferences,
        )

        val calNow = Calendar.getInstance()
        // The file name is "widget_" plus the formatted current time with "T" removed, ending in
        // ".pdf".
        val fileName = "widget_" + CalendarDefaults.formatDateTime(calNow).replace("T", "") + ".pdf"

        // The system PrintManager drives CalendarPrintAdapter and the print dialog.
        // "CalendarWidgetPrint" names the print job.
        val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = CalendarPrintAdapter(cxt, fileName)
        pm.print("CalendarWidgetPrint", adapter, null)
    }
    /**
     * Helpers that act on a passed activity instance, and the request codes that
     * onRequestPermissionsResult switches on.
     */
    companion object {
        @JvmField
        val DEFAULT_INDEX = 0

        @JvmStatic
        fun setColorPanelError(view: ColorPanelView?, errorMessage: String?) {
            // The error goes on the first child of the panel's parent, where the label TextView is
            // expected. If that child is not a TextView, nothing is shown, and a null panel
            // throws.
            val linearLayout = view!!.parent as ViewGroup
            val errorText = linearLayout.getChildAt(0) as? TextView
            errorText?.error = errorMessage
        }

        @JvmStatic
        fun setSwitchError(switch: SwitchCompat?, errorMessage: String?) {
            // Same rule as for colour panels: the switch's parent's first child gets the error
            // only if it is a TextView.
            val linearLayout = switch!!.parent as ViewGroup
            val errorText = linearLayout.getChildAt(0) as? TextView
            errorText?.error = errorMessage
        }

        // Applies the picked color to the matching theme value and the related color panels
        @JvmStatic
        fun fragmentColorPicker(
            colorView: ColorPickerFragment,
            view: ColorPanelView,
            activity: MonthByWeekWidgetSettingsActivityBase
        ) {
            // The panel is repainted before the theme is built. A panel that no branch matches
            // leaves the theme as it is but is still redrawn below.
            val selectedColor = colorView.selectedColor
            view.color = selectedColor
            val panels = activity.requireBinding().theme
            val vo = activity.getThemeVO()
            // Panels are matched one by one against this chain. The three "default" panels each
            // write several theme fields at once and repaint the matching individual panels so
            // those show the group color. Each branch copies the current theme and replaces only
            // the listed fields, so every other color is kept.
            val theme = when (view) {
                panels.defaultBackgroundColorPanel -> {
                    panels.dayOfWeekBgColorPanel.color = selectedColor
                    panels.primaryMonthColorPanel.color = selectedColor
                    panels.secondaryMonthColorPanel.color = selectedColor
                    panels.weekNumberBgColorPanel.color = selectedColor
                    vo.copy(
                        dayOfWeekBackgroundColor = selectedColor,
                        primaryMonthBackgroundColor = selectedColor,
                        secondaryMonthBackgroundColor = selectedColor,
                        weekNumberBackgroundColor = selectedColor,
                    )
                }
                panels.defaultLabelColorPanel -> {
                    panels.headerTextColorPanel.color = selectedColor
                    panels.weekNumberTextColorPanel.color = selectedColor
                    panels.dayOfWeekTextColorPanel.color = selectedColor
                    vo.copy(
                        headerTextColor = selectedColor,
                        weekNumberColor = selectedColor,
                        dayOfWeekTextColor = selectedColor,
                    )
                }
                panels.defaultDateColorPanel -> {
                    panels.weekdayColorPanel.color = selectedColor
                    panels.saturdayColorPanel.color = selectedColor
                    panels.sundayColorPanel.color = selectedColor
                    panels.holidayColorPanel.color = selectedColor
                    vo.copy(
                        weekdayColor = selectedColor,
                        saturdayColor = selectedColor,
                        sundayColor = selectedColor,
                        holidayColor = selectedColor,
                    )
                }
                panels.headerColorPanel -> vo.copy(headerColor = selectedColor)
                panels.headerTextColorPanel -> vo.copy(headerTextColor = selectedColor)
                panels.dayOfWeekTextColorPanel -> vo.copy(dayOfWeekTextColor = selectedColor)
                panels.dayOfWeekBgColorPanel -> vo.copy(dayOfWeekBackgroundColor = selectedColor)
                panels.weekNumberTextColorPanel -> vo.copy(weekNumberColor = selectedColor)
                panels.weekNumberBgColorPanel -> vo.copy(weekNumberBackgroundColor = selectedColor)
                panels.primaryMonthColorPanel -> vo.copy(primaryMonthBackgroundColor = selectedColor)
                panels.secondaryMonthColorPanel -> vo.copy(secondaryMonthBackgroundColor = selectedColor)
                panels.weekdayColorPanel -> vo.copy(weekdayColor = selectedColor)
                panels.saturdayColorPanel -> vo.copy(saturdayColor = selectedColor)
                panels.sundayColorPanel -> vo.copy(sundayColor = selectedColor)
                panels.holidayColorPanel -> vo.copy(holidayColor = selectedColor)
                panels.todayColorPanel -> vo.copy(todayHighlightColor = selectedColor)
                panels.lineColorPanel -> vo.copy(lineColor = selectedColor)
                panels.alldayColorPanel -> vo.copy(alldayEventColor = selectedColor)
                panels.nonAlldayColorPanel -> vo.copy(nonAlldayEventColor = selectedColor)
                else -> vo
            }
            // One setTheme per pick, so all the fields of a default panel's group change together
            // in a single update.
            activity.getThemeViewModel().setTheme(theme)
            // The event colours are premium-only. The color is stored in the theme before this
            // check: without the unlock the panel gets an error and the upgrade is offered, and
            // checkConfig then refuses to save it.
            if ((view == panels.alldayColorPanel || view == panels.nonAlldayColorPanel) && !activity.isRewardUnlocked) {
                setColorPanelError(view, activity.getString(R.string.premium_version_only_error))
                // The activity itself is passed to onActivityReady, which the concrete screen
                // implements to offer the upgrade.
                activity.onActivityReady(activity)
            }
            activity.applyPreviewColors()
            activity.refreshWidget()
        }

        // permission request codes
        const val EVENTS_PERMISSION_REQUEST = 100
        /**
         * The two codes must differ, because onRequestPermissionsResult picks its branch by them.
         */
        const val BACKGROUND_READ_STORAGE_REQUEST = 200
    }
}

/** Removes the fragment added under [tag], if any (a dialog restored with the activity). */
private fun androidx.fragment.app.FragmentManager.removeFragmentByTag(tag: String) {
    // commit() is asynchronous, so the fragment is removed on a later main-thread pass, not before
    // this returns.
    findFragmentByTag(tag)?.let { beginTransaction().remove(it).commit() }
}
