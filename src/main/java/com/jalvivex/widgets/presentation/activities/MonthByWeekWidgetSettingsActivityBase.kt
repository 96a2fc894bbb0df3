package com.jalvivex.widgets.presentation.activities

import handlers.HandlerCallback

import animation.AlphaAnimatorBuilder
import app.widget.settings2.SettingsValueSupplier
import app.widget.settings2.MonthByWeekPickerCallback
import app.widget.settings2.WidgetSettingsLazy
import app.widget.settings2.OnBackPressedHandler

import listeners.WidgetSettingsCallbacks

import app.ui.WidgetViewHolder

import app.calendar.month.MonthByWeekView

import databinding.ActivityBinding

import app.calendar.WidgetSettingsFactory
import app.calendar.list.WidgetThemeLoader
import app.calendar.viewmodel.CalendarViewModel

import defaults.DefaultValueSupplier

import afzkl.development.colorpickerview.view.ColorPanelView

import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.Menu
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.b0_2

import dialogs.ColorPickerFragment

import kotlin.LazyThreadSafetyMode

import L.PermissionHelper
import N.ResourceColors
import a3.PrintState
import android.app.Activity
import android.appwidget.AppWidgetHost
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.print.PrintManager
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.format.Time
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.q1_2
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.work.A_2
import app.actions.ResultCallback
import app.calendar.month.CalendarPrintAdapter
import app.calendar.month.PrintContext
import app.color.PaletteUtils
import app.dialog.listeners.DismissClickListener
import app.preferences.WidgetSettingsClickListener
import app.ui.ColorPickerMainViews
import app.ui.ReminderBindings
import app.ui.SearchViewTransition
import app.widget.settings2.DisableButtonOnShowListener
import app.widget.settings2.GlobalLayoutDispatcher
import app.widget.settings2.MonthByWeekFlowCollector
import app.widget.settings2.MonthByWeekImageLoader
import app.widget.settings2.MonthByWeekImageUpdater
import app.widget.settings2.MonthByWeekSeekBarListener
import app.widget.settings2.MonthByWeekSwitchListener
import app.widget.settings2.PresetLoadClickListener
import app.widget.settings2.PresetNameWatcher
import app.widget.settings2.PresetSaveClickListener
import app.widget.settings2.SettingsClickListener
import app.widget.settings2.SettingsDialogClickListener
import app.widget.settings2.TabSelectedListener
import app.widget.settings2.TimePickerClickListener
import app.widget.settings2.WidgetSettingsItemSelectedListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import com.google.android.material.timepicker.h_2
import com.google.android.material.timepicker.i_2
import com.jalvivex.core.presentation.designsystem.R as CoreR
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import common.DateRange
import common.removeFragmentByTag
import databinding.ConfigBinding
import databinding.PreviewsBinding
import databinding.RemindersBinding
import databinding.SearchTransitionBinding
import device.DeviceCheck
import dialog.AlertDialogBuilder
import e3.CalendarUtils
import i3.DateFormatHolder
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.launch
import layout.ConstraintSetBuilder
import modes.AppModeSettings
import notices.PermissionNoticeFragment
import org.koin.android.ext.android.inject
import style.ColorStyle
import surfaces.SurfaceRole
import time.CalendarDefaults
import util.DisplayUtils
import zones.TimeZoneSource

