/*
 * Drives the settings screen of a list-style home-screen widget, where one theme value is edited,
 * previewed and saved for a single widget id. onCreate loads the saved theme from
 * SharedPreferences into `original` and seeds a copy into the view model's state, which
 * `currentTheme` reads on every access. It then fills the spinners, seek bars, checkboxes and
 * color panels from that theme before attaching listeners, draws the preview with updatePreview,
 * and starts loading events. Each edit passes through the view model, and the UI is redrawn from
 * `currentTheme`. saveWidgetSettings writes every field under "appwidget<id>_..." keys and
 * broadcasts a widget update, while back and close compare `currentTheme` with `original` to
 * decide whether to ask before discarding. Subclasses supply the update intent, the premium lock
 * check and the remaining hooks.
 */
package com.jalvivex.widgets.presentation.activities

import adapters.EventsPreviewAdapter
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.b0
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.work.z
import animation.PropertyAnimator
import callbacks.ActivityRunnable
import com.jalvivex.core.domain.DateFormatter
import com.jalvivex.core.domain.ListThemeVO
import com.jalvivex.core.domain.ThemeColors
import com.jalvivex.core.presentation.ui.R.dimen
import com.jalvivex.core.shared.R.bool
import com.jalvivex.widgets.presentation.R
import compat.CompatUtils
import databinding.ListWidgetSettingsBinding
import dates.CalendarUtils
import dialogbuilder.AppAlertDialogBuilder
import dialogs.ActivityDialogListener
import elevation.SurfaceTone
import handlers.BackPressHandler
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ceil
import kotlinx.coroutines.launch
import listsettings.ActivityValueProvider
import listsettings.CustomBackgroundJob
import listsettings.EventsLoadedCallback
import listsettings.HeaderSpinnerAdapter
import listsettings.ImagePickedCallback
import listsettings.InjectedValueProvider
import listsettings.PreviewLayoutListener
import listsettings.SettingsCheckedChangeListener
import listsettings.SettingsClickListener
import listsettings.SettingsItemSelectedListener
import listsettings.SettingsSeekBarListener
import listsettings.ThemeStateJob
import listsettings.WallpaperBackgroundJob
import nightmode.NightModeSwitcher
import permissions.PermissionRequester
import prefs.WidgetPreferences
import preview.PreviewStyle
import providers.StaticValueProvider
import result.ResultLauncher
import tasks.ActivityTask
import ui.EdgeToEdgeUtils
import ui.ThemeAttrUtils
import utils.DisplayUtils
import utils.PermissionUtils
import utils.ResourceUtils
import utils.TimeZoneUtils
import viewmodel.ListWidgetViewModel
import viewmodel.LoadEventsJob

/**
 * Request codes shared by PermissionRequester.request and onRequestPermissionsResult. A grant for
 * 100 reloads the events, and a grant for 200 reloads the preview background.
 */
private const val REQ_READ_CALENDARS = 100
private const val REQ_READ_STORAGE = 200

/**
 * Subclasses must provide the four abstract hooks. Nearly every method dereferences `binding` with
 * `!!`, so apart from the two null-guarded ones, they may only run between onCreate and onDestroy.
 */
abstract class ListWidgetSettingsActivityBase : AppCompatActivity() {

    /**
     * Inflated in onCreate and set to null in onDestroy. setBottomPanelHidden and loadEvents check
     * for null. Every other use throws if it runs after destruction.
     */
    var binding: ListWidgetSettingsBinding? = null
    /**
     * loadBackground does nothing while previewWidth or previewHeight is zero or negative, so no
     * background can load until both hold a positive size.
     */
    var previewWidth: Int = 0
    var previewHeight: Int = 0
    /**
     * Read from the `bool.dark` resource in onCreate and copied into the preview style's darkMode.
     */
    var isDarkTheme: Boolean = false
    /**
     * Stays null until the end of onCreate. updatePreview uses a safe call, so runs before that
     * point skip the style update.
     */
    var previewStyle: PreviewStyle? = null
    var listAdapter: EventsPreviewAdapter? = null
    var isTablet: Boolean = false
    /**
     * The theme as loaded from preferences in onCreate. hasUnsavedChanges compares the live theme
     * against it with equals, and any read before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var original: ListThemeVO
    var backCallback: BackPressHandler? = null
    var backgroundPath: String? = null
    /**
     * When this is null, updatePreview and the storage permission result start
     * loadBackground(true) and show no image in the meantime. When it is set, the bitmap is reused
     * with no reload.
     */
    var backgroundBitmap: Bitmap? = null

    /**
     * Read only through appWidgetId, which casts the lazily provided value to Number.
     */
    val appWidgetIdValue by lazy(ActivityValueProvider(this, 0))

    val defaultTheme by lazy(LazyThreadSafetyMode.SYNCHRONIZED, InjectedValueProvider(this, 0))

    /**
     * Cast to SharedPreferences at every use. Only saveWidgetSettings tolerates null, and it falls
     * back to WidgetPreferences.defaultSharedPreferences().
     */
    val sharedPrefs by lazy(LazyThreadSafetyMode.SYNCHRONIZED, InjectedValueProvider(this, 1))

    /**
     * Its state holds the theme being edited. Because a ViewModelLazy instance is kept across
     * configuration changes, onCreate seeds the theme only when the state is still empty, so edits
     * survive rotation.
     */
    val viewModel: ListWidgetViewModel by ViewModelLazy(
        ListWidgetViewModel::class,
        InjectedValueProvider(this, 5),
        InjectedValueProvider(this, 4),
        InjectedValueProvider(this, 6)
    )

