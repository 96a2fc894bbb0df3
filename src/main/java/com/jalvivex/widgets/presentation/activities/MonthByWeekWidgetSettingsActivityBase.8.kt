package com.jalvivex.widgets.presentation.activities

import callbacks.WidgetSettingsCallbacks
import device.DeviceCheck
import app.actions.ResultCallback
import app.widget.settings2.DisableButtonOnShowListener
import app.widget.settings2.MonthByWeekImageLoader
import app.widget.settings2.MonthByWeekImageUpdater
import app.widget.settings2.PresetLoadClickListener
import app.widget.settings2.PresetNameWatcher
import app.widget.settings2.PresetSaveClickListener
import app.widget.settings2.SettingsDialogClickListener
import app.calendar.month.CalendarPrintAdapter
import app.calendar.month.PrintContext
import app.calendar.list.WidgetThemeLoader
import time.CalendarDefaults
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R

import android.annotation.SuppressLint
import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Build
import android.print.PrintManager
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import java.util.Calendar
import java.util.TimeZone
import java.util.regex.Pattern

import kotlinx.coroutines.launch

// Part of the month-by-week widget settings activity: the options menu and its preset
// load, save and delete actions, permission results, preview and event loading, and printing.
// Members this part uses from other parts:
//   fun isConfigComplete(): Boolean
//   fun showDiscardDialog()
//   abstract fun persistSettings()
//   fun getStartTime(): Long
//   fun getPreviewBitmap(): Bitmap
//   fun getThemeVO(): WidgetSettingsFactory
//   fun getSelectedWeekCount(): Int
//   fun computeWeekStart(i1: Int, i2: Int, l1: Long): Long
//   fun getOriginalTheme(): WidgetSettingsFactory
//   fun getPresetPrefs(): SharedPreferences
//   fun getWeekCount(): Int
//   fun getWidgetPrefs(): SharedPreferences
//   fun getThemeViewModel(): CalendarViewModel
//   fun getDateRangeText(): String?
//   and the properties menu, currentPresetId, iconColor, binding, appWidgetId, timezone,
//   cellWidth, cellHeight, darkMode, legacyPermissions, eventList, handler, pendingRunnable
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(), WidgetSettingsCallbacks {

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
            if (!isConfigComplete()) {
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
                            legacyPermissions,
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
        return getThemeVO() != getOriginalTheme()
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
                    legacyPermissions,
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
                    (binding!!.previewHolder.previewImage as ImageView).setImageBitmap(getPreviewBitmap())
                }
            }
        }
    }

    /*
     * Asks for a name and saves the current settings as a new preset.
     */
    fun showCreatePresetDialog() {
        if (!isConfigComplete()) {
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
        // permission request codes
        private const val EVENTS_PERMISSION_REQUEST = 100
        private const val BACKGROUND_READ_STORAGE_REQUEST = 200
    }
}
