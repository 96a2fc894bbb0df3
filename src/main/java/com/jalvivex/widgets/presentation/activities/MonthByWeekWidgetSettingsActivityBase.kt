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

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), WidgetSettingsCallbacks {

    var hasChanges = false
    var currentPresetId = 0
    var eventList: List<*>? = null
    var previewBitmap: Bitmap? = null
    var _binding: ActivityBinding? = null

    /**
     * Until the launching intent supplies an ID, saves and update broadcasts would target
     * INVALID_APPWIDGET_ID.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    var timezone: String? = null
    var dateFormat: String? = null

    var cellWidth = 0
    var cellHeight = 0

    lateinit var monthByWeekModelCoordinator: MonthByWeekView

    var isTablet = false
    var isRtl = false

    var originalTheme: WidgetSettingsFactory? = null

    var autoWeeks = false
    var shouldRunOnStart = false
    var actionRan = false
    var isInitialized = false

    var iconColor = 0

    var onBackPressedHandler: OnBackPressedHandler? = null

    var menu: Menu? = null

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

    val handlerCallback = HandlerCallback(this, 4)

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
        if (_binding!!.content.factorySource.tag == null) { // No previous preview
            previewAlpha = 0f
            decoyAnimationDuration = 1500
        }
        AlphaAnimatorBuilder.ofAlpha(
            _binding!!.content.factorySource, previewAlpha, 1f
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
            val panels = activity.getBinding().colorSettings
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
                (activity.getBinding().content.previewHeader.c as ImageView).setColorFilter(selectedColor)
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
                if (!activity.isRewardUnlocked()) {
                    setColorPanelError(view, activity.getMonthPattern())
                    activity.onActivityReady(activity)
                }
            } else if (view == panels.weekNumberColorPanel) {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(
                        weekNumberColor = selectedColor,
                    )
                )
                if (!activity.isRewardUnlocked()) {
                    setColorPanelError(view, activity.getMonthPattern())
                    activity.onActivityReady(activity)
                }
            }
            // This runs after every branch, including when the view matches no panel.
            activity.refreshWidget()
        }
    }
}