    val dateFormatter by lazy(LazyThreadSafetyMode.SYNCHRONIZED, InjectedValueProvider(this, 2))

    val settings by lazy(LazyThreadSafetyMode.SYNCHRONIZED, InjectedValueProvider(this, 3))

    val themeNames by lazy(ActivityValueProvider(this, 1))

    val headerNames by lazy(ActivityValueProvider(this, 2))

    val extra by lazy(StaticValueProvider(3))

    /**
     * Both calendar permissions are requested together in onCreate whenever
     * PermissionUtils.hasCalendarPermission() is false.
     */
    val calendarPermissions = arrayOf(
        "android.permission.READ_CALENDAR",
        "android.permission.WRITE_CALENDAR"
    )
    val storagePermissions = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

    /**
     * Registered on the preview root's ViewTreeObserver in onCreate and removed in onDestroy.
     * Removal only works when it is given this same instance.
     */
    val layoutListener = PreviewLayoutListener(this, 1)

    val themeColors by lazy(ActivityValueProvider(this, 3))

    val weekOptions by lazy(ActivityValueProvider(this, 4))

    val highlightOptions by lazy(ActivityValueProvider(this, 5))

    /**
     * Registered as a field initializer. registerForActivityResult has to be called before the
     * activity reaches STARTED, so it cannot be moved into a later callback.
     */
    val imagePickerLauncher: ResultLauncher =
        registerForActivityResult(b0(1), ImagePickedCallback(this)) as ResultLauncher

    /**
     * The same listener instance is set on all seven color panels in onCreate.
     */
    val colorPanelClickListener = SettingsClickListener(this, 0)

    /**
     * Passed to TimeZoneUtils.getTimeZone each time updatePreview resolves the preview's time
     * zone.
     */
    val timeZoneCallback = ActivityRunnable(this, 11)

    val handler by lazy(StaticValueProvider(2))

    /**
     * onPause removes this task from `handler`, so it cannot fire while the activity is paused.
     */
    val refreshTask = ActivityTask(this, 8)

    /**
     * A value of 0 makes onCreate finish immediately.
     */
    val appWidgetId: Int
        get() = (appWidgetIdValue as Number).toInt()

    /**
     * Reads the view model state on every access, so a read made after updateTheme sees the new
     * value. The cast throws if the state's theme is null, which is why onCreate seeds the theme
     * first.
     */
    val currentTheme: ListThemeVO
        get() = viewModel.state.value.theme as ListThemeVO

    /**
     * saveWidgetSettings sets the action and widget id on this intent and broadcasts it once the
     * preferences have been written.
     */
    abstract fun createUpdateIntent(): Intent

    abstract fun onSettingChanged(requestType: Int)

    /**
     * onCreate hides the upgrade button and its divider when this returns true.
     */
    abstract fun isPremiumLocked(): Boolean

    abstract fun onDataReady()

    /**
     * Subclasses may override this. By default it only toggles the upgrade controls.
     */
    open fun setPanelHidden(hidden: Boolean) {
        setBottomPanelHidden(hidden)
    }

