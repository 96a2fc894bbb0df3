package com.jalvivex.widgets.presentation.activities

import L.PermissionHelper
import L4.WidgetSettingsCallbacks
import N.ResourceColors
import W3.MonthByWeekView
import a1.ActivityBinding
import a3.PrintState
import android.annotation.SuppressLint
import android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.text.format.DateUtils
import android.text.format.Time
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.work.A_2
import app.calendar.viewmodel.CalendarViewModel
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import app.calendar.WidgetSettingsFactory
import e3.CalendarUtils
import i3.DateFormatHolder
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min

@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetSettingsActivityBase : AppCompatActivity(),
    WidgetSettingsCallbacks {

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
    private val permissionsToRequest: Array<String>

    var isRtl = false
    var currentPresetId = 0
    var previewBitmap: Bitmap? = null
    var binding: ActivityBinding? = null
    var appWidgetId: Int = INVALID_APPWIDGET_ID
    lateinit var componentName: String
    lateinit var timezone: String
    var cellWidth = 0
    var cellHeight = 0
    lateinit var monthByWeekModelCoordinator: MonthByWeekView
    lateinit var original: WidgetSettingsFactory
    var autoWeeks: Boolean = false
    var hasChanges: Boolean = false
    lateinit var menu: Menu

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
}