/**
 * The suppression covers the locale-dependent String.format used for the migration key.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), WidgetSettingsCallbacks {

    var hasChanges = false
    var currentPresetId = 0
    var eventList: List<*>? = null
    var previewBitmap: Bitmap? = null
    /**
     * Stays null until a subclass assigns it; every method below dereferences it with !!, so
     * calling any of them earlier throws NullPointerException.
     *
     * This is assigned once in onCreate, before setContentView. The !! accesses throughout assume
     * onCreate has already run.
     */
    var binding: ActivityBinding? = null

    /**
     * Until the launching intent supplies an ID, saves and update broadcasts would target
     * INVALID_APPWIDGET_ID.
     *
     * Read when loading the theme and building the migration key, so it must be set before
     * setupViews.
     *
     * The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID, so an unset id and a missing
     * intent extra look the same.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    lateinit var timezone: String
    var dateFormat: String? = null

    /**
     * This is assigned only inside the intent?.let block in onCreate. Reading it when that block
     * did not run throws UninitializedPropertyAccessException.
     */
    lateinit var componentName: String

    var cellWidth = 0
    var cellHeight = 0

    lateinit var monthByWeekModelCoordinator: MonthByWeekView

    var isTablet = false
    var isRtl = false

    lateinit var originalTheme: WidgetSettingsFactory

    var autoWeeks = false
    var shouldRunOnStart = false
    /**
     * Guards the one-time refreshSettingsViews call at the end of setupViews.
     */
    var actionRan = false
    /**
     * This becomes true in onCreate after the views are bound and the back callback is registered.
     * It is already true while the permission notice is shown and while setupViews() runs.
     */
    var isInitialized = false

    var iconColor = 0

    /**
     * This is assigned in onCreate only on API 33 and later, and is always null below that, so
     * callers must null-check it.
     */
    var onBackPressedCallback: OnBackPressedHandler? = null

    lateinit var menu: Menu

    val themeViewModelLazy = WidgetViewHolder(
        CalendarViewModel::class,
        WidgetSettingsLazy(this, 4),
        WidgetSettingsLazy(this, 3),
        WidgetSettingsLazy(this, 5)
    )

    /**
     * SYNCHRONIZED is spelled out here, but it is the same mode that plain lazy uses.
     */
    val preferencesLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, WidgetSettingsLazy(this, 0))
    val calendarRepositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, WidgetSettingsLazy(this, 1))
    val widgetRepositoryLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED, WidgetSettingsLazy(this, 2))

    val fontSizeEntriesLazy = lazy(SettingsValueSupplier(this, 9))
    val fontSizeValuesLazy = lazy(SettingsValueSupplier(this, 2))
    val themeEntriesLazy = lazy(SettingsValueSupplier(this, 3))
    val themeValuesLazy = lazy(SettingsValueSupplier(this, 4))
    val weekStartEntriesLazy = lazy(SettingsValueSupplier(this, 5))
    val weekStartValuesLazy = lazy(SettingsValueSupplier(this, 6))
    val dateFormatEntriesLazy = lazy(SettingsValueSupplier(this, 7))
    val textSizeOptionsLazy = lazy(DefaultValueSupplier(11))
    val alphaOptionsLazy = lazy(DefaultValueSupplier(12))
    val calendarListLazy = lazy(SettingsValueSupplier(this, 8))
    val previewRendererLazy = lazy(SettingsValueSupplier(this, 10))

    val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

    val storagePermissionHelperLazy = lazy(SettingsValueSupplier(this, 11))

    val permissionsToRequest =
        arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")

    val calendarPermissionHelperLazy = lazy(SettingsValueSupplier(this, 12))

    /**
     * The launcher is registered while the activity is being constructed, because
     * registerForActivityResult must run before the activity is started.
     */
    val permissionLauncher = registerForActivityResult(b0_2(1), MonthByWeekPickerCallback(this))

    val colorPickerDialogLazy = lazy(SettingsValueSupplier(this, 13))
    val widgetManagerLazy = lazy(SettingsValueSupplier(this, 0))
    val timeZoneOptionsLazy = lazy(DefaultValueSupplier(8))
    val weekNumberOptionsLazy = lazy(DefaultValueSupplier(9))
    val backgroundImageLoaderLazy = lazy(SettingsValueSupplier(this, 1))
    val cornerRadiusOptionsLazy = lazy(DefaultValueSupplier(10))

    val pendingRunnable = HandlerCallback(this, 4)

    /**
     * Built only when a frame-type background (1 or 2) first needs the spinner entries.
     */
    val recentPresets: Lazy<Array<String>>

    /**
     * Read through .value on first use and then reused. Its order must match the frequency
     * spinner's positions.
     */
    val helperLazy: Lazy<IntArray>

    private val keyboardState by lazy { StringBuilder(50) }
    /**
     * Output written through this formatter builds up in keyboardState.
     */
    private val formatter by lazy { Formatter(keyboardState, Locale.getDefault()) }
    private val calendar = lazy { Calendar.getInstance() }

    private val previewBinding: Lazy<CalendarViewModel>
    private val dateFormatter: Lazy<PrintState>
    private val headerViews: Lazy<SharedPreferences>
    private val settingsLazy: Lazy<Time>
    private val time: Lazy<Time>
    private val minuteValues: Lazy<ArrayList<Int>>
    private val minuteLabels: Lazy<ArrayList<String>>
    private val dayNames: Lazy<String>
    private val monthName: Lazy<String>

    val eventEntries: Lazy<ArrayList<Any>>
    val eventIds: Lazy<Array<String>>
    val fontCache: Lazy<Array<String>>
    val widgetSizeEntries: Lazy<Array<String>>
    val highlightEntries: Lazy<Array<String>>
    val alarmSchedulerLazy: Lazy<Array<String>>
    val wordwrapEntries: Lazy<Array<String>>
    val colorEntries: Lazy<Array<String>>

    /**
     * Koin's inject() is lazy, so the source is first resolved at the timezone lookup in onCreate,
     * not at construction.
     */
    private val timeZoneSource: TimeZoneSource by inject()

    fun setSpinnerError(spinner: AppCompatSpinner?, errorMessage: String?) {
        // The spinner must not be null. If its selected view is not a TextView, nothing is marked.
        val selectedView = spinner!!.selectedView as? TextView
        selectedView?.error = errorMessage
    }

    fun fadePreview() {
        var previewAlpha = 0.8f
        var decoyAnimationDuration: Long = 500
        // The tag marks whether a preview was shown before. On the first showing the preview fades
        // in from fully transparent over 1500 ms. Later refreshes only dip to 0.8 alpha and
        // recover in 500 ms, so the change stays visible without a full blink.
        if (binding!!.content.factorySource.tag == null) { // No previous preview
            previewAlpha = 0f
            decoyAnimationDuration = 1500
        }
        AlphaAnimatorBuilder.ofAlpha(
            binding!!.content.factorySource, previewAlpha, 1f
        ).apply { setDuration(decoyAnimationDuration) }.start()
    }

    fun saveTheme(themeIndex: Int) {
        WidgetThemeLoader.saveWeekTheme(
            this, getThemeVO(), getWidgetPrefs(),
            appWidgetId, autoWeeks, themeIndex,
        )
        // The stored scale factor is reset only on API 33 (TIRAMISU) and later. On older releases
        // any stored factor is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Clear a stored scale factor for this widget
            val scaleKey = String.format("appwidget%d_scale_factor", appWidgetId)
            // The stored value -1 means the scale factor is unset, and it is also the default when
            // the key is missing. So the preference is written only when a real value exists,
            // which avoids a needless edit.
            if (getWidgetPrefs().getFloat(scaleKey, -1f) != -1f) {
                val editor = getWidgetPrefs().edit()
                editor.putFloat(scaleKey, -1f)
                editor.apply()
            }
        }
        // The update broadcast goes out after the theme is saved, so the provider reads the new
        // values when it redraws.
        sendWidgetUpdate()
    }

    fun sendWidgetUpdate() {
        try {
            val updateIntent = Intent()
            // The provider class comes from the subclass by name. If the lookup or the broadcast
            // throws, the exception is swallowed and the widget simply isn't told to update.
            val provider = Class.forName(getProviderClassName())
            updateIntent.setClass(this@MonthByWeekWidgetSettingsActivityBase, provider)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            sendBroadcast(updateIntent)
        } catch (e: Exception) {}
    }

    /**
     * Applies the colors of the selected palette to the theme, then refreshes the style and preview.
     */
    fun applyWidgetStyle() {
        // The index is used against every palette array below, so it must be valid for all of
        // them. Header and drawable backgrounds both take the contrast color.
        val paletteIndex = getThemeVO().paletteIndex

        getThemeViewModel().setTheme(
            getThemeVO().copy(
                textColorPrimary = PaletteUtils.paletteSwatchColors[paletteIndex],
                widgetBackgroundColor = PaletteUtils.paletteSurfaceColors[paletteIndex],
                accentColor = PaletteUtils.paletteAccentColors[paletteIndex],
                colorPrimaryVariant = PaletteUtils.paletteContainerColors[paletteIndex],
                onAccentColor = PaletteUtils.paletteOnColors[paletteIndex],
                dividerColor = PaletteUtils.paletteOutlineColors[paletteIndex],
                headerBackgroundColor = PaletteUtils.paletteContrastColors[paletteIndex],
                drawableBackgroundColor = PaletteUtils.paletteContrastColors[paletteIndex],
                customHSVColor = PaletteUtils.paletteColors[paletteIndex],
                customHSVTextColor = PaletteUtils.paletteTextColors[paletteIndex],
            )
        )

        // The style is applied before the preview is redrawn, so the preview shows the new palette
        // under the current style.
        applyStyle(getThemeVO().styleId)
        updatePreview()
    }

    fun applyTransparency(frame: ImageView) {
        // The stored transparency is inverted into an alpha. For example, transparency 0 gives
        // alpha 255 (opaque) and transparency 64 gives 191.
        frame.imageAlpha = 255 - getThemeVO().transparency
    }

    // Lays out and styles the preview's widget header; transparencyOn selects the larger header
    // without the navigation icons
    fun updateHeaderLayout(transparencyOn: Boolean, sendBroadCast: Boolean = true) {
        // This throws if called before the binding is set.
        val calendarPreview = binding!!.previews as PreviewsBinding

        // Extract header views for clarity
        val header = calendarPreview.header as q1_2
        val headerLayout = header.w as ConstraintLayout
        val calendarTitle = header.s as TextView
        val logo = header.e as ImageView
        val shareIcon = header.t as ImageView
        val previousIcon = header.u as ImageView
        val nextIcon = header.v as ImageView

        // Update height of header layout
        headerLayout.layoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPx(this, if (transparencyOn) 48 else 32)
            )

        val textSize = if (transparencyOn) 20 else 14

        val iconVisibility = if (transparencyOn) View.GONE else View.VISIBLE

        // Title start margin and logo / share icon margins
        val titleStartMargin = DisplayUtils.dpToPx(this, 16)
        val titleLogoMargin = DisplayUtils.dpToPx(this, 8)

        // Cloning keeps every constraint this method does not touch, so only the anchors below
        // change.
        val headerConstraints = ConstraintSetBuilder()
        headerConstraints.clone(headerLayout)
        if (transparencyOn) {
            // The title's end anchor is dropped so it sits at the start instead of staying
            // centered between both edges.
            headerConstraints.clearAnchor(calendarTitle.id, ConstraintSet.END)
            headerConstraints.clearAnchor(logo.id, ConstraintSet.START)
            headerConstraints.connect(
                calendarTitle.id,
                ConstraintSet.START,
                headerLayout.id,
                ConstraintSet.START,
                titleStartMargin
            )
            // Position Logo at trailing
            headerConstraints.connect(
                logo.id,
                ConstraintSet.END,
                headerLayout.id,
                ConstraintSet.END,
                titleLogoMargin
            )
            // The share icon sits to the left of the logo, which is pinned to the trailing edge.
            headerConstraints.connect(
                shareIcon.id,
                ConstraintSet.END,
                logo.id,
                ConstraintSet.START,
                titleLogoMargin
            )
        } else {
            // This removes the trailing anchor the transparent branch adds, so the logo follows
            // the title again. Without it, toggling back would leave the logo pinned to the edge.
            headerConstraints.clearAnchor(logo.id, ConstraintSet.END)
            headerConstraints.connect(
                calendarTitle.id,
                ConstraintSet.START,
                headerLayout.id,
                ConstraintSet.START,
                0
            )
            // With both start and end tied to the parent at margin 0, the title is centered, and
            // the share icon and logo hang off its sides.
            headerConstraints.connect(
                calendarTitle.id,
                ConstraintSet.END,
                headerLayout.id,
                ConstraintSet.END,
                0
            )
            headerConstraints.connect(
                shareIcon.id,
                ConstraintSet.END,
                calendarTitle.id,
                ConstraintSet.START,
                0
            )
            headerConstraints.connect(
                logo.id,
                ConstraintSet.START,
                calendarTitle.id,
                ConstraintSet.END,
                0
            )
        }
        // None of the constraint changes above take effect until they are applied here.
        headerConstraints.applyTo(headerLayout)

        // Font Size changes
        calendarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())

        // Font Title View Style
        calendarTitle.setTypeface(null, if (transparencyOn) Typeface.NORMAL else Typeface.BOLD)

        previousIcon.visibility = iconVisibility
        nextIcon.visibility = iconVisibility

        // Styles 1 and 2 use a framed background picked by the color spinner
        val styleId = getThemeVO().styleId
        // Only styles 1 and 2 choose a drawable here. Style 0, styles above 2 and negative IDs all
        // end up with -1.
        val drawableId = if (styleId != 0 && styleId <= 2) {
            val selectedItemPosition =
                (binding!!.config as ConfigBinding).colorSpinner.selectedItemPosition
            if (styleId == 1) {
                // Spinner positions 0, 1 and 2 map to blue, green and pink. Any other position,
                // including -1 when nothing is selected, falls back to single-line blue.
                when (selectedItemPosition) {
                    0 -> if (getThemeVO().doubleLine) R.drawable.colorboard_blue_double_line else R.drawable.colorboard_blue
                    1 -> if (getThemeVO().doubleLine) R.drawable.colorboard_green_double_line else R.drawable.colorboard_green
                    2 -> if (getThemeVO().doubleLine) R.drawable.colorboard_pink_double_line else R.drawable.colorboard_pink
                    else -> R.drawable.colorboard_blue
                }
            } else if (getThemeVO().styleId == 2) {
                when (selectedItemPosition) {
                    0 -> if (getThemeVO().doubleLine) R.drawable.whiteframe_blue_double_line else R.drawable.whiteframe_blue
                    1 -> if (getThemeVO().doubleLine) R.drawable.whiteframe_green_double_line else R.drawable.whiteframe_green
                    2 -> if (getThemeVO().doubleLine) R.drawable.whiteframe_pink_double_line else R.drawable.whiteframe_pink
                    else -> R.drawable.whiteframe_blue
                }
            } else {
                -1
            }
        } else {
            -1
        }

        // -1 means no spinner-based frame was chosen, so the style's own frame is used.
        if (drawableId != -1) {
            ((binding!!.previews as PreviewsBinding).calendarFrame as ImageView).setImageResource(drawableId)
        } else {
            applyStyleFrame(getThemeVO().styleId)
        }

        // Passing false updates only the preview and leaves the placed widget as it is.
        if (sendBroadCast) refreshWidget()
    }

    open fun onSetupComplete() {
        // Override in subclasses if needed
    }

    // Sets the coordinator's style colors for the current widget style
    fun updateCoordinatorFromSettings() {
        // Styles 0 and 1 set only the background, so the foreground keeps whatever an earlier
        // style set. Unknown IDs change nothing.
        when (getThemeVO().styleId) {
            0 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
            }

            1 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
            }

            2 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleTwoForeground
            }

            3 -> {
                monthByWeekModelCoordinator.backgroundStyle = ColorStyle.styleThreeBackground
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleThreeForeground
            }

            4 -> {
                monthByWeekModelCoordinator.backgroundStyle = ColorStyle.styleFourBackground
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleFourForeground
            }

            5 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleFiveForeground
            }

            6 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleSixForeground
            }

            7 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleSevenForeground
            }

            8 -> {
                monthByWeekModelCoordinator.backgroundStyle = 0
                monthByWeekModelCoordinator.foregroundStyle = ColorStyle.styleEightForeground
            }

            else -> {}
        }
    }

    fun showColorPickerDialog(mColorPanelView: ColorPanelView?) {
        val fragmentManager = supportFragmentManager
        // Any dialog already shown under this tag is dismissed and removed, so only one picker is
        // open at a time.
        val myFragment = fragmentManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
        myFragment?.let {
            it.dismiss()
            val ft = fragmentManager.beginTransaction()
            ft.remove(it)
            ft.commit()
        }
        // This throws on null even though the parameter is nullable.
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
        // The same code 3 is used for both the color-changed and the dismiss listener.
        colorPickerDialog.onDismissListener = DismissClickListener(3)
        // The panel is matched by equality against these four panels. Any other panel gets no text
        // and no button listener. Codes 2 to 5 tell the button handler which panel opened the
        // dialog.
        when (mColorPanelView) {
            (binding!!.config as ConfigBinding).scrollPanelThree -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 2)
            }
            (binding!!.config as ConfigBinding).hsvPanelTwo -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 3)
            }
            (binding!!.config as ConfigBinding).huePanel -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 4)
            }
            (binding!!.config as ConfigBinding).hsvPanelThree -> {
                colorPickerDialog.text = getDatePattern()
                colorPickerDialog.buttonOnClickListener = SettingsDialogClickListener(this, 5)
            }
        }

        colorPickerDialog.show(fragmentManager, "ColorPickerDialogFragment")
    }

    fun setActionButtonsVisibility(isConfigureIntent: Boolean) {
        // Make sure we've initialized the action buttons
        val currentBinding = binding ?: return
        val actionButton: View = currentBinding.actionButton as AppCompatButton

        // The action buttons are always hidden
        if (true) {
            actionButton.visibility = View.GONE
            (binding!!.actionDivider as MaterialDivider).visibility = View.GONE
        } else {
            actionButton.visibility = View.VISIBLE
            (binding!!.actionDivider as MaterialDivider).visibility = View.VISIBLE
        }
    }

    /**
     * Returns true if the reward is unlocked or the settings use only the default options.
     */
    fun checkConfig(): Boolean =
        isRewardUnlocked || (
            getThemeVO().styleId < 3 &&
                !(binding!!.reminders as RemindersBinding).alarmSwitch.isChecked &&
                !(binding!!.config as ConfigBinding).gridSwitch.isChecked &&
                (binding!!.config as ConfigBinding).huePanel.color == Int.MIN_VALUE &&
                (binding!!.config as ConfigBinding).hsvPanelThree.color == Int.MIN_VALUE &&
                !(binding!!.config as ConfigBinding).hsvSwitchTwo.isChecked &&
                (binding!!.reminders as RemindersBinding).notifySwitch.isChecked &&
                (binding!!.reminders as RemindersBinding).soundSwitch.isChecked &&
                ((binding!!.searchTransition as SearchTransitionBinding).trailingButtonView as AppCompatSpinner)
                    .selectedItemPosition <= 0 &&
                ((binding!!.searchTransition as SearchTransitionBinding).backButton as AppCompatSpinner)
                    .selectedItemPosition <= 0
            )

    fun showDiscardDialog() {
        @StringRes val titleRes =
            if (isConfigureIntent()) R.string.discard_widget_title // Adding a widget
            else R.string.discard_widget_changes_title // Changing configuration

        // Code 1 routes the negative button to the discard handling.
        val clickListener = SettingsDialogClickListener(this, 1)
        AlertDialogBuilder(this)
            .setTitle(titleRes)
            .setPositiveButton(R.string.keep_editing, null)
            .setNegativeButton(R.string.discard, clickListener)
            .show()
    }

    fun applyPreviewColors() {
        // The header background is only tinted in theme mode 0; icons and title always take the accent.
        if (getThemeVO().themeMode == 0) {
            (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).c as ImageView).setColorFilter(getThemeVO().colorPrimary)
        }
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).e as ImageView).setColorFilter(getThemeVO().colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).t as ImageView).setColorFilter(getThemeVO().colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).v as ImageView).setColorFilter(getThemeVO().colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).u as ImageView).setColorFilter(getThemeVO().colorAccent)
        (((binding!!.widgetViewHolder as WidgetViewHolder).header as q1_2).s as TextView).setTextColor(getThemeVO().colorAccent)
    }

    abstract fun prepareSettings()

    fun updatePreviewStyle(style: Int) {
        // Styles 3 to 6 swap a static drawable; values outside 3 to 8 leave the preview untouched.
        // Each style uses its double-line drawable when useDoubleLine is set.
        when (style) {
            3 -> if (getThemeVO().useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(
                    R.drawable.darkness_double_line
                )
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.darkness)
            }

            4 -> if (getThemeVO().useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.brightness_double_line)
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.brightness)
            }

            5 -> if (getThemeVO().useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.modern_double_line)
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.modern)
            }

            6 -> if (getThemeVO().useDoubleLine) {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.classic_double_line)
            } else {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageResource(R.drawable.classic)
            }

            // Translucent styles draw their overlay above the preview bitmap.
            7 -> {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageBitmap(previewBitmap)
                // The overlay goes into storeSource so the bitmap in source stays visible beneath
                // it.
                if (getThemeVO().useDoubleLine) {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent_double_line)
                } else {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent)
                }
            }

            8 -> {
                ((binding!!.widgetViewHolder as WidgetViewHolder).source as ImageView).setImageBitmap(previewBitmap)
                if (getThemeVO().useDoubleLine) {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent_dark_double_line)
                } else {
                    ((binding!!.widgetViewHolder as WidgetViewHolder).storeSource as ImageView).setImageResource(R.drawable.translucent_dark)
                }
            }
        }
    }

    fun showTimePicker(start: Boolean) {
        // The start picker opens at timeUtc and the end picker at timeInstance, so each reopens at
        // its own last value.
        val hourOfDay = if (start) getTimeUtc().hour else getTimeInstance().hour
        val minute = if (start) getTimeUtc().minute else getTimeInstance().minute
        // Separate tags keep the start and end pickers apart in the fragment manager.
        val tag = if (start) "startHourFrag" else "endHourFrag"
        // Follows the device's 12/24-hour setting, not the locale default.
        val is24Hour = DateFormat.is24HourFormat(this)
        val builder = h_2()
        builder.b(hourOfDay)
        builder.c(minute)
        // 1 selects the 24-hour clock, 0 the 12-hour clock.
        builder.d(if (is24Hour) 1 else 0)
        builder.b = 0
        val picker: i_2 = builder.a()
        // One listener class serves both pickers; the start flag tells it which time to write
        // back. It is registered before show so no click is missed.
        picker.c.add(TimePickerClickListener(start, this, picker, 1))
        picker.show(supportFragmentManager, tag)
    }

    fun applyColorPickerColors(styleMode: Int) {
        // Mode 0 alone drives the primary-colour panel; the accent, old and shared bottom and
        // footer panels are refreshed in every mode.
        if (styleMode == 0) {
            (binding!!.colorPickerViews as ColorPickerMainViews).hexPanel.setColor(getThemeVO().colorPrimary)
        }
        (binding!!.colorPickerViews as ColorPickerMainViews).hsvPanel.setColor(getThemeVO().colorAccent)
        (binding!!.colorPickerViews as ColorPickerMainViews).oldPanel.setColor(getThemeVO().oldColor)
        (binding!!.colorPickerViews as ColorPickerMainViews).bottomPanelTwo.setColor(getThemeVO().bottomColorTwo)
        // Alpha, first bottom and footer, and scroll panels exist only for mode 0.
        if (styleMode == 0) {
            (binding!!.colorPickerViews as ColorPickerMainViews).alphaPanel.setColor(getThemeVO().alphaColor)
            (binding!!.colorPickerViews as ColorPickerMainViews).bottomPanelOne.setColor(getThemeVO().bottomColorOne)
            (binding!!.colorPickerViews as ColorPickerMainViews).footerPanelOne.setColor(getThemeVO().footerColorOne)
            (binding!!.colorPickerViews as ColorPickerMainViews).scrollPanel.setColor(getThemeVO().scrollColor)
        }
        (binding!!.colorPickerViews as ColorPickerMainViews).bottomPanelThree.setColor(getThemeVO().bottomColorThree)
        (binding!!.colorPickerViews as ColorPickerMainViews).footerPanelTwo.setColor(getThemeVO().footerColorTwo)
    }

    fun updateSaturationVisibility(style: Int) {
        // Only styles 7 and up, the translucent ones drawn over the preview bitmap, show the
        // saturation controls; styles 3 to 6 hide them.
        if (style >= 7) {
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationRow.visibility = View.VISIBLE
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationSlider.visibility = View.VISIBLE
            (binding!!.colorPickerViews as ColorPickerMainViews).bottomRowTwo.visibility = View.VISIBLE
        } else {
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationRow.visibility = View.GONE
            (binding!!.colorPickerViews as ColorPickerMainViews).saturationSlider.visibility = View.GONE
            (binding!!.colorPickerViews as ColorPickerMainViews).bottomRowTwo.visibility = View.GONE
        }
        // Runs for every style, after the saturation rows are set, whichever branch was taken.
        updateSpinnerVisibility(style)
    }

    fun populateFromTheme(themeVO: WidgetSettingsFactory) {
        binding.general.typeSwitch.isChecked = themeVO.forceLeftToRight
        // Forcing left-to-right sets the preview's layout direction to 0 (LAYOUT_DIRECTION_LTR)
        // and hides the related option. Without forcing, that option is shown only in an RTL
        // configuration, and only there is headerLeftToRight applied.
        if (themeVO.forceLeftToRight) {
            binding.preview.mainTextView.layoutDirection = 0
            binding.general.cachedAnimatorSet.visibility = View.GONE
        } else {
            if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                binding.general.cachedAnimatorSet.visibility = View.VISIBLE
                binding.general.centerView.isChecked = themeVO.headerLeftToRight
                if (themeVO.headerLeftToRight) {
                    binding.preview.card.w.layoutDirection = 0
                }
            }
        }

        binding.options.vibrateSwitch.isChecked = themeVO.vibrate
        binding.options.allowResizeSwitch.isChecked = themeVO.allowResize

        // Each tag is set before its setSelection call, so the tag already holds the theme value
        // when the selection is applied.
        binding.appearance.scrollSpinner.tag = themeVO.backgroundType
        binding.appearance.scrollSpinner.setSelection(themeVO.backgroundType)
        binding.appearance.saturationSpinner.tag = themeVO.saturationSelection
        binding.appearance.saturationSpinner.setSelection(themeVO.saturationSelection)
        binding.appearance.rgbSpinner.tag = themeVO.frameIndex
        binding.appearance.rgbSpinner.setSelection(themeVO.frameIndex)
        binding.appearance.formatSpinner.setSelection(themeVO.formatSelection)
        binding.appearance.bottomSpinnerTwo.tag = themeVO.bottomSelectionTwo
        binding.appearance.bottomSpinnerTwo.setSelection(themeVO.bottomSelectionTwo)
        val transparencyLevel = themeVO.headerRadius
        val backgroundColor = themeVO.headerColor
        // The preview's header color and drawable are applied only for backgroundType 0. The other
        // types are drawn in refreshSettingsViews.
        if (themeVO.backgroundType == 0) {
            binding.appearance.hexPanel.color = backgroundColor
            binding.preview.card.c.setColorFilter(backgroundColor)
            binding.preview.card.c.setImageResource(
                WidgetThemeLoader.getHeaderRadiusDrawable(
                    transparencyLevel
                )
            )
        }
        binding.appearance.rgbLabel.text = transparencyLevel.toString()

        binding.appearance.hexPanel.tag = themeVO.headerColor
        binding.appearance.hexPanel.color = backgroundColor
        binding.appearance.oldPanel.tag = themeVO.panelColor
        binding.appearance.oldPanel.color = themeVO.previousPanelColor
        binding.appearance.alphaPanel.tag = themeVO.panelColor
        binding.appearance.alphaPanel.color = themeVO.panelColor
        binding.appearance.bottomPanelTwo.tag = themeVO.bottomPanelTwoColor
        binding.appearance.bottomPanelTwo.color = themeVO.bottomPanelTwoColor
        binding.appearance.bottomPanelOne.tag = themeVO.bottomPanelOneColor
        binding.appearance.bottomPanelOne.color = themeVO.bottomPanelOneColor
        binding.appearance.footerPanelOne.tag = themeVO.footerPanelOneColor
        binding.appearance.footerPanelOne.color = themeVO.footerPanelOneColor
        binding.appearance.scrollPanel.tag = themeVO.scrollPanelColor
        binding.appearance.scrollPanel.color = themeVO.scrollPanelColor
        binding.options.orientationSpinner.setSelection(themeVO.orientationSelection)

        // Alpha is stored as 0..255 and shown as a percentage
        val hue = ceil(themeVO.backgroundAlpha * 100.0 / 255.0).toInt()
        // For example, a stored alpha of 128 shows as ceil(50.2) = 51%, 255 shows as 100% and 0
        // shows as 0%. Rounding up means any nonzero alpha shows as at least 1%.
        binding.appearance.hueSlider.progress = hue
        binding.appearance.hueLabel2.text = "$hue%"
        binding.appearance.saturationLabel2.text = themeVO.saturationLevel.toString()
        binding.appearance.saturationSlider.progress = themeVO.saturationLevel
        binding.appearance.valueSlider.progress = themeVO.valueLevel
        binding.appearance.valueLabel2.text = themeVO.valueLevel.toString()
        updateBackgroundControls(themeVO.backgroundType)
        binding.appearance.scrollSlider.progress = themeVO.scrollLevel
        binding.appearance.scrollLabel.text = themeVO.scrollLevel.toString()

        val values = helperLazy.value
        // The spinner position is the index of the matching entry in helperLazy, so its order must
        // match the spinner's entries. The first match wins. If no entry equals the frequency, the
        // spinner keeps its previous selection.
        for (index in values.indices) {
            if (values[index] == themeVO.frequency) {
                binding.options.frequencySpinner.setSelection(index)
                break
            }
        }

        binding.options.pagerSpinner.setSelection(themeVO.pagerSelection)
        binding.options.styleSpinner.setSelection(themeVO.styleSelection)

        val spinnerIndex = getReminderIndex(themeVO.reminderValue)
        binding.options.dayOfWeekSpinner.tag = spinnerIndex
        binding.options.dayOfWeekSpinner.setSelection(spinnerIndex)

        binding.general.trailingButtonView.tag = themeVO.trailingButtonSelection
        binding.general.trailingButtonView.setSelection(themeVO.trailingButtonSelection)
        binding.general.backButton.tag = themeVO.backButtonSelection
        binding.general.backButton.setSelection(themeVO.backButtonSelection)

        // These three panels get the same fixed value on every load instead of a value from the
        // theme.
        binding.appearance.newPanel.color = Int.MIN_VALUE
        binding.appearance.presetPanelTwo.color = Int.MIN_VALUE
        binding.appearance.presetPanelOne.color = Int.MIN_VALUE
        binding.appearance.huePanel.color = themeVO.huePanelColor
        binding.appearance.hsvPanelThree.color = themeVO.hsvPanelThreeColor
        binding.appearance.hsvPanelTwo.color = themeVO.hsvPanelTwoColor
        binding.appearance.bottomPanelThree.color = themeVO.bottomPanelThreeColor
        binding.appearance.footerPanelTwo.color = themeVO.footerPanelTwoColor
        binding.appearance.scrollPanelTwo.color = themeVO.scrollPanelTwoColor
        binding.appearance.hsvPanelOne.color = themeVO.hsvPanelOneColor
        // Only a mode of exactly 1 checks the switch. Every other value leaves it unchecked.
        binding.options.wrongPasswordSwitch.isChecked = themeVO.wrongPasswordMode == 1
        binding.options.autoSwitchWidgetSwitch.isChecked = themeVO.autoSwitchWidget

        binding.general.switchView.isChecked = themeVO.switchViewEnabled
        binding.general.clippableLayout.isChecked = themeVO.clippableEnabled
        binding.appearance.lockSwitch.isChecked = themeVO.lockEnabled
        binding.options.resetViewSwitch.isChecked = themeVO.resetViewEnabled
        binding.appearance.hueSwitch.isChecked = themeVO.hueEnabled
        binding.appearance.previewSwitch.isChecked = themeVO.previewEnabled
        binding.appearance.gridSwitch.isChecked = themeVO.gridEnabled
        binding.appearance.bottomSpinner.setSelection(themeVO.bottomSelection)
        binding.appearance.scrollPanelThree.color = themeVO.scrollPanelThreeColor
        binding.appearance.scrollSwitch.isChecked = themeVO.scrollEnabled
        binding.appearance.bottomSwitchThree.isChecked = themeVO.headerLayoutEnabled
        binding.appearance.hexSwitch.isChecked = themeVO.hexEnabled
        binding.appearance.hsvSwitchFive.isChecked = themeVO.hsvFiveEnabled
        binding.appearance.hsvSwitchThree.isChecked = themeVO.hsvThreeEnabled
        binding.appearance.hsvSwitchFour.isChecked = themeVO.hsvFourEnabled
        binding.appearance.hsvSwitchOne.isChecked = themeVO.hsvOneEnabled
        binding.appearance.hsvSwitchTwo.isChecked = themeVO.hsvTwoEnabled
        binding.appearance.bottomSwitchOne.isChecked = themeVO.bottomOneEnabled
        binding.options.animateColorSwitch.isChecked = themeVO.animateColor
        binding.options.feedbackSwitch.isChecked = themeVO.feedbackEnabled
        binding.options.splitRecurrenceSwitch.isChecked = themeVO.splitRecurrence
        binding.appearance.bottomSwitchFour.isChecked = themeVO.bottomFourEnabled
        binding.appearance.bottomSwitchTwo.isChecked = themeVO.bottomTwoEnabled

        // bottomSwitchOne can be changed only when both previewEnabled and hsvTwoEnabled are set.
        // Its checked state still comes from the theme even while it is disabled.
        updateSwitchEnabled(themeVO)

        binding.general.containerLayout.isChecked = themeVO.timeRangeEnabled
        getTimeUtc().hour = themeVO.startHour
        getTimeUtc().minute = themeVO.startMinute
        // Seconds are zeroed so the label shows exactly the stored hour and minute.
        getTimeUtc().second = 0
        // The format follows the device's 12/24-hour setting, so 13:30 is shown either as 13:30 or
        // as 1:30 PM.
        val timeFlags = DateUtils.FORMAT_SHOW_TIME or if (DateFormat.is24HourFormat(this)) DateUtils.FORMAT_24HOUR
        else DateUtils.FORMAT_12HOUR
        binding.general.transitionState.text = DateUtils.formatDateTime(
            this,
            getTimeUtc().toMillis(true),
            timeFlags
        )
        getTimeInstance().hour = themeVO.endHour
        getTimeInstance().minute = themeVO.endMinute
        getTimeInstance().second = 0
        binding.general.queryTextView.text = DateUtils.formatDateTime(
            this,
            getTimeInstance().toMillis(true),
            timeFlags
        )
        // When the time range is off, the labels still show the stored times but are disabled.
        binding.general.transitionState.isEnabled = themeVO.timeRangeEnabled
        binding.general.queryTextView.isEnabled = themeVO.timeRangeEnabled

        // With an explicit width, resultsLayout is moved to position 2 whatever the theme holds.
        if (hasExplicitWidth()) {
            binding.general.resultsLayout.setSelection(2)
        }
        updateHeaderLayout(themeVO.headerLayoutEnabled, false)
        scheduleAlarm()
    }

    fun updateValueButtonVisibility(weekCount: Int) {
        // The button appears only when bottomTwoEnabled is set and there are at least 7 weeks. For
        // example, 6 weeks hides it even when the option is on.
        if (getThemeVO().bottomTwoEnabled && weekCount >= 7) {
            binding.appearance.valueButton.visibility = View.VISIBLE
        } else {
            binding.appearance.valueButton.visibility = View.GONE
        }
    }

    fun refreshSettingsViews() {
        updateVisibility()
        updateCoordinatorFromSettings()
        requestPermissionIfNeeded()

        if (getThemeVO().backgroundType == 1 || getThemeVO().backgroundType == 2) {
            // The adapter is replaced before the when block below calls setSelection, so
            // frameIndex is read as a position in recentPresets. Swapping that order would apply
            // the index to the old entries.
            binding.appearance.rgbSpinner.adapter = createSpinnerAdapter(recentPresets.value)
        }

        updateBackgroundOptions(getThemeVO().backgroundType)
        applyCurrentSettings()
        // backgroundType 0 uses the header color, 1 and 2 use a frame drawable, and every other
        // value, including negative ones, goes to loadBackground.
        when {
            getThemeVO().backgroundType == 0 -> {
                applyTransparency(binding.preview.card.c)
                val saturation = getThemeVO().saturationSelection
                binding.appearance.saturationSpinner.tag = saturation
                binding.appearance.saturationSpinner.setSelection(saturation)
            }

            getThemeVO().backgroundType in 1..2 -> {
                val rgb = getThemeVO().frameIndex
                binding.appearance.rgbSpinner.tag = rgb
                binding.appearance.rgbSpinner.setSelection(rgb)
                binding.preview.bg.setImageResource(getFrameDrawable(rgb))
            }

            else -> {
                loadBackground(getThemeVO().backgroundType)
                applyTransparency(binding.preview.bg)
            }
        }
        refreshWidget()
    }

    fun updateSwitchEnabled(themeVO: WidgetSettingsFactory) {
        binding.appearance.bottomSwitchOne.isEnabled = themeVO.previewEnabled && themeVO.hsvTwoEnabled
    }

    /**
     * Entries are shown through toString() using the platform's standard spinner item and
     * drop-down layouts.
     */
    fun createSpinnerAdapter(entries: Array<out Any>): ArrayAdapter<Any> {
        return ArrayAdapter<Any>(
            this, android.R.layout.simple_spinner_item, entries
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
    }

    abstract fun refreshLoader()

    override fun onPermissionsGranted(perms: List<String>) {
    }

    override fun onPermissionsDenied(requestCode: Int, perms: ArrayList<String>) {
    }

    fun hasExplicitWidth(): Boolean {
        val key = String.format("appwidget%d_explicit_width", appWidgetId)
        // -1 is the default meaning no explicit width was stored for this widget.
        return getWidgetPrefs().getInt(key, -1) != -1
    }

    fun parseWeekCount(): Int {
        return when {
            // Returns -1 when the component name has no week marker.
            componentName.contains("1Week") -> 1
            componentName.contains("2Week") -> 2
            componentName.contains("3Week") -> 3
            else -> -1
        }
    }

    fun updatePresetMenu() {
        // The menu may not be created yet, so nothing is updated until it is.
        if (!this::menu.isInitialized) return
        val prefs = getPresetPrefs()
        // Loading is offered only when preset names are stored. Save and delete need a selected
        // preset, where 0 means none.
        val hasPresets = prefs.getString("month_widget_preset_names", null) != null

        menu.findItem(R.id.load).isVisible = hasPresets

        val isPresetSelected = currentPresetId != 0
        menu.findItem(R.id.save_current_preset).isVisible = isPresetSelected
        menu.findItem(R.id.delete_current_preset).isVisible = isPresetSelected
    }

    fun updateVisibility() {
        binding!!.generalSettings.optionsRow.visibility =
            if (getThemeVO().showOptionsRow) View.VISIBLE else View.GONE
        // Plain-only rows are hidden for every design above 0.
        if (getThemeVO().widgetDesign > 0) {
            binding!!.themeSettings.plainBackgroundRow.visibility = View.GONE
            binding!!.themeSettings.plainBorderRow.visibility = View.GONE
            binding!!.themeSettings.plainHighlightRow.visibility = View.GONE
            binding!!.themeSettings.plainOpacityRow.visibility = View.GONE
            binding!!.themeSettings.plainCornerRow.visibility = View.GONE
        } else {
            binding!!.themeSettings.plainBackgroundRow.visibility = View.VISIBLE
            binding!!.themeSettings.plainBorderRow.visibility = View.VISIBLE
            binding!!.themeSettings.plainHighlightRow.visibility = View.VISIBLE
            binding!!.themeSettings.plainOpacityRow.visibility = View.VISIBLE
            binding!!.themeSettings.plainCornerRow.visibility = View.VISIBLE
        }
        val design = getThemeVO().widgetDesign
        // Designs 1 and 2 use board styling, 0 uses plain styling, and higher designs show
        // neither.
        if (design == 1 || design == 2) {
            binding!!.themeSettings.boardStyleRow.visibility = View.VISIBLE
            binding!!.themeSettings.plainStyleRow.visibility = View.GONE
        } else if (design == 0) {
            binding!!.themeSettings.plainStyleRow.visibility = View.VISIBLE
            binding!!.themeSettings.boardStyleRow.visibility = View.GONE
        } else {
            binding!!.themeSettings.boardStyleRow.visibility = View.GONE
            binding!!.themeSettings.plainStyleRow.visibility = View.GONE
        }
        updateWeekViews(getThemeVO().widgetDesign)
        when (getThemeVO().widgetDesign) {
            0 -> {
                binding!!.preview.plainPreview.c.visibility = View.VISIBLE
                // Legacy image rows are shown only below Android 12 (S).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    binding!!.themeSettings.legacyImageRow.visibility = View.VISIBLE
                    binding!!.themeSettings.legacyImageAlphaRow.visibility = View.VISIBLE
                }
                binding!!.preview.designFrame.visibility = View.GONE
                binding!!.preview.designOverlay.visibility = View.GONE
            }

            1, 2, 3, 4, 5, 6 -> {
                binding!!.preview.designFrame.visibility = View.VISIBLE
                binding!!.preview.plainPreview.c.visibility = View.GONE
                binding!!.themeSettings.legacyImageRow.visibility = View.GONE
                binding!!.themeSettings.legacyImageAlphaRow.visibility = View.GONE
                binding!!.preview.designOverlay.visibility = View.GONE
            }

            // Designs 7 and 8 add an overlay above the design frame.
            7, 8 -> {
                binding!!.preview.designFrame.visibility = View.VISIBLE
                binding!!.preview.designOverlay.visibility = View.VISIBLE
                binding!!.preview.plainPreview.c.visibility = View.GONE
                binding!!.themeSettings.legacyImageRow.visibility = View.GONE
                binding!!.themeSettings.legacyImageAlphaRow.visibility = View.GONE
            }
        }

        if (getThemeVO().widgetDesign == 0) {
            binding!!.themeSettings.plainOnlyRow.visibility = View.VISIBLE
        } else {
            binding!!.themeSettings.plainOnlyRow.visibility = View.GONE
        }

        // The extra row is visible for any positive extra settings mode.
        if (getThemeVO().extraSettingsMode > 0) {
            binding!!.themeSettings.extraRow.visibility = View.VISIBLE
        } else {
            binding!!.themeSettings.extraRow.visibility = View.GONE
        }
    }

    fun refreshWidget() {
        // Skip redraws until something changed, the coordinator is set and the cells have a
        // measured, positive size.
        if (!hasChanges || !this::monthByWeekModelCoordinator.isInitialized || cellWidth <= 0 || cellHeight <= 0) {
            return
        }

        val timeInMillis = getStartTime()
        val firstDayOfWeek = getThemeVO().firstDayOfWeek
        val weekStart = computeWeekStart(firstDayOfWeek, appWidgetId, timeInMillis)

        val startTime = getStartTime()
        // Rows passed to configure are capped at two. Example: a 5-week widget with 6 weeks
        // selected gives min(5, 6) = 5, so 2 rows.
        val rows = min(getWeekCount().toDouble(), getSelectedWeekCount().toDouble()).toInt()
        monthByWeekModelCoordinator.configure(
            if (rows < 2) rows else 2,
            startTime,
            weekStart
        )

        // Month mode is used whenever five or more weeks are shown.
        monthByWeekModelCoordinator.isMonthMode = (getWeekCount() >= 5)
        monthByWeekModelCoordinator.weekCount = getWeekCount()

        try {
            binding!!.preview.widgetDrawView.redraw()
        } catch (e: Exception) {
        }
    }

    fun getStartTime(): Long {
        val key = "$appWidgetId.startTime"
        val startTime = getWidgetPrefs().getLong(key, -1L)
        // A missing or negative stored value means today. The shared calendar is reused, so each
        // call overwrites it.
        calendar.value.timeInMillis = if (startTime < 0L) System.currentTimeMillis() else startTime
        CalendarUtils.truncateToDay(calendar.value)
        return calendar.value.timeInMillis
    }

    fun requireBinding(): ActivityBinding = binding!!

    fun obtainPreviewBitmap(): Bitmap? {
        // The first call starts loading and returns null, so callers must ask again after the
        // bitmap is set.
        return previewBitmap ?: run {
            loadPreviewBitmap(true)
            null
        }
    }

    fun getFrameDrawable(position: Int): Int {
        return when (getThemeVO().widgetDesign) {
            // Only designs 1 and 2 have framed drawables. Positions beyond 2 fall back to blue,
            // and every other design returns -1.
            2 -> when (position) {
                0 -> if (getThemeVO().doubleLine) R.drawable.whiteframe_blue_double_line else R.drawable.whiteframe_blue
                1 -> if (getThemeVO().doubleLine) R.drawable.whiteframe_green_double_line else R.drawable.whiteframe_green
                2 -> if (getThemeVO().doubleLine) R.drawable.whiteframe_pink_double_line else R.drawable.whiteframe_pink
                else -> if (getThemeVO().doubleLine) R.drawable.whiteframe_blue_double_line else R.drawable.whiteframe_blue
            }

            1 -> when (position) {
                0 -> if (getThemeVO().doubleLine) R.drawable.colorboard_blue_double_line else R.drawable.colorboard_blue
                1 -> if (getThemeVO().doubleLine) R.drawable.colorboard_green_double_line else R.drawable.colorboard_green
                2 -> if (getThemeVO().doubleLine) R.drawable.colorboard_pink_double_line else R.drawable.colorboard_pink
                else -> if (getThemeVO().doubleLine) R.drawable.colorboard_blue_double_line else R.drawable.colorboard_blue
            }

            else -> -1
        }
    }

    fun getThemeVO(): WidgetSettingsFactory =
        getThemeViewModel().themeState.value as WidgetSettingsFactory

    fun getSelectedWeekCount(): Int {
        // In auto mode the count comes only from the component name, and is -1 when the name holds
        // none.
        if (autoWeeks) {
            val fromComponent = parseWeekCount()
            if (fromComponent != -1) return fromComponent
            return -1
        }
        return binding?.let { currentBinding ->
            when (val sel = currentBinding.generalSettings.weekCountSpinner.selectedItemPosition) {
                4 -> if (isNextWeekInSameMonth(appWidgetId)) 6 else 5
                else -> sel + 1
            }
        } ?: 6
    }

    fun getMonthPattern(): String = monthName.value

    fun getTimeInstance(): Time = time.value

    fun getDatePattern(): String = dayNames.value

    fun computeWeekStart(firstDayOfWeek: Int, appWidgetId: Int, timeInMillis: Long): Long {
        val tz = dateFormatter.value.getTimeZone(null)
        val typeKey = String.format("appwidget%d_type", appWidgetId)
        val existingType = getWidgetPrefs().getInt(typeKey, -1)
        // A widget without a fixed week count shows the whole month grid
        val start = if (!autoWeeks && (existingType == -1 || existingType == 4)) {
            DateFormatHolder.getMonthGridStart(firstDayOfWeek, timeInMillis, tz)
        } else {
            DateFormatHolder.getWeekStart(firstDayOfWeek, timeInMillis, tz)
        }
        return start
    }

    fun getPresetPrefs(): SharedPreferences = getSharedPreferences(
        "com.jalvivex.vera.calendarplus.widgets.month_widget_presets",
        MODE_PRIVATE
    )

    fun getWeekCount(): Int {
        val weekCountKey = String.format("appwidget%d_type", appWidgetId)
        val count = getWidgetPrefs().getInt(weekCountKey, -1)
        return when {
            // The stored type is a zero-based choice: 0..3 mean 1..4 weeks, and 4 means the month
            // grid, which takes 6 rows when the next week stays in the same month and 5 otherwise.
            // Example: stored 2 gives 3 weeks.
            count != -1 -> {
                if (count == 4) {
                    if (isNextWeekInSameMonth(appWidgetId)) 6 else 5
                } else {
                    count + 1
                }
            }

            // Without a stored type and without auto weeks, the widget falls back to the month
            // grid.
            !autoWeeks -> if (isNextWeekInSameMonth(appWidgetId)) 6 else 5
            autoWeeks -> {
                val fromComponent = parseWeekCount()
                if (fromComponent != -1) return fromComponent
                val target = min(getWeekCount().toDouble(), getSelectedWeekCount().toDouble())
                    .toInt()
                if (target >= 2) 2 else target
            }

            else -> {
                val target = min(getWeekCount().toDouble(), getSelectedWeekCount().toDouble())
                    .toInt()
                if (target >= 2) 2 else target
            }
        }
    }

    fun getMinutesIndex(minutes: Int): Int {
        var index = 0
        val values = minuteValues.value
        val labels = minuteLabels.value
        val rtl = isRtl
        // A minute value missing from the list gets a generated label and is added, so the button
        // can always show it.
        if (values.indexOf(minutes) == -1) {
            val res = resources
            val builder = StringBuilder()
            // Each unit is taken from the total minutes, not from what remains after larger units.
            // Example: 90 gives "30 minutes" plus 1 hour, and no days.
            val remainingMinutes = minutes % 60
            if (remainingMinutes != 0) {
                builder.append(
                    String.format(
                        res.getQuantityString(SharedR.plurals.Nminutes, remainingMinutes),
                        remainingMinutes
                    )
                )
            }
            val hours = minutes / 60
            if (hours > 0) {
                A_2.a(builder, res.getQuantityString(SharedR.plurals.Nhours, hours), hours, rtl)
            }
            val days = minutes / 1440
            if (days > 0) {
                A_2.a(builder, res.getQuantityString(SharedR.plurals.Ndays, days), days, rtl)
            }
            val weeks = minutes / 10080
            if (weeks > 0) {
                A_2.a(builder, res.getQuantityString(SharedR.plurals.Nweeks, weeks), weeks, rtl)
            }
            val label = builder.toString().trim()
            // Insert the new value so the list stays sorted
            val size = values.size
            var position = 0
            // Insert before the first larger value, or append, so values stay ascending and labels
            // stay at the same index as their value. Equal values cannot occur, since this runs
            // only for absent ones.
            while (true) {
                if (position >= size) {
                    values.add(minutes)
                    labels.add(size, label)
                    break
                }
                if (minutes < values[position]) {
                    values.add(position, minutes)
                    labels.add(position, label)
                    break
                }
                position++
            }
        }
        val found = minuteValues.value.indexOf(minutes)
        if (found >= 0) {
            index = found
        }
        // The chosen index is kept on the button tag for later reads.
        binding!!.generalSettings.reminderButton.tag = index
        return index
    }

    fun getWidgetPrefs(): SharedPreferences = headerViews.value

    fun getTimeUtc(): Time = settingsLazy.value

    fun getThemeViewModel(): CalendarViewModel {
        return previewBinding.value
    }

    fun getDateRangeText(): String {
        return if (getWeekCount() >= 5) {
            // Month views show only month and year, so start and end are the same instant.
            DateUtils.formatDateRange(
                this@MonthByWeekWidgetSettingsActivityBase, getStartTime(), getStartTime(),
                DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NO_MONTH_DAY or DateUtils.FORMAT_ABBREV_RELATIVE
            )
        } else {
            val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            cal.timeInMillis = getStartTime()
            keyboardState.setLength(0)
            val firstDay = computeWeekStart(getThemeVO().firstDayOfWeek, appWidgetId, cal.timeInMillis)
            // End one second before the week after the last shown week, so the range ends on the
            // last shown day. Example: 2 weeks gives firstDay + 14 × 86400000 − 1000 ms.
            val lastDay = getWeekCount() * 7 * 86400000L + firstDay - 1000L
            val firstCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            firstCal.timeInMillis = firstDay
            CalendarUtils.truncateToDay(firstCal)
            val lastCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            lastCal.timeInMillis = lastDay
            // Month names are added only when the range crosses a month. Across a year everything
            // is abbreviated, and the year is still left out.
            var fmt = if (firstCal[Calendar.MONTH] != lastCal[Calendar.MONTH]) {
                DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            } else {
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            }
            if (firstCal[Calendar.YEAR] != lastCal[Calendar.YEAR]) {
                fmt = DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            }
            // The formatter appends to keyboardState, so it is cleared before each use.
            keyboardState.setLength(0)
            DateUtils.formatDateRange(
                this@MonthByWeekWidgetSettingsActivityBase,
                formatter, firstDay, lastDay, fmt, timezone
            ).toString()
        }
    }

    fun requestPermissionsIfNeeded(): Boolean {
        val permissions = permissionsToRequest
        // The permission list must hold at least two entries. A request is made only when either
        // one is missing, with request code 100.
        if (ResourceColors.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED &&
            ResourceColors.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        PermissionHelper.requestPermissions(this, permissions, 100)
        // True means a request was issued and its result arrives through the permission callbacks.
        return true
    }

    /**
     * Requires binding to be set, since every binding!! throws NullPointerException when it is
     * null. appWidgetId and isTablet must also be set first, because the saved theme and the
     * slider ranges are read from them here.
     */
    fun setupViews() {
        // Load the saved theme of this widget
        originalTheme =
            WidgetThemeLoader.loadWeekTheme(this, getWidgetPrefs(), appWidgetId)

        // Update ViewModel with a copy of the original theme
        getThemeViewModel().setTheme(originalTheme.copy())

        // Collection is tied to lifecycleScope and is cancelled when the activity is destroyed. It
        // starts before the views are populated below.
        lifecycleScope.launch(block = MonthByWeekFlowCollector(this))

        binding!!.reminder.loadingView.visibility = View.VISIBLE

        // Initialize color picker
        binding!!.colorPicker.scrollPanel.visibility = View.GONE
        binding!!.search.searchView.visibility = View.GONE

        binding!!.tabLayout.addOnTabSelectedListener(TabSelectedListener(this, 1))

        binding!!.content.previewBinding.prevButton.visibility = View.VISIBLE
        binding!!.content.previewBinding.nextButton.visibility = View.VISIBLE
        binding!!.content.previewBinding.todayButton.visibility = View.GONE
        binding!!.content.headerRow.visibility = View.GONE

        // Update week view Views
        binding!!.content.previewBinding.titleView.visibility = View.VISIBLE
        binding!!.content.previewBinding.prevArrow.visibility = View.VISIBLE
        binding!!.content.previewBinding.nextArrow.visibility = View.VISIBLE
        binding!!.content.previewBinding.titleView.text = getDateRangeText()

        // Hidden on Android 12 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            binding!!.colorPicker.rgbRow.visibility = View.GONE
            binding!!.colorPicker.rgbSlider.visibility = View.GONE
        }

        // With the reward unlocked, visibility is delegated to setActionButtonsVisibility.
        // Otherwise the action button and divider are shown directly.
        if (isRewardUnlocked) {
            setActionButtonsVisibility(true)
        } else {
            binding!!.actionButton.visibility = View.VISIBLE
            binding!!.divider.visibility = View.VISIBLE
        }

        // Auto weeks is not supported for Week single view
        if (componentName.contains("Week")) {
            autoWeeks = true
            binding!!.reminder.weekSection.visibility = View.GONE
        }

        // Initialize the layout listener
        binding!!.content.cachedViewModel.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutDispatcher(this, 2))

        // Initialize the search and handle android RTL
        if (resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true
            binding!!.search.cachedAnimatorSet.visibility = View.VISIBLE
            binding!!.search.searchBar.visibility = View.VISIBLE
        } else {
            binding!!.search.cachedAnimatorSet.visibility = View.GONE
            binding!!.search.searchBar.visibility = View.GONE
        }

        // Initialize spinners
        // Spinner Entries
        val integerKeyboardTypes = this.eventIds

        // Initialize base spinners
        val colorAdapter = binding!!.colorPicker.scrollSpinner

        val scrollAdapter =
            createSpinnerAdapter(integerKeyboardTypes.value)
        colorAdapter.adapter = scrollAdapter

        val colorSchemes = resources.getStringArray(R.array.color_schemes)
        val saturationAdapter =
            createSpinnerAdapter(colorSchemes)
        binding!!.colorPicker.saturationSpinner.adapter = saturationAdapter

        val colorAdapterTwo = binding!!.reminder.firstDaySpinner
        val colorAdapterThree =
            createSpinnerAdapter(this.colorEntries.value)
        colorAdapterTwo.adapter = colorAdapterThree

        // Today highlight types
        val itemAdapter = binding!!.colorPicker.bottomSpinner

        val backgroundEntries = resources.getStringArray(R.array.today_highlight_type)
        val backgroundAdapter =
            createSpinnerAdapter(backgroundEntries)
        itemAdapter.adapter = backgroundAdapter

        val daysAdapter = binding!!.colorPicker.bottomSpinnerTwo

        val dayAdapter =
            createSpinnerAdapter(this.wordwrapEntries.value)
        daysAdapter.adapter = dayAdapter

        // Initialize Search
        val searchHighlightView = binding!!.search.trailingButtonView
        // A hard cast that throws ClassCastException if this view is not an AppCompatSpinner. The
        // same holds for backButton below.
        val highlightAdapter = searchHighlightView as AppCompatSpinner
        val highlightSpinnerAdapter =
            createSpinnerAdapter(this.highlightEntries.value)
        highlightAdapter.adapter = highlightSpinnerAdapter

        val searchColorView = binding!!.search.backButton
        val backButtonAdapter = searchColorView as AppCompatSpinner
        val backButtonSpinnerAdapter =
            createSpinnerAdapter(this.alarmSchedulerLazy.value)
        backButtonAdapter.adapter = backButtonSpinnerAdapter

        // isTablet must be set before this call. Tablets get a range of 0 to 40 on both sliders,
        // other devices 0 to 30.
        if (isTablet) {
            binding!!.colorPicker.scrollSlider.max = 40
            binding!!.colorPicker.hueSlider.max = 40
        } else {
            binding!!.colorPicker.scrollSlider.max = 30
            binding!!.colorPicker.hueSlider.max = 30
        }

        // Saturation runs from 0 to 50 and rgb from 0 to 7 on every device.
        binding!!.colorPicker.saturationSlider.max = 50
        binding!!.colorPicker.rgbSlider.max = 7

        // Initialize the layout widgets; without an explicit width only the first two entries are offered
        val layoutWidth =
            if (hasExplicitWidth()) this.widgetSizeEntries.value else
                Array(2) { this.widgetSizeEntries.value[it] }

        // The copy above needs widgetSizeEntries to hold at least two entries, or it throws
        // ArrayIndexOutOfBoundsException; with an explicit width the whole array is offered.
        val layoutWidgets = binding!!.search.resultsLayout
        val layoutHeightAdapter = layoutWidgets
        val widthAdapter =
            createSpinnerAdapter(layoutWidth)
        layoutHeightAdapter.adapter = widthAdapter

        // Initialize Widget Tab
        val engineVersionSpinner = binding!!.reminder.fontSpinner
        val fontAdapter = createSpinnerAdapter(this.fontCache.value)
        engineVersionSpinner.adapter = fontAdapter

        val dayAlignmentSpinner = binding!!.reminder.dayAlignmentSpinner
        val weekStartAdapter =
            createSpinnerAdapter(resources.getStringArray(R.array.day_of_week_alignment))
        dayAlignmentSpinner.adapter = weekStartAdapter

        val weekNumberSpinner = binding!!.reminder.weekNumberSpinner
        val weekNumberOptions = resources.getStringArray(R.array.week_number_standard)
        val weekNumberAdapter = createSpinnerAdapter(weekNumberOptions)
        weekNumberSpinner.adapter = weekNumberAdapter
        weekNumberSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 12)

        // Setup dropdown view resource for spinners
        val dropdownLayout = android.R.layout.simple_spinner_dropdown_item

        // Unlike the other spinners, this one uses a raw ArrayAdapter over Any, so each row shows
        // the item's toString().
        val eventDisplayAdapter = ArrayAdapter<Any>(
            this, android.R.layout.simple_spinner_item, this.eventEntries.value
        ).also {
            it.setDropDownViewResource(dropdownLayout)
            binding!!.reminder.colorSpinner.adapter = it
        }

        // With no legacy colors set, mark the widget's colors as migrated
        val colorConfig = getThemeVO()
        // Int.MIN_VALUE marks a legacy color as unset. Both must be unset for the widget to be
        // marked migrated; one set color leaves the flag untouched.
        val noLegacyColors = (colorConfig.legacyPrimaryColor == Int.MIN_VALUE &&
                colorConfig.legacySecondaryColor == Int.MIN_VALUE)

        if (noLegacyColors) {
            // Builds the per-widget key with the default locale, e.g. widget id 42 gives
            // "appwidget42_color_migrated". The class-level lint suppression covers this call.
            val migrationKey = String.format("appwidget%d_color_migrated", appWidgetId)
            val prefs = getWidgetPrefs()
            // Writes only when the flag is not already true. The KTX edit block applies
            // asynchronously by default.
            if (!prefs.getBoolean(migrationKey, false)) {
                prefs.edit { putBoolean(migrationKey, true) }
            }
        }

        // Restored values are applied before the listeners below are attached, so switches set
        // here do not run their change handlers. The week-number spinner's listener is attached
        // earlier and is already in place for this call.
        populateFromTheme(originalTheme)

        // Initialize button listeners
        findViewById<Button>(R.id.save_button)?.setOnClickListener(SettingsClickListener(this, 0))
        // Each listener class numbers its own controls, and the numbers are distinct within a
        // class in this method. The same number can recur across classes, e.g. 23 is used by both
        // SettingsClickListener and MonthByWeekSwitchListener.
        binding!!.actionButton.setOnClickListener(SettingsClickListener(this, 1))

        binding!!.reminder.firstDaySpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 2)
        binding!!.reminder.colorSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 3)

        binding!!.reminder.fontSpinner.onItemSelectedListener = WidgetSettingsItemSelectedListener(this, 4)
        binding!!.reminder.dayAlignmentSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 5)
        binding!!.reminder.weekSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 22))
        binding!!.reminder.showWeekNumbersSwitch.setOnCheckedChangeListener(
            MonthByWeekSwitchListener(
                this,
                23
            )
        )
        binding!!.reminder.highlightWeekendsSwitch.setOnCheckedChangeListener(
            MonthByWeekSwitchListener(
                this,
                24
            )
        )
        binding!!.reminder.reminderSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 25))
        binding!!.reminder.notificationSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 26))
        // vibrationSwitch is handled by a click listener, not a checked-change listener.
        binding!!.reminder.vibrationSwitch.setOnClickListener(SettingsClickListener(this, 23))
        binding!!.search.switchView.setOnClickListener(SettingsClickListener(this, 24))
        binding!!.search.centerView.setOnClickListener(SettingsClickListener(this, 25))
        binding!!.colorPicker.hueButton.setOnClickListener(SettingsClickListener(this, 26))
        binding!!.colorPicker.scrollSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 27))
        binding!!.colorPicker.scrollSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 6)
        binding!!.colorPicker.saturationSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 9)
        binding!!.colorPicker.rgbSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 10)

        binding!!.colorPicker.newPanel.setOnClickListener(SettingsClickListener(this, 2))
        binding!!.colorPicker.presetPanelTwo.setOnClickListener(SettingsClickListener(this, 12))
        binding!!.colorPicker.presetPanelOne.setOnClickListener(SettingsClickListener(this, 13))
        binding!!.colorPicker.hexPanel.setOnClickListener(SettingsClickListener(this, 14))
        binding!!.colorPicker.hsvPanel.setOnClickListener(SettingsClickListener(this, 15))
        binding!!.colorPicker.oldPanel.setOnClickListener(SettingsClickListener(this, 16))
        binding!!.colorPicker.alphaPanel.setOnClickListener(SettingsClickListener(this, 17))
        binding!!.colorPicker.bottomPanelTwo.setOnClickListener(SettingsClickListener(this, 18))
        binding!!.colorPicker.bottomPanelOne.setOnClickListener(SettingsClickListener(this, 19))
        binding!!.colorPicker.footerPanelOne.setOnClickListener(SettingsClickListener(this, 20))

        // Button Listeners
        binding!!.colorPicker.scrollPanelFour.setOnClickListener(SettingsClickListener(this, 3))
        binding!!.colorPicker.bottomPanelThree.setOnClickListener(SettingsClickListener(this, 4))
        binding!!.colorPicker.footerPanelTwo.setOnClickListener(SettingsClickListener(this, 5))
        binding!!.colorPicker.scrollPanelTwo.setOnClickListener(SettingsClickListener(this, 6))
        binding!!.colorPicker.hsvPanelOne.setOnClickListener(SettingsClickListener(this, 7))
        binding!!.colorPicker.huePanel.setOnClickListener(SettingsClickListener(this, 8))
        binding!!.colorPicker.hsvPanelThree.setOnClickListener(SettingsClickListener(this, 9))
        binding!!.colorPicker.hsvPanelTwo.setOnClickListener(SettingsClickListener(this, 10))
        binding!!.colorPicker.formatSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 7)
        binding!!.colorPicker.bottomSpinner.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 8)
        binding!!.colorPicker.scrollPanelThree.setOnClickListener(SettingsClickListener(this, 11))

        binding!!.colorPicker.rgbSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 0))
        binding!!.colorPicker.valueSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 1))
        binding!!.colorPicker.saturationSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 2))
        binding!!.colorPicker.scrollSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 3))
        binding!!.colorPicker.hueSlider.setOnSeekBarChangeListener(MonthByWeekSeekBarListener(this, 4))

        binding!!.colorPicker.lockSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 0))
        binding!!.colorPicker.bottomSwitchThree.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 1))
        binding!!.colorPicker.hexSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 2))
        binding!!.colorPicker.scrollSwitchTwo.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 3))
        binding!!.colorPicker.hueSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 4))
        binding!!.colorPicker.previewSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 5))
        binding!!.colorPicker.gridSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 6))
        binding!!.colorPicker.hsvSwitchFive.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 7))
        binding!!.colorPicker.hsvSwitchThree.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 8))
        binding!!.colorPicker.hsvSwitchFour.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 9))
        binding!!.colorPicker.hsvSwitchOne.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 10))

        // Widget Setting Listeners
        binding!!.reminder.optionSwitchOne.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 11))
        binding!!.reminder.optionSwitchTwo.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 12))
        binding!!.reminder.toggleSectionSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 13))

        binding!!.colorPicker.hsvSwitchTwo.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 14))
        binding!!.colorPicker.bottomSwitchOne.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 15))
        binding!!.colorPicker.bottomSwitchFour.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 16))

        binding!!.colorPicker.bottomSpinnerTwo.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 11)

        // Search Listeners
        binding!!.search.backButton.setOnItemSelectedListener(WidgetSettingsItemSelectedListener(this, 1))
        binding!!.search.centerSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 20))
        binding!!.search.clippableLayout.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 21))
        binding!!.search.primarySwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 17))
        binding!!.search.dateSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 18))
        binding!!.search.eventSwitch.setOnCheckedChangeListener(MonthByWeekSwitchListener(this, 19))
        binding!!.search.toolbar.setOnClickListener(SettingsClickListener(this, 21))
        binding!!.search.queryTextView.setOnClickListener(SettingsClickListener(this, 22))
        binding!!.search.trailingButtonView.onItemSelectedListener =
            WidgetSettingsItemSelectedListener(this, 0)

        // Runs at most once per instance: actionRan is set before refreshSettingsViews, so a
        // second setupViews skips it even if the first call threw partway.
        if (shouldRunOnStart && !actionRan) {
            actionRan = true
            refreshSettingsViews()
        }
    }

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

    // Part of the month-by-week widget settings activity: the options menu and its preset
    // load, save and delete actions, permission results, preview and event loading, and printing.
    // Members this part uses from other parts:
    //   fun checkConfig(): Boolean
    //   fun showDiscardDialog()
    //   abstract fun persistSettings()
    //   fun getStartTime(): Long
    //   fun obtainPreviewBitmap(): Bitmap?
    //   fun getThemeVO(): WidgetSettingsFactory
    //   fun getSelectedWeekCount(): Int
    //   fun computeWeekStart(i1: Int, i2: Int, l1: Long): Long
    //   originalTheme: WidgetSettingsFactory
    //   fun getPresetPrefs(): SharedPreferences
    //   fun getWeekCount(): Int
    //   fun getWidgetPrefs(): SharedPreferences
    //   fun getThemeViewModel(): CalendarViewModel
    //   fun getDateRangeText(): String?
    //   and the properties menu, currentPresetId, iconColor, binding, appWidgetId, timezone,
    //   cellWidth, cellHeight, darkMode, storagePermissions, eventList, handler, pendingRunnable
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.month_widget_settings_menu, menu)
        val preferences = getPresetPrefs()
        val names = preferences.getString(
            "month_widget_preset_names",
            null,
        )
        // With no stored preset names, there is nothing to load, so Load is hidden.
        val noPresets = names == null
        // The menu is kept so item visibility can be changed after creation.
        this.menu = menu
        if (noPresets) {
            menu.findItem(R.id.load).isVisible = false
        }
        // currentPresetId 0 means no preset is selected, so Save and Delete are hidden.
        if (currentPresetId == 0) {
            menu.findItem(R.id.save_current_preset).isVisible = false
            menu.findItem(R.id.delete_current_preset).isVisible = false
        }

        // Tint all menu item icons.
        val count = menu.size()
        for (i in 0 until count) {
            menu.getItem(i).icon?.let { icon ->
                icon.mutate()
                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view binding; any binding!! access after this point throws.
        binding = null
    }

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
            if (!checkConfig()) {
                val msg: Int = R.string.preset_save_error
                val builder = MaterialAlertDialogBuilder(this)
                builder.setMessage(msg)
                builder.setNegativeButton(android.R.string.cancel, null)
                builder.show()
            } else {
                val preferences = getPresetPrefs()
                if (currentPresetId == 0) {
                    showCreatePresetDialog()
                } else {
                    val spinner: AppCompatSpinner = binding!!.searchTransition.resultsDropdown as AppCompatSpinner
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
                        // Ids and names are parallel lists. The index of the current id picks the
                        // matching name for the toast.
                        while (i < presetIdsArray.size) {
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

                // Runs after either branch, so the widget settings are stored even when the
                // new-preset dialog was opened instead.
                persistSettings()
            }
        } else if (itemId == R.id.load) {
            // load a preset
            val currentPresetString = getThemeVO().presetName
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
                // A string without the separator holds exactly one preset.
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
                // Presets are assumed stored whenever currentPresetId is non-zero; both strings
                // are read without a null fallback.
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
            // currentPreset stays null when currentPresetId is 0, and String.format renders it as
            // "null".
            val deleteAlert = String.format(deleteString, currentPreset)

            val builder = MaterialAlertDialogBuilder(this)
            builder.setMessage(deleteAlert)
            builder.setPositiveButton(android.R.string.ok, SettingsDialogClickListener(this, 0))
            builder.setNegativeButton(
                android.R.string.cancel,
                null,
            )
            builder.show()
        } else if (itemId == R.id.print) {
            printCalendar()
        }

        return true
    }

    final override fun onPause() {
        super.onPause()

        // Stops a queued preview or refresh task from running while the activity is not visible.
        handler.removeCallbacks(pendingRunnable)

        // isFinishing is false for configuration changes and backgrounding, so the widget-id
        // bookkeeping happens only on a real exit.
        if (isFinishing) {
            val key = String.format("appwidget%d_configured", appWidgetId)
            val isConfigured = getWidgetPrefs().getBoolean(key, false)
            // Leaving the configure flow without completing it releases the widget id that was
            // allocated for it.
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

    open val isRewardUnlocked: Boolean
        get() = isRewardAdsQualified

    val isRewardAdsQualified: Boolean
        get() = getWidgetPrefs().getBoolean(
            String.format("appwidget%d_reward_ads_qualified", appWidgetId), false,
        )

    // Whether the day 35 days after the week start still lies in the month of the start time.
    fun isNextWeekInSameMonth(widgetId: Int): Boolean {
        val currentTime = Calendar.getInstance(TimeZone.getTimeZone(timezone))

        // -1 marks a widget with no saved start time; the check then starts from the current
        // moment.
        val milli = getWidgetPrefs()
            .getLong("$widgetId.startTime", -1)
        if (milli == -1L) {
            // Init to current date
            currentTime.timeInMillis = System.currentTimeMillis()
        } else {
            currentTime.timeInMillis = milli
        }

        var firstDayOfWeek: Int
        val startDayOfWeekString = String.format("appwidget%d_start_day_of_week", widgetId)
        firstDayOfWeek = getWidgetPrefs()
            .getInt(startDayOfWeekString, -1)
        // A per-widget start day of -1 means unset; the shared preference is used instead,
        // defaulting to 1.
        if (firstDayOfWeek == -1) {
            firstDayOfWeek = getWidgetPrefs()
                .getInt(
                    "preferences_first_day_of_week",
                    1,
                )
        }

        // The week start is recomputed from the stored start time, or from now, so the 35-day
        // check is measured from the first visible day rather than the start time itself.
        val weekStart = computeWeekStart(firstDayOfWeek, widgetId, currentTime.timeInMillis)
        val time = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        time.timeInMillis = weekStart
        // Setting DAY_OF_MONTH past the month's length lets the lenient Calendar roll into later
        // months. For example, a week starting on 28 January plus 35 gives 4 March. Only MONTH is
        // compared, not YEAR.
        time.set(Calendar.DAY_OF_MONTH, time[Calendar.DAY_OF_MONTH] + 35)

        return time[Calendar.MONTH] == currentTime[Calendar.MONTH]
    }

    fun loadPreviewBitmap(placeholder: Boolean) {
        // Cell sizes are 0 until measured; no preview is built before then, or when weekCount is
        // below 7.
        if (cellWidth > 0 && cellHeight > 0 && getThemeVO().weekCount >= 7) {
            val scaledSaturation = binding!!.colorPickerViews.saturationSlider.progress
            // Saturation below 5 is raised to 5.
            val finalSaturation = Math.max(scaledSaturation, 5)

            if (!getThemeVO().isCachedImage) {
                lifecycleScope.launch(block = MonthByWeekImageUpdater(this, placeholder, finalSaturation, null))
            } else {
                if (getThemeVO().cachedImagePath != null) {
                    lifecycleScope.launch(block = MonthByWeekImageLoader(this, placeholder, finalSaturation, null))
                } else {
                    // Below Android 13 the legacy storage permission is requested; the result
                    // handler at BACKGROUND_READ_STORAGE_REQUEST then fills in the preview.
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

    fun scheduleAlarm() {
        val startTime = getStartTime()

        val weekStart = computeWeekStart(getThemeVO().firstDayOfWeek, appWidgetId, startTime)
        // weeks × 7 days of milliseconds, minus one second, keeps the range inside the last shown
        // day. For example, 6 weeks gives weekStart + 36,288,000,000 − 1,000. The L suffix keeps
        // the product in Long, so it cannot overflow Int.
        val endTime = getWeekCount() * 7 * 86400000L + weekStart - 1000 // subtract a second

        val viewModel = getThemeViewModel()
        val showEvents = getThemeVO().showEvents
        viewModel.loadEvents(getThemeVO().presetName, showEvents, weekStart, endTime, ResultCallback(this, 2))
    }

    fun hasUnsavedChanges(): Boolean {
        // In the configure flow Up always asks before discarding, because the widget is not yet
        // set up.
        if (isConfigureIntent()) {
            return true
        }
        return getThemeVO() != originalTheme
    }

    /**
     * intent may be null, so the action is compared null-safely.
     */
    fun isConfigureIntent() = intent?.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

    fun requestPermissionIfNeeded() {
        // Only weekCount 7 or 8 needs the storage permission, and only before Android 13.
        if ((getThemeVO().weekCount == 7 || getThemeVO().weekCount == 8) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (!DeviceCheck.hasStoragePermission()) {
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
                // grantResults is empty when the permission request is interrupted, so its size is
                // checked before indexing.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Events are loaded only after the events permission is granted.
                    scheduleAlarm()
                }
            }

            BACKGROUND_READ_STORAGE_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    (binding!!.previewHolder.previewImage as ImageView).setImageBitmap(obtainPreviewBitmap())
                }
            }
        }
    }

    /*
     * Asks for a name and saves the current settings as a new preset.
     */
    fun showCreatePresetDialog() {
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

        // The new id is the last stored id plus one; for ids "3*&_7" it is 8. With no stored ids,
        // Int.MIN_VALUE is passed on instead.
        val newPresetId = presetIdsString?.let {
            val presetIdsArray = if (it.contains("*&_")) {
                it.split(Pattern.quote("*&_").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            } else {
                arrayOf(it)
            }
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
        // The dialog is created, not shown, first so the name watcher can be given the dialog
        // instance before it appears.
        val alert = builder.create()
        editText.addTextChangedListener(PresetNameWatcher(alert, 1))
        alert.setOnShowListener(DisableButtonOnShowListener(1))
        alert.show()
    }

    open fun printCalendar() {
        val startTime = getStartTime()

        val weekStart = computeWeekStart(getThemeVO().firstDayOfWeek, appWidgetId, startTime)

        // Printing works from a copy of the settings object, separate from the one being edited.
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
        // The file name uses the current local date-time with "T" removed.
        val fileName = "widget_" + CalendarDefaults.formatDateTime(calNow).replace("T", "") + ".pdf"

        val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val adapter = CalendarPrintAdapter(cxt, fileName)
        pm.print("CalendarWidgetPrint", adapter, null)
    }

    companion object {
        @JvmField
        val DEFAULT_INDEX = 0

        @JvmStatic
        fun setColorPanelError(view: ColorPanelView?, errorMessage: String?) {
            // This expects the panel's parent to be a ViewGroup whose first child is a TextView. A
            // parent that is not a ViewGroup throws, and a first child that is not a TextView
            // makes this a no-op. A null message clears the error.
            val linearLayout = view!!.parent as ViewGroup
            val errorText = linearLayout.getChildAt(0) as? TextView
            errorText?.error = errorMessage
        }

        @JvmStatic
        fun setSwitchError(switch: SwitchCompat?, errorMessage: String?) {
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
            val selectedColor = colorView.selectedColor
            view.color = selectedColor
            val panels = activity.requireBinding().colorSettings
            // Panels are matched one by one against this chain. The text, background and line
            // group panels each write several theme fields at once. They also repaint the matching
            // individual panels so those show the group color.
            if (view == panels.textColorPanel) {
                // Each branch copies the current theme and replaces only the listed fields, so
                // every other color is kept.
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        dateTextColor = selectedColor,
                        weekdayTextColor = selectedColor,
                        eventTextColor = selectedColor,
                        headerTextColor = selectedColor,
                    )
                )
                panels.dateTextColorPanel.setColor(selectedColor)
                panels.eventTextColorPanel.setColor(selectedColor)
                panels.headerTextColorPanel.setColor(selectedColor)
                panels.weekdayTextColorPanel.setColor(selectedColor)
            } else if (view == panels.backgroundColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        widgetBackgroundColor = selectedColor,
                        headerBackgroundColor = selectedColor,
                        calendarBackgroundColor = selectedColor,
                    )
                )
                panels.calendarBackgroundColorPanel.setColor(selectedColor)
                panels.headerBackgroundColorPanel.setColor(selectedColor)
                panels.widgetBackgroundColorPanel.setColor(selectedColor)
                activity.updatePreview()
            } else if (view == panels.lineColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        gridLineColor = selectedColor,
                        weekLineColor = selectedColor,
                        dayLineColor = selectedColor,
                        borderColor = selectedColor,
                    )
                )
                panels.gridLineColorPanel.setColor(selectedColor)
                panels.weekLineColorPanel.setColor(selectedColor)
                panels.dayLineColorPanel.setColor(selectedColor)
                panels.borderColorPanel.setColor(selectedColor)
            } else if (view == panels.iconColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        iconColor = selectedColor,
                    )
                )
                (activity.requireBinding().content.previewHeader.c as ImageView).setColorFilter(selectedColor)
            } else if (view == panels.calendarBackgroundColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        calendarBackgroundColor = selectedColor,
                    )
                )
                activity.updatePreview()
            } else if (view == panels.widgetBackgroundColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        widgetBackgroundColor = selectedColor,
                    )
                )
            } else if (view == panels.dateTextColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        dateTextColor = selectedColor,
                    )
                )
            } else if (view == panels.headerBackgroundColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        headerBackgroundColor = selectedColor,
                    )
                )
            } else if (view == panels.weekdayTextColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        weekdayTextColor = selectedColor,
                    )
                )
            } else if (view == panels.eventTextColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        eventTextColor = selectedColor,
                    )
                )
            } else if (view == panels.headerTextColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        headerTextColor = selectedColor,
                    )
                )
            } else if (view == panels.gridLineColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        gridLineColor = selectedColor,
                    )
                )
            } else if (view == panels.dayLineColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        dayLineColor = selectedColor,
                    )
                )
            } else if (view == panels.weekLineColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        weekLineColor = selectedColor,
                    )
                )
            } else if (view == panels.borderColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        borderColor = selectedColor,
                    )
                )
            } else if (view == panels.accentColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        accentColor = selectedColor,
                    )
                )
            } else if (view == panels.todayColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        todayColor = selectedColor,
                    )
                )
                // The color passed on is read back from the theme after setTheme, not taken from
                // selectedColor.
                activity.monthByWeekModelCoordinator.updateTodayColor(activity.getThemeVO().todayColor)
            } else if (view == panels.selectedDayColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        selectedDayColor = selectedColor,
                    )
                )
                // The color is stored in the theme before this check. When isRewardUnlocked() is
                // false, the panel gets an error and onActivityReady is called, but the picked
                // color is not rolled back.
                if (!activity.isRewardUnlocked) {
                    setColorPanelError(view, activity.getMonthPattern())
                    activity.onActivityReady(activity)
                }
            } else if (view == panels.weekNumberColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        weekNumberColor = selectedColor,
                    )
                )
                if (!activity.isRewardUnlocked) {
                    setColorPanelError(view, activity.getMonthPattern())
                    activity.onActivityReady(activity)
                }
            }
            // This runs after every branch, including when the view matches no panel.
            activity.refreshWidget()
        }

        // permission request codes
        private const val EVENTS_PERMISSION_REQUEST = 100
        private const val BACKGROUND_READ_STORAGE_REQUEST = 200
    }
}