    /**
     * Redraws the preview for a theme index (0 to 6 here) and passes `alpha` to setAlpha on the
     * header, body and background images. onCreate passes 255 minus the stored alpha, so a stored
     * alpha of 200 becomes setAlpha(55).
     */
    fun updatePreview(type: Int, alpha: Int) {
        val vg = binding!!.settingsBody
        // Ending any running transition first keeps a new one from stacking on a half-finished
        // one. The delayed transition then animates the visibility changes below over 300 ms.
        TransitionManager.endTransitions(vg)
        val transition: TransitionSet = AutoTransition()
        transition.setDuration(300L)
        transition.setInterpolator(AccelerateDecelerateInterpolator())
        TransitionManager.beginDelayedTransition(vg, transition)

        val timeZone = TimeZoneUtils.getTimeZone(this, timeZoneCallback)
        // The calendar uses the widget's resolved time zone, so the header's weekday and date are
        // the current ones in that zone.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        val dayOfWeekString = DateUtils.getDayOfWeekString(CalendarUtils.getDayOfWeek(calendar), 20)
        val dateString = (dateFormatter as DateFormatter).formatDateTime(524312, calendar.timeInMillis, timeZone)
        binding!!.preview.dayOfWeek.text = dayOfWeekString
        binding!!.preview.date.text = dateString

        // Themes with a light header get a dark settings icon
        val darkIcon = type != 1 && type != 2 && type != 6
        // Int.MIN_VALUE means no header text color was chosen, so the icon tint falls back by
        // type. Type 0 uses the theme's text color, and because type 0 is handled first, only
        // types 3, 4 and 5 reach the darkIcon branch.
        if (currentTheme.headerTextColor == Int.MIN_VALUE) {
            if (type == 0) {
                binding!!.preview.settings.setColorFilter(currentTheme.colors.textColor)
            } else if (darkIcon) {
                binding!!.preview.settings.setColorFilter(-15000799)
            } else {
                binding!!.preview.settings.setColorFilter(-1777175)
            }
        } else {
            binding!!.preview.settings.setColorFilter(currentTheme.headerTextColor)
        }

        // The full background image is shown only for types 5 and 6. Every other type hides it.
        if (type != 5 && type != 6) {
            binding!!.preview.bg.visibility = View.GONE
        } else {
            binding!!.preview.bg.visibility = View.VISIBLE
        }
        binding!!.preview.headerBg.setAlpha(alpha)
        binding!!.preview.body.setAlpha(alpha)
        binding!!.preview.bg.setAlpha(alpha)
        previewStyle?.themeIndex = type
        // The adapter is refreshed so the event rows redraw with the new theme index stored on the
        // preview style.
        listAdapter?.notifyDataSetChanged()

        when (type) {
            0 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.white)
                binding!!.preview.body.setImageResource(R.drawable.white)
            }
            1 -> {
                // The colorboard header follows the spinner position only when the stored theme
                // index is 1: 1 gives green, 2 gives pink, and any other position gives blue.
                // Otherwise the default header is used.
                val selectedItemPosition = binding!!.headerSpinner.selectedItemPosition
                val headerResource = if (currentTheme.themeIndex == 1) {
                    when (selectedItemPosition) {
                        1 -> R.drawable.list_colorboard_green_header
                        2 -> R.drawable.list_colorboard_pink_header
                        else -> R.drawable.list_colorboard_blue_header
                    }
                } else {
                    R.drawable.widget_header_default
                }
                binding!!.preview.headerBg.setImageResource(headerResource)
                // The body is chosen from the header resource, so the default header is paired
                // with the blue body.
                when (headerResource) {
                    R.drawable.list_colorboard_green_header ->
                        binding!!.preview.body.setImageResource(R.drawable.list_colorboard_green_body)
                    R.drawable.list_colorboard_pink_header ->
                        binding!!.preview.body.setImageResource(R.drawable.list_colorboard_pink_body)
                    else ->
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
            5 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_blur_light_header)
                binding!!.preview.body.setImageResource(R.drawable.list_blur_light_body)
                // A cached bitmap is reused. Without one, an asynchronous load starts and the view
                // is cleared in the meantime.
                binding!!.preview.bg.setImageBitmap(backgroundBitmap ?: run {
                    loadBackground(true)
                    null
                })
                // Where the platform still needs the storage permission and it is missing, it is
                // requested. A grant comes back through onRequestPermissionsResult, which retries
                // the background.
                if (CompatUtils.isStoragePermissionNeeded() && !PermissionUtils.hasStoragePermission()) {
                    PermissionRequester.request(this, storagePermissions, REQ_READ_STORAGE)
                }
            }
            6 -> {
                binding!!.preview.headerBg.setImageResource(R.drawable.list_blur_darkness_header)
                binding!!.preview.body.setImageResource(R.drawable.list_blur_darkness_body)
                binding!!.preview.bg.setImageBitmap(backgroundBitmap ?: run {
                    loadBackground(true)
                    null
                })
                if (CompatUtils.isStoragePermissionNeeded() && !PermissionUtils.hasStoragePermission()) {
                    PermissionRequester.request(this, storagePermissions, REQ_READ_STORAGE)
                }
            }
            else -> {}
        }

        // Type 0 tints the white drawables with the header color, falling back to the background
        // color when the header color is Int.MIN_VALUE. The other types clear both filters,
        // otherwise a tint left from an earlier type 0 would stay on the image views.
        if (type == 0) {
            val theme = currentTheme
            val headerColor = if (theme.headerColor != Int.MIN_VALUE) theme.headerColor else theme.colors.backgroundColor
            binding!!.preview.headerBg.setColorFilter(headerColor)
            binding!!.preview.body.setColorFilter(currentTheme.colors.backgroundColor)
        } else {
            binding!!.preview.headerBg.colorFilter = null
            binding!!.preview.body.colorFilter = null
        }
        // The text colors go through resolveTextColor, which applies the same Int.MIN_VALUE
        // fallback as the settings icon.
        binding!!.preview.dayOfWeek.setTextColor(resolveTextColor(type, currentTheme.dayOfWeekColor))
        binding!!.preview.date.setTextColor(resolveTextColor(type, currentTheme.dateColor))
    }

    fun setBottomPanelHidden(hidden: Boolean) {
        val visibility = if (hidden) View.GONE else View.VISIBLE
        // This check lets the method run safely through setPanelHidden even after onDestroy has
        // cleared the binding.
        if (binding != null) {
            binding!!.upgrade.visibility = visibility
            binding!!.upgradeButtonDivider.visibility = visibility
        }
    }

    /**
     * Type 0 shows the header color panel. Type 1 installs a fresh header spinner adapter and
     * shows the spinner. Every other type hides both groups. The method always finishes by
     * recomputing the background option visibility.
     */
    fun updateTypeUi(type: Int) {
        when (type) {
            0 -> {
                binding!!.headerColorPanel.setColor(currentTheme.headerColor)
                binding!!.headerSpinnerGroup.visibility = View.GONE
                binding!!.headerColorPanelGroup.visibility = View.VISIBLE
            }
            1 -> {
                val names = headerNames as Array<String>
                val adapter: ArrayAdapter<*> = HeaderSpinnerAdapter(this, this, names)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding!!.headerSpinner.adapter = adapter
                // This call also resets the theme's headerResourceIndex to the value saved in
                // preferences.
                updateHeaderSpinner(type, true)
            }
            else -> {
                updateHeaderSpinner(type, false)
                binding!!.headerColorPanelGroup.visibility = View.GONE
            }
        }
        updateOptionVisibility(type)
    }

    /**
     * An explicit color is returned unchanged. For Int.MIN_VALUE, type 0 returns the theme's text
     * color, types 3, 4 and 5 return -15000799, and every other type returns -1777175. For
     * example, resolveTextColor(2, Int.MIN_VALUE) gives -1777175.
     */
    fun resolveTextColor(type: Int, color: Int): Int {
        if (color != Int.MIN_VALUE) {
            return color
        }
        if (type == 0) {
            return currentTheme.colors.textColor
        }
        return if (type != 3 && type != 4 && type != 5) -1777175 else -15000799
    }

    /**
     * Scales the preview height resource by 0.7 when shrinking. For a 400 px resource, a landscape
     * phone or multi-window mode gives 280 px, and anything else keeps 400 px.
     */
    fun calculatePreviewHeight(): Int {
        val dimensionPixelSize = resources.getDimensionPixelSize(dimen.preview_height)
        // Shrink the preview in phone landscape or in multi-window mode
        val shrink = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            !ResourceUtils.getBoolean(bool.tablet_config)
        ) {
            true
        } else {
            // isInMultiWindowMode is available only from API 24, so older versions never shrink
            // outside phone landscape.
            Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode
        }
        return if (shrink) (dimensionPixelSize * 0.7).toInt() else dimensionPixelSize
    }

    fun updatePaddingVisibility(themeVO: ListThemeVO) {
        // The body's tag marks whether an earlier call has run. The first call, from onCreate,
        // shows the initial state without animation, and later calls animate the change.
        if (binding!!.settingsBody.tag != null) {
            val vg = binding!!.settingsBody
            TransitionManager.endTransitions(vg)
            val transition: TransitionSet = AutoTransition()
            transition.setDuration(300L)
            transition.setInterpolator(AccelerateDecelerateInterpolator())
            TransitionManager.beginDelayedTransition(vg, transition)
        }
        // The padding controls are shown only when the theme does not use the ancien layout.
        val visibility = if (themeVO.ancienLayout) View.GONE else View.VISIBLE
        binding!!.paddingContainer.visibility = visibility
        binding!!.settingsBody.tag = true
    }

    /**
     * The blur radius is the seek bar progress, but never less than 5, so progress 0 to 4 gives 5
     * and 20 gives 20. Without a custom background, the job uses the wallpaper. With a stored
     * custom path, it uses that image. With neither, it only requests storage where needed. Both
     * jobs run in lifecycleScope and are cancelled when the activity is destroyed.
     */
    fun loadBackground(refresh: Boolean) {
        if (previewWidth > 0 && previewHeight > 0) {
            val blurRadius = binding!!.blurSeekBar.progress.coerceAtLeast(5)
            if (!currentTheme.useCustomBackground) {
                lifecycleScope.launch(block = WallpaperBackgroundJob(this, refresh, blurRadius, null))
            } else if (currentTheme.blurBackground != null) {
                lifecycleScope.launch(block = CustomBackgroundJob(this, refresh, blurRadius, null))
            } else {
                if (CompatUtils.isStoragePermissionNeeded()) {
                    PermissionRequester.request(this, storagePermissions, REQ_READ_STORAGE)
                }
            }
        }
    }

    /**
     * Returns quietly once the binding is gone. Otherwise it reads the weeks spinner to size the
     * window.
     */
    fun loadEvents() {
        if (binding == null) {
            return
        }
        val currentTimeMillis = System.currentTimeMillis()
        // Spinner position p selects p + 1 weeks. For example, position 1 gives 14 days, and the
        // query then covers from one day before now until 15 days after now.
        val days = (binding!!.weeksPerPageSpinner.selectedItemPosition + 1) * 7
        val model = viewModel
        val calendarsToDisplay = currentTheme.calendarsToDisplay
        val callback = EventsLoadedCallback(this, days)
        // From one day ago until one day past the selected number of days
        model.viewModelScope.launch(
            block = LoadEventsJob(
                model,
                currentTimeMillis - 86400000L,
                days * 86400000L + currentTimeMillis + 86400000L,
                calendarsToDisplay,
                callback,
                null
            )
        )
    }

    /**
     * Compares the edited theme with the loaded one using equals, and drives both onBackPressed
     * and the toolbar close button.
     */
    fun hasUnsavedChanges(): Boolean = currentTheme != original

    /**
     * Each key embeds the widget id, so widget 42's alpha is saved under "appwidget42_alpha".
     * Every widget therefore keeps its own settings in the shared preferences file.
     */
    fun saveWidgetSettings() {
        val theme = currentTheme
        val prefs = sharedPrefs as SharedPreferences?
        val widgetId = appWidgetId
        val preferences = prefs ?: WidgetPreferences.defaultSharedPreferences()

        val keyConfigured = String.format("appwidget%d_configured", widgetId)
        val keyTheme = String.format("appwidget%d_theme", widgetId)
        val keyHeaderResourceIndex = String.format("appwidget%d_header_resource_index", widgetId)
        val keyHeaderColor = String.format("appwidget%d_header_color", widgetId)
        val keyType = String.format("appwidget%d_type", widgetId)
        val keyAlpha = String.format("appwidget%d_alpha", widgetId)
        val keyBlur = String.format("appwidget%d_blur", widgetId)
        val keyDayOfWeekColor = String.format("appwidget%d_day_of_week_color", widgetId)
        val keyDateColor = String.format("appwidget%d_date_color", widgetId)
        val keyEventTitleColor = String.format("appwidget%d_event_title_color", widgetId)
        val keyEventTimeColor = String.format("appwidget%d_event_time_color", widgetId)
        val keyEventLocationColor = String.format("appwidget%d_event_location_color", widgetId)
        val keyCalendarsToDisplay = String.format("appwidget%d_calendars_to_display", widgetId)
        val keyDateSize = String.format("appwidget%d_date_size", widgetId)
        val keyTitleSize = String.format("appwidget%d_title_size", widgetId)
        val keyTimeSize = String.format("appwidget%d_time_size", widgetId)
        val keyLocationSize = String.format("appwidget%d_location_size", widgetId)
        val keyTodayDayOfWeekSize = String.format("appwidget%d_today_day_of_week_size", widgetId)
        val keyTodayDateSize = String.format("appwidget%d_today_date_size", widgetId)
        val keyAncienLayout = String.format("appwidget%d_ancien_layout", widgetId)
        val keyLeftRightPadding = String.format("appwidget%d_left_right_padding", widgetId)
        val keyTopBottomPadding = String.format("appwidget%d_top_bottom_padding", widgetId)
        val keyDateTopBottomPadding = String.format("appwidget%d_date_top_bottom_padding", widgetId)
        val keyEventColorHighlightOption = String.format("appwidget%d_event_color_highlight_option", widgetId)
        val keyShowEmptyDays = String.format("appwidget%d_show_empty_days", widgetId)
        val keyBlurBackground = String.format("appwidget%d_blur_background", widgetId)
        val keyUseCustomBackground = String.format("appwidget%d_use_custom_background", widgetId)
        val keyHeaderTextColor = String.format("appwidget%d_header_text_color", widgetId)
        val keyUseDefaultIconSize = String.format("appwidget%d_use_default_icon_size", widgetId)

        val editor = preferences.edit()
        // The configured flag is always written as true, whatever else the theme holds.
        editor.putBoolean(keyConfigured, true)
        editor.putInt(keyTheme, theme.themeIndex)
        editor.putInt(keyHeaderResourceIndex, theme.headerResourceIndex)
        editor.putInt(keyHeaderColor, theme.headerColor)
        editor.putInt(keyType, theme.type)
        editor.putInt(keyAlpha, theme.alpha)
        editor.putInt(keyBlur, theme.blur)
        editor.putInt(keyDayOfWeekColor, theme.dayOfWeekColor)
        editor.putInt(keyDateColor, theme.dateColor)
        editor.putInt(keyEventTitleColor, theme.eventTitleColor)
        editor.putInt(keyEventTimeColor, theme.eventTimeColor)
        editor.putInt(keyEventLocationColor, theme.eventLocationColor)
        editor.putString(keyCalendarsToDisplay, theme.calendarsToDisplay)
        editor.putInt(keyDateSize, theme.dateTextSize)
        editor.putInt(keyTitleSize, theme.eventTitleTextSize)
        editor.putInt(keyTimeSize, theme.timeTextSize)
        editor.putInt(keyLocationSize, theme.locationTextSize)
        editor.putInt(keyTodayDayOfWeekSize, theme.todayDayOfWeekTextSize)
        editor.putInt(keyTodayDateSize, theme.todayDateTextSize)
        editor.putInt(keyLeftRightPadding, theme.leftRightPadding)
        editor.putInt(keyTopBottomPadding, theme.topBottomPadding)
        editor.putBoolean(keyAncienLayout, theme.ancienLayout)
        editor.putInt(keyEventColorHighlightOption, theme.eventColorHighlightOption)
        editor.putBoolean(keyShowEmptyDays, theme.showEmptyDays)
        editor.putString(keyBlurBackground, theme.blurBackground)
        editor.putBoolean(keyUseCustomBackground, theme.useCustomBackground)
        editor.putInt(keyDateTopBottomPadding, theme.dateTopBottomPadding)
        editor.putInt(keyHeaderTextColor, theme.headerTextColor)
        editor.putBoolean(keyUseDefaultIconSize, theme.useDefaultIconSize)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the update broadcast below already sees the new values in this process.
        editor.apply()

        // The intent from the subclass gets the standard widget update action and this widget's
        // id, so the receiver knows which widget to refresh.
        val refreshIntent = createUpdateIntent()
        refreshIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        sendBroadcast(refreshIntent)
    }

    /**
     * "Keep editing" has no listener and only dismisses the dialog. "Discard" runs
     * ActivityDialogListener with index 5.
     */
    fun showDiscardDialog() {
        val title = R.string.discard_widget_changes_title
        val discardListener = ActivityDialogListener(this, 5)
        val keepEditing = R.string.keep_editing
        val discard = R.string.discard
        val builder = AppAlertDialogBuilder(this)
        builder.setTitle(title)
        builder.setPositiveButton(keepEditing, null)
        builder.setNegativeButton(discard, discardListener)
        builder.show()
    }

    /**
     * Types 5 and 6 show the custom-background group. The blur group additionally needs either the
     * wallpaper branch or a custom background, and the picker button follows the stored theme
     * index rather than the `type` argument.
     */
    fun updateOptionVisibility(type: Int) {
        val vg = binding!!.settingsBody
        TransitionManager.endTransitions(vg)
        val transition: TransitionSet = AutoTransition()
        transition.setDuration(300L)
        transition.setInterpolator(AccelerateDecelerateInterpolator())
        TransitionManager.beginDelayedTransition(vg, transition)

        val showCustomControls = type >= 5

        val showBlur = showCustomControls &&
            ((CompatUtils.isStoragePermissionNeeded() && PermissionUtils.canReadWallpaper()) ||
                (currentTheme.useCustomBackground && z.E(currentTheme.blurBackground)))

        binding!!.useCustomBackgroundGroup.visibility = if (showCustomControls) View.VISIBLE else View.GONE
        binding!!.blurGroup.visibility = if (showBlur) View.VISIBLE else View.GONE

        if (currentTheme.themeIndex >= 5 && currentTheme.useCustomBackground) {
            binding!!.customBackgroundImagePickerButton.visibility = View.VISIBLE
        } else {
            binding!!.customBackgroundImagePickerButton.visibility = View.GONE
        }
    }

    /** Toggle header UI for the given type. */
    fun updateHeaderSpinner(type: Int, showHeader: Boolean) {
        // The index comes from the saved preferences, not from the edited theme. A saved value of
        // 2 is copied into the theme and selects the pink colorboard entry.
        if (showHeader && type != 0) {
            binding!!.headerColorPanelGroup.visibility = View.GONE
            binding!!.headerSpinnerGroup.visibility = View.VISIBLE

            val key = String.format("appwidget%d_header_resource_index", appWidgetId)
            val index = (sharedPrefs as SharedPreferences).getInt(key, 0)
            viewModel.updateTheme(currentTheme.copy(headerResourceIndex = index))
            binding!!.headerSpinner.setSelection(index)
        } else {
            binding!!.headerSpinnerGroup.visibility = View.GONE
        }
    }

    /**
     * With unsaved edits, the discard dialog appears instead of the default back behavior.
     * Otherwise the activity closes as usual.
     */
    final override fun onBackPressed() {
        if (hasUnsavedChanges()) {
            showDiscardDialog()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters: edge-to-edge is enabled before super.onCreate, the theme is seeded before any
     * currentTheme read, and controls are filled before listeners are attached. That way, the seek
     * bar and checkbox writes made here never reach the settings listeners synchronously.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        EdgeToEdgeUtils.enable(this)
        super.onCreate(savedInstanceState)

        // After recreation, the fragment manager restores these dialog fragments. Each one is
        // dismissed and removed so none of them reappears.
        if (savedInstanceState != null) {
            val calendarsManager = supportFragmentManager
            val calendarsFragment = calendarsManager.findFragmentByTag("VisibleCalendarsFragment") as DialogFragment?
            if (calendarsFragment != null) {
                calendarsFragment.dismiss()
                calendarsManager.beginTransaction().remove(calendarsFragment).commit()
            }
            val colorPickerManager = supportFragmentManager
            val colorPickerFragment = colorPickerManager.findFragmentByTag("ColorPickerDialogFragment") as DialogFragment?
            if (colorPickerFragment != null) {
                colorPickerFragment.dismiss()
                colorPickerManager.beginTransaction().remove(colorPickerFragment).commit()
            }
        }

        binding = ListWidgetSettingsBinding.inflate(layoutInflater)
        setContentView(binding!!.root)
        backCallback = CompatUtils.addBackPressHandler(this, a(), false, ActivityValueProvider(this, 6))
        isDarkTheme = resources.getBoolean(bool.dark)
        // API 29 and later use night mode -1, and older versions use 3.
        if (Build.VERSION.SDK_INT >= 29) {
            NightModeSwitcher.setDefaultNightMode(-1)
        } else {
            NightModeSwitcher.setDefaultNightMode(3)
        }
        // The result is OK from the start, so it stays OK even when the user closes without
        // saving.
        setResult(RESULT_OK)
        ThemeAttrUtils.resolveColor(this, android.R.attr.textColorPrimary)
        binding!!.appbar.toolbarLayout.toolbar.setNavigationIcon(R.drawable.outline_close_24)
        val appBar = binding!!.appbar.appBar
        val surfaceColor = SurfaceTone.SURFACE_2.getColor(this)
        EdgeToEdgeUtils.applyAppBarColor(this, appBar, surfaceColor)
        setSupportActionBar(binding!!.appbar.toolbarLayout.toolbar)
        title = ""
        isTablet = ResourceUtils.getBoolean(bool.tablet_config)

        // This flag is written before the id check, so it is stored even for widget id 0.
        val initializedKey = String.format("appwidget%d_settings_initalized", appWidgetId)
        val editor = (sharedPrefs as SharedPreferences).edit()
        editor.putBoolean(initializedKey, true)
        editor.apply()
        // finish() does not stop this method, so onCreate returns right after it for widget id 0.
        if (appWidgetId == 0) {
            finish()
            return
        }
        if (!PermissionUtils.hasCalendarPermission()) {
            PermissionRequester.request(this, calendarPermissions, REQ_READ_CALENDARS)
        }
        binding!!.preview.root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        binding!!.preview.headerBg.visibility = View.VISIBLE
        binding!!.preview.body.visibility = View.VISIBLE
        binding!!.preview.date.visibility = View.VISIBLE
        binding!!.preview.dayOfWeek.visibility = View.VISIBLE
        binding!!.preview.settings.visibility = View.VISIBLE
        binding!!.preview.date.text = ""
        setBottomPanelHidden(isPremiumLocked())

        // `original` is reloaded from preferences on every creation. The copy is given to the view
        // model only when its state is empty, while the theme colors are replaced every time.
        original = WidgetPreferences.loadListTheme(this, sharedPrefs as SharedPreferences, appWidgetId)
        val initialTheme = original.copy()
        if (viewModel.state.value.theme == null) {
            viewModel.updateTheme(initialTheme)
        }
        viewModel.updateTheme(currentTheme.copy(colors = themeColors as ThemeColors))

        // The new layout gets 4 dp of top and bottom margin around the event list, and the ancien
        // layout gets none.
        val verticalMargin = if (!currentTheme.ancienLayout) DisplayUtils.dpToPx(4) else 0
        val params = binding!!.preview.eventsList.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = verticalMargin
        params.bottomMargin = verticalMargin
        binding!!.preview.eventsList.layoutParams = params

        lifecycleScope.launch(block = ThemeStateJob(this, null))

        val themeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, themeNames as Array<String>)
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.themeSpinner.adapter = themeAdapter
        val weeksAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, weekOptions as Array<String>)
        weeksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding!!.weeksPerPageSpinner.adapter = weeksAdapter

        // Tablets allow text sizes up to 30, or 36 for today's weekday and date. Phones allow 20
        // and 24. Paddings run from 0 to 8 and blur from 0 to 50.
        val maxTextSize = if (isTablet) 30 else 20
        val maxTodayTextSize = if (isTablet) 36 else 24
        binding!!.todayDayOfWeekSeekBar.max = maxTodayTextSize
        binding!!.todayDateSeekBar.max = maxTodayTextSize
        binding!!.dateSizeSeekBar.max = maxTextSize
        binding!!.titleSizeSeekBar.max = maxTextSize
        binding!!.timeSizeSeekBar.max = maxTextSize
        binding!!.locationSizeSeekBar.max = maxTextSize
        binding!!.dateTopBottomPaddingSeekBar.max = 8
        binding!!.leftRightPaddingSeekBar.max = 8
        binding!!.topBottomPaddingSeekBar.max = 8
        binding!!.blurSeekBar.max = 50

        updatePaddingVisibility(currentTheme)
        binding!!.useNewDesignCheckbox.isChecked = !currentTheme.ancienLayout
        binding!!.useDefaultIconSizeCheckbox.isChecked = currentTheme.useDefaultIconSize
        binding!!.showEmptyDaysCheckbox.isChecked = currentTheme.showEmptyDays

        // The stored sizes are in sp and converted to pixels, so 16 sp at a scaled density of 2
        // becomes 32 px.
        val dayOfWeekTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            currentTheme.todayDayOfWeekTextSize.toFloat(),
            resources.displayMetrics
        )
        binding!!.preview.dayOfWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX, dayOfWeekTextSize)
        val dateTextSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            currentTheme.todayDateTextSize.toFloat(),
            resources.displayMetrics
        )
        binding!!.preview.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateTextSize)

        binding!!.themeSpinner.setSelection(currentTheme.themeIndex)
        binding!!.headerSpinner.setSelection(currentTheme.headerResourceIndex)
        binding!!.headerSpinner.tag = currentTheme.headerResourceIndex
        binding!!.headerColorPanel.setColor(currentTheme.headerColor)
        // The theme's `type` is the position in the weeks spinner, and loadEvents turns that
        // position into a number of weeks.
        binding!!.weeksPerPageSpinner.setSelection(currentTheme.type)
        binding!!.eventColorHighlightSpinner.setSelection(currentTheme.eventColorHighlightOption)

        // Stored alpha is 0-255, the seek bar shows a percentage
        val alphaPercent = ceil(currentTheme.alpha * 100.0 / 255.0).toInt()
        // Rounding up means any nonzero alpha shows at least 1%. A stored alpha of 128 gives 50.2,
        // shown as "51%", and 1 gives "1%".
        binding!!.alphaSeekBar.progress = alphaPercent
        binding!!.alphaValue.text = "$alphaPercent%"
        binding!!.blurValue.text = currentTheme.blur.toString()
        binding!!.blurSeekBar.progress = currentTheme.blur
        binding!!.todayDayOfWeekSizeValue.text = currentTheme.todayDayOfWeekTextSize.toString()
        binding!!.todayDayOfWeekSeekBar.progress = currentTheme.todayDayOfWeekTextSize
        binding!!.todayDateSizeValue.text = currentTheme.todayDateTextSize.toString()
        binding!!.todayDateSeekBar.progress = currentTheme.todayDateTextSize
        binding!!.dateSizeValue.text = currentTheme.dateTextSize.toString()
        binding!!.dateSizeSeekBar.progress = currentTheme.dateTextSize
        binding!!.titleSizeValue.text = currentTheme.eventTitleTextSize.toString()
        binding!!.titleSizeSeekBar.progress = currentTheme.eventTitleTextSize
        binding!!.timeSizeValue.text = currentTheme.timeTextSize.toString()
        binding!!.timeSizeSeekBar.progress = currentTheme.timeTextSize
        binding!!.locationSizeValue.text = currentTheme.locationTextSize.toString()
        binding!!.locationSizeSeekBar.progress = currentTheme.locationTextSize
        binding!!.dateTopBottomPaddingValue.text = currentTheme.dateTopBottomPadding.toString()
        binding!!.dateTopBottomPaddingSeekBar.progress = currentTheme.dateTopBottomPadding
        binding!!.leftRightPaddingValue.text = currentTheme.leftRightPadding.toString()
        binding!!.leftRightPaddingSeekBar.progress = currentTheme.leftRightPadding
        binding!!.topBottomPaddingValue.text = currentTheme.topBottomPadding.toString()
        binding!!.topBottomPaddingSeekBar.progress = currentTheme.topBottomPadding
        updateOptionVisibility(currentTheme.themeIndex)

        binding!!.dayOfWeekColorPanel.setColor(currentTheme.dayOfWeekColor)
        binding!!.preview.dayOfWeek.setTextColor(resolveTextColor(currentTheme.themeIndex, currentTheme.dayOfWeekColor))
        binding!!.dateColorPanel.setColor(currentTheme.dateColor)
        binding!!.preview.date.setTextColor(resolveTextColor(currentTheme.themeIndex, currentTheme.dateColor))
        binding!!.eventTitleColorPanel.setColor(currentTheme.eventTitleColor)
        binding!!.eventTimeColorPanel.setColor(currentTheme.eventTimeColor)
        binding!!.eventLocationColorPanel.setColor(currentTheme.eventLocationColor)
        binding!!.headerTextIconColorPanel.setColor(currentTheme.headerTextColor)
        binding!!.useCustomBackgroundCheckbox.isChecked = currentTheme.useCustomBackground

        // Without the default icon size, the 36 dp icon is scaled by two thirds, to 24 dp.
        val iconScale = if (currentTheme.useDefaultIconSize) 1.0f else 0.6666667f
        val settingsButton = binding!!.preview.settings
        settingsButton.setImageResource(R.drawable.outline_settings_36)
        settingsButton.scaleX = iconScale
        settingsButton.scaleY = iconScale

        // The alpha argument is inverted here, matching what updatePreview expects.
        updatePreview(currentTheme.themeIndex, 255 - currentTheme.alpha)
        updateTypeUi(currentTheme.themeIndex)
        val alphaValue = binding!!.alphaValue
        // The label is rewritten from the progress the seek bar actually holds after the value was
        // set.
        alphaValue.text = binding!!.alphaSeekBar.progress.toString() + "%"

        // previewStyle is still null when updatePreview runs above, so that call skips its
        // themeIndex assignment; the style takes the live index here instead.
        val style = PreviewStyle(this, currentTheme)
        style.themeIndex = currentTheme.themeIndex
        style.darkMode = isDarkTheme
        previewStyle = style

        // The second argument tells the shared listener classes which control they serve. The
        // order of these registrations does not matter, since all the values were set above.
        binding!!.appbar.toolbarLayout.actionButton.setOnClickListener(SettingsClickListener(this, 1))
        binding!!.useNewDesignCheckbox.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 0))
        binding!!.useDefaultIconSizeCheckbox.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 1))
        binding!!.showEmptyDaysCheckbox.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 2))
        binding!!.themeSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 0)
        binding!!.headerSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 1)
        binding!!.calendarsToDisplayButton.setOnClickListener(SettingsClickListener(this, 2))
        binding!!.weeksPerPageSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 2)
        binding!!.eventColorHighlightSpinner.onItemSelectedListener = SettingsItemSelectedListener(this, 3)
        binding!!.alphaSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 0))
        binding!!.blurSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 1))
        binding!!.todayDayOfWeekSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 2))
        binding!!.todayDateSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 3))
        binding!!.dateSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 4))
        binding!!.titleSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 5))
        binding!!.timeSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 6))
        binding!!.locationSizeSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 7))
        binding!!.dateTopBottomPaddingSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 8))
        binding!!.leftRightPaddingSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 9))
        binding!!.topBottomPaddingSeekBar.setOnSeekBarChangeListener(SettingsSeekBarListener(this, 10))

        // One instance handles every color panel click.
        val panelListener = colorPanelClickListener
        binding!!.dayOfWeekColorPanel.setOnClickListener(panelListener)
        binding!!.dateColorPanel.setOnClickListener(panelListener)
        binding!!.eventTitleColorPanel.setOnClickListener(panelListener)
        binding!!.eventTimeColorPanel.setOnClickListener(panelListener)
        binding!!.eventLocationColorPanel.setOnClickListener(panelListener)
        binding!!.headerColorPanel.setOnClickListener(panelListener)
        binding!!.headerTextIconColorPanel.setOnClickListener(panelListener)
        binding!!.upgrade.setOnClickListener(SettingsClickListener(this, 3))
        binding!!.customBackgroundImagePickerButton.setOnClickListener(SettingsClickListener(this, 4))
        binding!!.useCustomBackgroundCheckbox.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 3))

        val insetsAppBar = binding!!.appbar.appBar
        val bottomContainer = binding!!.bottomContainer
        // Insets are applied to the app bar and the bottom container. Events load last, because
        // loadEvents reads the weeks spinner set up above.
        EdgeToEdgeUtils.applyInsets(this, insetsAppBar, bottomContainer)
        loadEvents()
    }

    /**
     * Returning true makes the inflated widget settings menu show.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.widget_settings_menu, menu)
        return true
    }

    /**
     * The listener is removed through the same instance it was added with, and the binding is then
     * cleared. Later callbacks that use `binding!!` would throw.
     */
    override fun onDestroy() {
        super.onDestroy()
        binding!!.preview.root.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        binding = null
    }

    /**
     * The toolbar's home button acts like back, except that with no unsaved edits it calls finish
     * directly.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (hasUnsavedChanges()) {
                showDiscardDialog()
            } else {
                finish()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removing the pending refresh task stops it from running while the screen is not visible. Any
     * exception thrown here is swallowed.
     */
    final override fun onPause() {
        super.onPause()
        try {
            (handler as Handler).removeCallbacks(refreshTask)
        } catch (e: Exception) {
        }
    }

    /**
     * A result of 0 is PackageManager.PERMISSION_GRANTED, and only the first result is checked. An
     * empty array, as when the request is interrupted, changes nothing.
     */
    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_READ_CALENDARS && grantResults.isNotEmpty() && grantResults[0] == 0) {
            loadEvents()
        } else if (requestCode == REQ_READ_STORAGE && grantResults.isNotEmpty() && grantResults[0] == 0) {
            // After a storage grant, a cached bitmap is shown directly. Otherwise the background
            // load is started.
            binding!!.preview.bg.setImageBitmap(backgroundBitmap ?: run {
                loadBackground(true)
                null
            })
        }
    }

    companion object {
        const val INITIAL_STATE: Int = 0

        @JvmStatic
        fun animateBackgroundFadeIn(base: ListWidgetSettingsActivityBase) {
            val startAlpha = if (base.binding!!.preview.bg.tag == null) 0.0f else 0.8f
            val duration = if (base.binding!!.preview.bg.tag == null) 1500L else 500L
            val animator = PropertyAnimator.ofFloat(base.binding!!.preview.bg, "alpha", startAlpha, 1.0f).apply {
                setDuration(duration)
            }
            animator.start()
        }
    }
}
