/*
 * Base AppWidgetProvider for calendar widgets that show one to six week rows or a month grid.
 * onReceive runs first on every broadcast. It sets the time zone and theme, then either moves the
 * stored per-widget anchor time (prev, next or today), handles a day tap, or redraws the widgets.
 * Each redraw reads the anchor from the "<id>.startTime" preference, where -1 means follow the
 * current time, and derives the first day, last second and week count of the visible range.
 * buildViews fills RemoteViews with the header title and click PendingIntents. The views and the
 * time range are packed into a MonthWidgetVO and rendered by MonthWidgetRenderer in a coroutine.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.view.View.VISIBLE
import android.widget.RemoteViews
import widgetsize.WidgetColorUtils
import com.jalvivex.core.presentation.designsystem.R as DesignSystemR
import com.jalvivex.widgets.presentation.R
import app.calendar.EventTime
import app.time.DateFormatHolder
import java.util.Calendar
import java.util.Formatter
import java.util.HashMap
import java.util.TimeZone
import kotlinx.coroutines.launch
import app.calendar.month.GridSize
import app.calendar.month.MonthWidgetRenderer
import app.calendar.month.MonthWidgetVO
import app.calendar.month.WidgetIntents
import app.calendar.month.WidgetTime
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import settings.AppPreferences
import app.calendar.data.CalendarRepository
import app.core.ThemeInitializer
import app.data.TimeZoneSource
import app.calendar.CalendarUtils

/**
 * Lint about the default locale is suppressed because preference keys are built with String.format
 * and no explicit Locale. Subclasses supply the layout, the default week count, the update
 * PendingIntent and two pre-render hooks.
 */
@SuppressLint("DefaultLocale")
abstract class MonthByWeekWidgetProviderBase : AppWidgetProvider(), KoinComponent {

    /**
     * Every dependency is resolved lazily through Koin on first access, from the global context
     * returned by getKoin.
     */
    private val themeHelper: ThemeInitializer by inject()
    private val timezoneProvider: TimeZoneSource by inject()
    private val preferences: SharedPreferences by inject()
    /**
     * Data source handed to each MonthWidgetRenderer.
     */
    private val dispatcher: CalendarRepository by inject()

    /**
     * Holds the intent of the broadcast currently in onReceive; later steps of the same broadcast
     * read it.
     */
    var receivedIntent: Intent? = null
    /**
     * The action of the current broadcast. updateWidgets compares it with the midnight-update
     * action, and updateWidget records it in lastActions.
     */
    var action: String? = null
    /**
     * Assigned in onReceive before any view is built; every Calendar and formatDateRange call in
     * this class reads it, so using it before onReceive throws.
     */
    lateinit var timezone: String

    /**
     * Fully qualified class names of activities, injected as strings and loaded with Class.forName
     * when intents are built.
     */
    private val configureActivityName: String by inject(named("monthByWeekWidgetConfigureActivity"))
    private val popupEventListActivityName: String by inject(named("popupEventListActivity"))

    // Reused when formatting the title date range
    private val sb by lazy { StringBuilder(50) }
    /**
     * Formatter appends into sb, so sb must be cleared before each format call, as buildViews
     * does.
     */
    private val formatter by lazy { Formatter(sb) }

    /**
     * Injection goes through the process-wide Koin context started elsewhere rather than a scoped
     * one.
     */
    override fun getKoin(): Koin = GlobalContext.get()

    // ── Subclass abstract hooks ──────────────────────────────────────────────

    abstract fun createRemoteViews(context: Context, widgetId: Int): RemoteViews
    /**
     * Week count used when the widget has no stored "appwidget<id>_type" value.
     */
    abstract fun getDefaultWeekCount(): Int
    /**
     * onBeforeUpdate and then prepareUpdate are called in that order right before each render is
     * launched.
     */
    abstract fun onBeforeUpdate(context: Context)
    abstract fun prepareUpdate(context: Context)
    /**
     * Serves both as the renderer's update intent and as the alarm cancelled in onDisabled. It has
     * to match the scheduled PendingIntent for that cancel to work.
     */
    abstract fun getUpdatePendingIntent(context: Context): PendingIntent

    // ── Shared helpers ───────────────────────────────────────────────────────

    val prefs: SharedPreferences get() = preferences

    /**
     * Maps the stored type preference to a row count. -1 (absent) falls back to the subclass
     * default and 4 means a month grid of 5 or 6 rows. Any other stored value n gives n+1 rows, so
     * stored 0 gives 1 week and stored 3 gives 4 weeks.
     */
    fun getWeekCount(widgetId: Int): Int {
        val typeKey = String.format("appwidget%d_type", widgetId)
        val weekCountAdjusted = prefs.getInt(typeKey, -1)

        val weekCount: Int = if (weekCountAdjusted != -1) {
            if (weekCountAdjusted == 4) {
                // A month layout needs a sixth row only when the month spills past the fifth grid
                // row; see hasSixthWeek.
                if (hasSixthWeek(widgetId)) 6 else 5
            } else {
                weekCountAdjusted + 1
            }
        } else {
            getDefaultWeekCount()
        }

        return weekCount
    }

    /**
     * Chooses how the range start is derived from the anchor time. An absent type or type 4 uses
     * the month-grid start, and every other type uses the start of the anchor's week. Both take
     * the first-day-of-week setting and the widget time zone. The function is open, so a subclass
     * can replace this choice.
     */
    open fun getWeekStartMillis(
        firstDayOfWeekPreference: Int,
        widgetId: Int,
        selectedDaySundayFirst: Long,
    ): Long {
        val typeKey = String.format("appwidget%d_type", widgetId)
        val widgetWeekCount = prefs.getInt(typeKey, -1)
        // Absent (-1) or 4 are exactly the cases that getWeekCount turns into a month layout.
        val useUserHome = (widgetWeekCount == -1 || widgetWeekCount == 4)
        return if (useUserHome) {
            DateFormatHolder.getMonthViewStart(
                firstDayOfWeekPreference,
                selectedDaySundayFirst,
                timezone,
            )
        } else {
            DateFormatHolder.getWeekViewStart(
                firstDayOfWeekPreference,
                selectedDaySundayFirst,
                timezone,
            )
        }
    }

    /**
     * Builds the EventTime handed to the renderer. The value of the per-widget "event_duration"
     * preference (default 60) goes in together with the given time and the widget time zone.
     */
    fun buildEventConfig(widgetId: Int, selectedDayMillisSunday: Long): EventTime {
        return EventTime().apply {
            val key = String.format("appwidget%d_event_duration", widgetId)
            val duration = prefs.getInt(key, 60)
            setEventTime(duration, selectedDayMillisSunday, timezone)
        }
    }

    /**
     * Builds one RemoteViews for the widget: the title text, the header buttons and, when
     * clickHandlers is true, a tap PendingIntent for every day cell. stringBuilder must be the
     * buffer that formatter writes into, because it is cleared before formatting.
     */
    fun buildViews(
        context: Context,
        widgetId: Int,
        stringBuilder: StringBuilder,
        formatter: Formatter,
        clickHandlers: Boolean,
    ): RemoteViews {
        // Layout comes from the subclass, so the view ids set below must exist in every subclass
        // layout.
        val rv = createRemoteViews(context, widgetId)
        val time = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        // -1 is the sentinel for "no navigation stored", and the anchor then follows the current
        // time.
        val startTime =
            prefs.getLong("$widgetId.startTime", -1)
        if (startTime == -1L) {
            time.timeInMillis = System.currentTimeMillis()
        } else {
            time.timeInMillis = startTime
        }

        val millis = time.timeInMillis
        // Prev and next are shown in every layout; today and setting only in the single-line
        // header further down.
        rv.setViewVisibility(R.id.prev, VISIBLE)
        rv.setViewVisibility(R.id.next, VISIBLE)

        val dateRange: String
        if (getWeekCount(widgetId) >= 5) { // five or six weeks: month and year only
            // Start and end are the same instant, so the title is just the anchor's month and
            // year.
            val flags = DateUtils.FORMAT_SHOW_YEAR or
                    DateUtils.FORMAT_NO_MONTH_DAY or
                    DateUtils.FORMAT_ABBREV_RELATIVE
            dateRange = DateUtils.formatDateRange(context, millis, millis, flags)
        } else {
            val wsKey = String.format("appwidget%d_start_day_of_week", widgetId)
            // A per-widget first-day-of-week override; -1 (absent) falls back to the app-wide
            // preference, default 1.
            val dayOfWeekOverriddenSundayFirst = prefs.getInt(
                wsKey,
                -1,
            )

            val firstDayOfWeek =
                if (dayOfWeekOverriddenSundayFirst == -1) {
                    prefs.getInt("preferences_first_day_of_week", 1)
                } else {
                    dayOfWeekOverriddenSundayFirst
                }
            val weekStartMillis =
                getWeekStartMillis(
                    firstDayOfWeek,
                    widgetId,
                    time.timeInMillis,
                )
            // The end is the last second of the final visible day, so the title covers exactly
            // weekCount*7 days.
            val end = computeRangeEnd(widgetId, weekStartMillis)
            val startCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            startCal.timeInMillis = weekStartMillis
            // Normalized so the month and year comparisons below use the start day itself.
            CalendarUtils.normalize(startCal)
            val endCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            endCal.timeInMillis = end
            // Same month gives a full-month date range without years. A range crossing months
            // abbreviates the month names, and one crossing years abbreviates everything, still
            // without years.
            var flags = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
                flags = flags or DateUtils.FORMAT_ABBREV_MONTH
            }
            if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)) {
                flags = DateUtils.FORMAT_SHOW_DATE or
                        DateUtils.FORMAT_NO_YEAR or
                        DateUtils.FORMAT_ABBREV_ALL
            }
            // Without this reset the Formatter would append the new range to the previous title in
            // the shared buffer.
            stringBuilder.setLength(0)
            dateRange = DateUtils.formatDateRange(
                context, formatter,
                weekStartMillis, end, flags, timezone
            ).toString()
        }

        // Header title gets the range text computed above.
        rv.setTextViewText(R.id.title, dateRange)

        // Intent that opens the widget configuration activity
        val settingsIntent = Intent()
        // Throws ClassNotFoundException if the injected name does not resolve to a class in the
        // app.
        settingsIntent.setClass(context, Class.forName(configureActivityName))
        settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_TASK_ON_HOME
        // These extras tell the configure activity it was opened from a widget and which widget it
        // is for.
        settingsIntent.putExtra("launchedFromWidget", true)
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // This second assignment replaces the first, so the activity is started with NEW_TASK,
        // CLEAR_TOP and CLEAR_TASK.
        settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
        // From Android 12 (S) a PendingIntent must declare its mutability. Here it is mutable on
        // 31–33 and immutable from 34; UPDATE_CURRENT refreshes the extras of an existing match.
        val pendingIntentFlags: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

        // Request code widgetId keeps one settings PendingIntent per widget. It does not collide
        // with the view intent below, because the two intents differ in component and data.
        val pendingIntent = PendingIntent.getActivity(
            context, widgetId,
            settingsIntent, pendingIntentFlags
        )

        val doubleLineHeaderKey =
            String.format("appwidget%d_use_double_line_header", widgetId)
        val doubleLine = prefs.getBoolean(doubleLineHeaderKey, false)
        // With a double-line header the title opens the settings and the today and setting buttons
        // get no handlers. Otherwise the title opens the calendar at the anchor time.
        if (doubleLine) {
            rv.setOnClickPendingIntent(R.id.title, pendingIntent)
        } else {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            // The anchor millis go into the calendar time URI, so the opened view matches what the
            // widget shows.
            viewIntent.data = Uri.parse("content://com.android.calendar/time/$millis")
            // This view intent is immutable on every version from S on, unlike the settings
            // intent.
            val viewPendingIntentFlags: Int =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    PendingIntent.FLAG_IMMUTABLE or
                            PendingIntent.FLAG_UPDATE_CURRENT
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_IMMUTABLE or
                            PendingIntent.FLAG_UPDATE_CURRENT
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }

            val viewPendingIntent = PendingIntent.getActivity(
                context, widgetId, viewIntent,
                viewPendingIntentFlags,
            )
            rv.setOnClickPendingIntent(R.id.title, viewPendingIntent)
            rv.setOnClickPendingIntent(R.id.setting, pendingIntent)
            // Today sends a broadcast back to this provider, which onReceive handles in its
            // ACTION_MOVE_TO branch.
            rv.setOnClickPendingIntent(
                R.id.today,
                getActionPendingIntent(context, widgetId, "com.example.calendar.ACTION_MOVE_TO_TODAY"),
            )
        }

        // Prev and next get broadcast handlers in both header styles.
        rv.setOnClickPendingIntent(
            R.id.prev,
            getActionPendingIntent(context, widgetId, "com.example.calendar.ACTION_MOVE_TO_PREV"),
        )
        rv.setOnClickPendingIntent(
            R.id.next,
            getActionPendingIntent(context, widgetId, "com.example.calendar.ACTION_MOVE_TO_NEXT"),
        )

        if (!doubleLine) {
            rv.setViewVisibility(R.id.today, VISIBLE)
            rv.setViewVisibility(R.id.setting, VISIBLE)
        }

        if (clickHandlers) {
            // Day tap handlers
            val startCalendar = Calendar.getInstance(
                TimeZone.getTimeZone(
                    timezone,
                ),
            )
            // The anchor and first day of week are read again so the cell times line up with the
            // range used for the title.
            val adjustedStartTime = prefs.getLong(
                "$widgetId.startTime",
                -1,
            )
            if (adjustedStartTime == -1L) {
                startCalendar.timeInMillis = System.currentTimeMillis()
            } else {
                startCalendar.timeInMillis = adjustedStartTime
            }
            val millis2 = startCalendar.timeInMillis

            val wsKey2 = String.format("appwidget%d_start_day_of_week", widgetId)
            // Int.MIN_VALUE marks an absent override here, where the other readers of this key use
            // -1.
            val dayOfWeekOverridden = prefs.getInt(wsKey2, Int.MIN_VALUE)

            val firstDayOfWeek =
                if (dayOfWeekOverridden == Int.MIN_VALUE) {
                    prefs.getInt("preferences_first_day_of_week", 1)
                } else {
                    dayOfWeekOverridden
                }
            // The first cell's time; each later cell is one step of CalendarUtils.addDay from it.
            val weekTime = getWeekStartMillis(
                firstDayOfWeek,
                widgetId,
                millis2,
            )

            val cal = Calendar.getInstance(
                TimeZone.getTimeZone(
                    timezone,
                ),
            )
            cal.timeInMillis = weekTime

            // Up to 42 cells: six rows of seven. Indices above 41 have no matching view id and get
            // no handler.
            val totalDays = getWeekCount(widgetId) * 7
            // The request code mixes the widget id, row and column. For widget 5 and cell 8 it is
            // ((5*31+8)*31+1)*31+1 = 156675. The time URI alone already makes each cell's intent
            // distinct.
            for (i in 0 until totalDays) {
                // Distinct request code per widget and day cell
                val hash = ((widgetId * 31 + i) * 31 + i / 7) * 31 + i % 7
                val tapIntent = Intent()
                // The explicit target is the concrete subclass, so the tap comes back to this
                // provider's onReceive.
                tapIntent.setClass(context, javaClass)
                // onReceive routes any action containing "ACTION_DAY" to the day-tap path.
                tapIntent.action = "com.example.calendar.ACTION_DAY_TAP"
                tapIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The cell's millis become the last path segment, which onReceive parses back with
                // toLong.
                val data = CalendarContract.CONTENT_URI.buildUpon()
                data.appendPath("time")
                ContentUris.appendId(data, cal.timeInMillis)
                tapIntent.data = data.build()
                val tapPending = createBroadcastPendingIntent(
                    context,
                    hash,
                    tapIntent,
                )
                // Cell index i maps to the view id spelled as that number, row-major from the
                // top-left cell.
                when (i) {
                    0 -> rv.setOnClickPendingIntent(R.id.zero, tapPending)
                    1 -> rv.setOnClickPendingIntent(R.id.one, tapPending)
                    2 -> rv.setOnClickPendingIntent(R.id.two, tapPending)
                    3 -> rv.setOnClickPendingIntent(R.id.three, tapPending)
                    4 -> rv.setOnClickPendingIntent(R.id.four, tapPending)
                    5 -> rv.setOnClickPendingIntent(R.id.five, tapPending)
                    6 -> rv.setOnClickPendingIntent(R.id.six, tapPending)
                    7 -> rv.setOnClickPendingIntent(R.id.seven, tapPending)
                    8 -> rv.setOnClickPendingIntent(R.id.eight, tapPending)
                    9 -> rv.setOnClickPendingIntent(R.id.nine, tapPending)
                    10 -> rv.setOnClickPendingIntent(R.id.ten, tapPending)
                    11 -> rv.setOnClickPendingIntent(R.id.eleven, tapPending)
                    12 -> rv.setOnClickPendingIntent(R.id.twelve, tapPending)
                    13 -> rv.setOnClickPendingIntent(R.id.thirteen, tapPending)
                    14 -> rv.setOnClickPendingIntent(R.id.fourteen, tapPending)
                    15 -> rv.setOnClickPendingIntent(R.id.fifteen, tapPending)
                    16 -> rv.setOnClickPendingIntent(R.id.sixteen, tapPending)
                    17 -> rv.setOnClickPendingIntent(R.id.seventeen, tapPending)
                    18 -> rv.setOnClickPendingIntent(R.id.eighteen, tapPending)
                    19 -> rv.setOnClickPendingIntent(R.id.nineteen, tapPending)
                    20 -> rv.setOnClickPendingIntent(R.id.twenty, tapPending)
                    21 -> rv.setOnClickPendingIntent(R.id.twentyone, tapPending)
                    22 -> rv.setOnClickPendingIntent(R.id.twentytwo, tapPending)
                    23 -> rv.setOnClickPendingIntent(R.id.twentythree, tapPending)
                    24 -> rv.setOnClickPendingIntent(R.id.twentyfour, tapPending)
                    25 -> rv.setOnClickPendingIntent(R.id.twentyfive, tapPending)
                    26 -> rv.setOnClickPendingIntent(R.id.twentysix, tapPending)
                    27 -> rv.setOnClickPendingIntent(R.id.twentyseven, tapPending)
                    28 -> rv.setOnClickPendingIntent(R.id.twentyeight, tapPending)
                    29 -> rv.setOnClickPendingIntent(R.id.twentynine, tapPending)
                    30 -> rv.setOnClickPendingIntent(R.id.thirty, tapPending)
                    31 -> rv.setOnClickPendingIntent(R.id.thirtyone, tapPending)
                    32 -> rv.setOnClickPendingIntent(R.id.thirtytwo, tapPending)
                    33 -> rv.setOnClickPendingIntent(R.id.thirtythree, tapPending)
                    34 -> rv.setOnClickPendingIntent(R.id.thirtyfour, tapPending)
                    35 -> rv.setOnClickPendingIntent(R.id.thirtyfive, tapPending)
                    36 -> rv.setOnClickPendingIntent(R.id.thirtysix, tapPending)
                    37 -> rv.setOnClickPendingIntent(R.id.thirtyseven, tapPending)
                    38 -> rv.setOnClickPendingIntent(R.id.thirtyeight, tapPending)
                    39 -> rv.setOnClickPendingIntent(R.id.thirtynine, tapPending)
                    40 -> rv.setOnClickPendingIntent(R.id.forty, tapPending)
                    41 -> rv.setOnClickPendingIntent(R.id.fortyone, tapPending)
                }
                // Moves cal on to the next cell's time before the next iteration.
                CalendarUtils.addDay(cal)
            }
        }

        return rv
    }

    /**
     * Builds a broadcast PendingIntent with the same version-dependent mutability flags as the
     * header intents. The caller's id is the request code, which separates otherwise equal
     * intents.
     */
    fun createBroadcastPendingIntent(context: Context, id: Int, intent: Intent): PendingIntent {
        val intentFlags: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        return PendingIntent.getBroadcast(context, id, intent, intentFlags)
    }

    /**
     * Adds weekCount*7 days through DAY_OF_MONTH and lets the lenient Calendar roll over the
     * month. Because the step is in calendar days, the wall-clock time survives DST changes. For a
     * start on day 25 with 2 weeks the field becomes 39, which rolls into the next month; one
     * second less gives the last second of the final day.
     */
    fun computeRangeEnd(widgetId: Int, weekStartMillis: Long): Long {
        val endCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        endCal.timeInMillis = weekStartMillis
        val day = endCal.get(Calendar.DAY_OF_MONTH)
        endCal.set(Calendar.DAY_OF_MONTH, day + getWeekCount(widgetId) * 7)
        return endCal.timeInMillis - 1000L
    }

    /**
     * Per-widget layout-direction flag, false when not set.
     */
    fun isUseLtr(widgetId: Int): Boolean {
        val key = String.format("appwidget%d_use_ltr", widgetId)

        return prefs.getBoolean(
            key,
            false,
        )
    }

    /**
     * Reports whether the displayed month reaches a sixth grid row. It finds the first grid cell
     * and moves 35 days ahead to the first cell of row six. If that cell is still in the anchor's
     * month, six rows are needed. For example, a grid starting on the 26th of a 31-day previous
     * month puts cell 35 on day 30, so a 30- or 31-day month needs six rows.
     */
    fun hasSixthWeek(widgetId: Int): Boolean {
        val timeToDisplay = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
            timeInMillis = prefs.getLong("$widgetId.startTime", -1).takeIf { it != -1L }
                ?: System.currentTimeMillis()
        }

        val wsKey = String.format("appwidget%d_start_day_of_week", widgetId)
        val dayOfWeekOverridden = prefs.getInt(wsKey, -1)
        val firstDayOfWeek = if (dayOfWeekOverridden == -1) {
            prefs.getInt("preferences_first_day_of_week", 1)
        } else {
            dayOfWeekOverridden
        }
        // Only called for type 4, so getWeekStartMillis returns the month-grid start here.
        val weekStartTime = getWeekStartMillis(
            firstDayOfWeek,
            widgetId,
            timeToDisplay.timeInMillis,
        )

        val sixthWeekStartTime = Calendar.getInstance(TimeZone.getTimeZone(timezone)).apply {
            timeInMillis = weekStartTime
            set(Calendar.DAY_OF_MONTH, this.get(Calendar.DAY_OF_MONTH) + 35)
        }
        // Month numbers are compared without the year, which is enough because only 35 days lie
        // between the two dates.
        return sixthWeekStartTime.get(Calendar.MONTH) == timeToDisplay.get(Calendar.MONTH)
    }

    /**
     * Broadcast back to this provider class with the given action. Request code widgetId keeps one
     * PendingIntent per widget and action; the extra alone would not separate them, because extras
     * are not part of PendingIntent matching.
     */
    fun getActionPendingIntent(context: Context, widgetId: Int, action: String): PendingIntent {
        val intent = Intent(context, javaClass)
        intent.action = action
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        val pendingIntentFlags: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent.FLAG_IMMUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or
                        PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

        return PendingIntent.getBroadcast(
            context, widgetId, intent,
            pendingIntentFlags,
        )
    }

    // ── AppWidgetProvider overrides ──────────────────────────────────────────

    final override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    /**
     * Drops every stored preference of each removed widget, so a new widget that reuses an id
     * starts from defaults.
     */
    final override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            AppPreferences.removeWidgetPreferences(prefs, appWidgetId)
        }
    }

    /**
     * Runs when the last instance is removed; cancels the periodic update alarm identified by the
     * subclass PendingIntent.
     */
    final override fun onDisabled(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(
            getUpdatePendingIntent(context),
        )
    }

    final override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    /**
     * Every broadcast for this provider passes through here. The order is: find live ids, set the
     * time zone and theme, then handle navigation, a day tap or a plain refresh. super.onReceive
     * is called last, so the standard callbacks such as onUpdate run with the time zone already
     * set.
     */
    final override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            super.onReceive(context, intent)
            return
        }
        // Stored in fields because updateWidgets and updateWidget read the action later, after
        // this method has branched.
        receivedIntent = intent
        action = intent.action
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        // javaClass is the concrete subclass, so only instances of that widget type are listed.
        val thisWidget = ComponentName(context, javaClass)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
        // No placed instances of this provider means there is nothing to redraw. The host removes
        // the last one's id before its DELETED and DISABLED, which still go to the base class.
        if (appWidgetIds.isEmpty()) {
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_DELETED || intent.action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) super.onReceive(context, intent)
            return
        }

        context.resources.getBoolean(DesignSystemR.bool.tablet_config)

        // Must happen before any Calendar or title formatting below, and before super.onReceive
        // triggers onUpdate.
        timezone = timezoneProvider.getTimeZone()

        // Palette values 0–15 select a numbered app theme. Larger values, and the absent value -1,
        // use the dynamic-colors default.
        val appTheme = prefs.getInt(
            "preferences_app_palette_theme",
            -1,
        )
        if (appTheme > -1) {
            val style = when (appTheme) {
                0 -> DesignSystemR.style.AppTheme0
                1 -> DesignSystemR.style.AppTheme1
                2 -> DesignSystemR.style.AppTheme2
                3 -> DesignSystemR.style.AppTheme3
                4 -> DesignSystemR.style.AppTheme4
                5 -> DesignSystemR.style.AppTheme5
                6 -> DesignSystemR.style.AppTheme6
                7 -> DesignSystemR.style.AppTheme7
                8 -> DesignSystemR.style.AppTheme8
                9 -> DesignSystemR.style.AppTheme9
                10 -> DesignSystemR.style.AppTheme10
                11 -> DesignSystemR.style.AppTheme11
                12 -> DesignSystemR.style.AppTheme12
                13 -> DesignSystemR.style.AppTheme13
                14 -> DesignSystemR.style.AppTheme14
                15 -> DesignSystemR.style.AppTheme15
                else -> DesignSystemR.style.AppTheme_DynamicColors_Default
            }
            context.setTheme(style)
        } else {
            context.setTheme(DesignSystemR.style.AppTheme_DynamicColors_Default)
        }
        // Called after setTheme so that it sees the theme chosen above.
        themeHelper.initialize(context)

        // A delete is passed straight to super, which calls onDeleted; no redraw is attempted.
        if (intent.action == "android.appwidget.action.APPWIDGET_DELETED") {
            super.onReceive(context, intent)
            return
        }

        val appWidgetManager2 = AppWidgetManager.getInstance(context)
        if (appWidgetManager2 != null && receivedIntent != null) {
            val action = action!!
            // Covers the today, prev and next actions; any other action containing this text only
            // re-renders with the current anchor.
            if (action.contains("ACTION_MOVE_TO")) {
                // 0 is the result when the extra is missing.
                val appWidgetId = receivedIntent!!.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                this.action?.let {
                    val time = Calendar.getInstance(TimeZone.getTimeZone(timezone))
                    val startTime = prefs.getLong(
                        "$appWidgetId.startTime",
                        -1,
                    )
                    if (startTime == -1L) {
                        time.timeInMillis = System.currentTimeMillis()
                    } else {
                        time.timeInMillis = startTime
                    }

                    val wsKey = String.format("appwidget%d_start_day_of_week", appWidgetId)
                    val dayOfWeekOverridden = prefs.getInt(wsKey, -1)
                    val firstDayOfWeek =
                        if (dayOfWeekOverridden == -1) {
                            prefs.getInt("preferences_first_day_of_week", 1)
                        } else {
                            dayOfWeekOverridden
                        }
                    // The current range start is needed before moving, because week layouts step
                    // from it rather than from the raw anchor.
                    val weekStartTime = getWeekStartMillis(
                        firstDayOfWeek,
                        appWidgetId,
                        time.timeInMillis,
                    )

                    when (it) {
                        "com.example.calendar.ACTION_MOVE_TO_TODAY" -> {
                            // Writing -1 makes every later read use the current time again instead
                            // of a fixed anchor.
                            time.timeInMillis = System.currentTimeMillis()
                            // With the platform SharedPreferences, apply updates the in-memory
                            // values at once, so the buildViews calls below already read the new
                            // anchor.
                            val editor = prefs.edit()
                            editor.putLong(
                                "$appWidgetId.startTime",
                                -1,
                            )
                            editor.apply()
                        }
                        "com.example.calendar.ACTION_MOVE_TO_NEXT" -> {
                            if (getWeekCount(appWidgetId) >= 5) {
                                // Setting day 1 before changing the month keeps a day such as 31
                                // from overflowing into the month after the target.
                                time.set(Calendar.DAY_OF_MONTH, 1)
                                // A lenient Calendar carries month 12 into January of the next
                                // year.
                                time.set(Calendar.MONTH, time.get(Calendar.MONTH) + 1)
                            } else {
                                // Week layouts jump a whole page: a 2-week widget starting on day
                                // 10 moves to day 24.
                                time.timeInMillis = weekStartTime
                                val day = time.get(Calendar.DAY_OF_MONTH)
                                time.set(Calendar.DAY_OF_MONTH, day + getWeekCount(appWidgetId) * 7)
                            }
                            val newStartTime = time.timeInMillis
                            val editor = prefs.edit()
                            editor.putLong("$appWidgetId.startTime", newStartTime)
                            editor.apply()
                        }
                        "com.example.calendar.ACTION_MOVE_TO_PREV" -> {
                            if (getWeekCount(appWidgetId) >= 5) {
                                time.set(Calendar.DAY_OF_MONTH, 1)
                                // Month -1 wraps to December of the previous year.
                                time.set(Calendar.MONTH, time.get(Calendar.MONTH) - 1)
                            } else {
                                time.timeInMillis = weekStartTime
                                val day = time.get(Calendar.DAY_OF_MONTH)
                                // Going back weekCount*7 days from the current range start.
                                time.set(Calendar.DAY_OF_MONTH, day - getWeekCount(appWidgetId) * 7)
                            }
                            val newStartTime = time.timeInMillis
                            val editor = prefs.edit()
                            editor.putLong("$appWidgetId.startTime", newStartTime)
                            editor.apply()
                        }
                    }
                }

                // Two views are built: one without day handlers and one with them. They are passed
                // below as widgetViews and smallWidgetViews.
                val shade = buildViews(context, appWidgetId, sb, formatter, false)
                val main = buildViews(context, appWidgetId, sb, formatter, true)

                val themeKey = String.format("appwidget%d_theme", appWidgetId)
                val theme = prefs.getInt(themeKey, 0)
                // The anchor is read again from prefs, so the render uses the value stored by the
                // move above.
                val time2 = Calendar.getInstance(TimeZone.getTimeZone(timezone))
                val startTime2 = prefs.getLong("$appWidgetId.startTime", -1)
                if (startTime2 == -1L) {
                    time2.timeInMillis = System.currentTimeMillis()
                } else {
                    time2.timeInMillis = startTime2
                }

                val wsKey2 = String.format("appwidget%d_start_day_of_week", appWidgetId)
                val dayOfWeekOverridden = prefs.getInt(wsKey2, -1)
                val firstDayOfWeek =
                    if (dayOfWeekOverridden == -1) {
                        prefs.getInt("preferences_first_day_of_week", 1)
                    } else {
                        dayOfWeekOverridden
                    }
                val weekCount = getWeekCount(appWidgetId)
                // GridSize takes the widget size from WidgetColorUtils and the screen width in
                // pixels.
                val cellWidth = WidgetColorUtils.getWidgetWidth(context, prefs, appWidgetId)
                val cellHeight = WidgetColorUtils.getWidgetHeight(context, prefs, appWidgetId)
                val widthPx = context.resources.displayMetrics.widthPixels
                val grid = GridSize(cellWidth, cellHeight, widthPx)
                val updateIntent = getUpdatePendingIntent(context)
                // The popup event-list activity is set explicitly by class name, so Class.forName
                // must resolve that name.
                val openDateIntent = Intent(Intent.ACTION_VIEW).apply {
                    setClass(context, Class.forName(popupEventListActivityName))
                }

                val provider = this
                onBeforeUpdate(context)
                prepareUpdate(context)
                // Only the update and open-date intents are supplied; the last two slots are null.
                val intents = WidgetIntents(updateIntent, openDateIntent, null, null)
                val weekStartMillis = getWeekStartMillis(
                    firstDayOfWeek,
                    appWidgetId,
                    time2.timeInMillis,
                )
                val rangeEnd = computeRangeEnd(appWidgetId, weekStartMillis)
                // After navigation the new anchor serves as both the start and the selected time.
                val eventConfig = buildEventConfig(appWidgetId, time2.timeInMillis)
                val timeWrapper = WidgetTime(
                    begin = weekStartMillis,
                    end = rangeEnd,
                    newEventTime = eventConfig,
                    startTimeInMillis = time2.timeInMillis,
                    selectedTimeInMillis = time2.timeInMillis,
                )
                val vo = MonthWidgetVO(
                    appWidgetManager = appWidgetManager2,
                    widgetId = appWidgetId,
                    timeRange = timeWrapper,
                    gridSize = grid,
                    weekCount = weekCount,
                    timezone = timezone,
                    theme = theme,
                    smallWidgetViews = main,
                    intents = intents,
                    receiverClassName = provider.javaClass.name,
                    widgetViews = shade,
                    useSmallLayout = true,
                )
                // Rendering happens asynchronously in the renderer's own scope, so this method
                // returns before the widget is updated.
                val renderer = MonthWidgetRenderer(context, vo, dispatcher)
                renderer.scope.launch { renderer.render() }
            } else {
                val action = action!!
                // Day-tap broadcasts built by buildViews carry the cell time as the last URI
                // segment.
                if (action.contains("ACTION_DAY")) {
                    val appWidgetId =
                        receivedIntent!!.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                    val data = receivedIntent!!.data
                    val segment = data?.lastPathSegment
                    // A missing URI or segment gives -1. A segment that is not a number makes
                    // toLong throw NumberFormatException.
                    val selectedMillis =
                        if (data == null || segment == null) -1L else segment.toLong()
                    // Only the tapped widget is redrawn, with the tapped time as the selection and
                    // redraw false.
                    updateWidgets(
                        context,
                        selectedMillis,
                        appWidgetManager2,
                        intArrayOf(appWidgetId),
                        false,
                    )
                } else {
                    val appWidgetId =
                        receivedIntent!!.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                    // An id of 0 means no single-id extra. The standard update broadcast carries
                    // its ids as an array, so this path redraws every live instance, and
                    // super.onReceive then also dispatches it to onUpdate.
                    if (appWidgetId != 0) {
                        updateWidgets(
                            context,
                            -1L,
                            appWidgetManager2,
                            intArrayOf(appWidgetId),
                            true,
                        )
                    } else {
                        updateWidgets(
                            context,
                            -1L,
                            appWidgetManager2,
                            appWidgetIds,
                            true,
                        )
                    }
                }
            }
        }

        super.onReceive(context, intent)
    }

    /**
     * Prepares a redraw of each given widget and then renders them one by one. On the
     * midnight-update action, widgets that auto-advance (the default) drop their stored anchor, so
     * they follow today again.
     */
    fun updateWidgets(
        context: Context,
        selectedTime: Long,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        redraw: Boolean,
    ) {
        // One editor collects every reset and is applied once, before any widget is rendered, so
        // the renders read the cleared anchors.
        val editor = prefs.edit()
        var doCommit = false
        for (appWidgetId in appWidgetIds) {
            // Compared with the action field from onReceive, not with any intent passed in.
            if (action == "com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE") {
                val keyAutoAdvance =
                    String.format("appwidget%d_auto_advancing_at_midnight", appWidgetId)
                val shouldAutoAdvance =
                    prefs.getBoolean(keyAutoAdvance, true)
                if (shouldAutoAdvance) {
                    editor.putLong(
                        "$appWidgetId.startTime",
                        -1,
                    )
                    doCommit = true
                }
            }
        }

        if (doCommit) {
            editor.apply()
        }
        // Each id is rendered with the same selected time and redraw flag.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, selectedTime, appWidgetManager, appWidgetId, redraw)
        }
    }

    /**
     * Called through super.onReceive for update broadcasts; redraws every listed widget with no
     * selected day.
     */
    final override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, -1L, appWidgetManager, appWidgetId, true)
        }
    }

    /**
     * Renders one widget. It records the call, runs the one-time color migration, derives the
     * range from the stored anchor, and launches the renderer with the views built here.
     * selectedTime is passed through unchanged, so -1 reaches buildEventConfig and WidgetTime when
     * no day is selected.
     */
    fun updateWidget(
        context: Context,
        selectedTime: Long,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        redraw: Boolean,
    ) {
        // Both maps are process-wide and shared by every subclass, keyed only by widget id.
        updateTimes[appWidgetId] = System.currentTimeMillis()
        lastActions[appWidgetId] = action
        val time = Calendar.getInstance(TimeZone.getTimeZone(timezone))

        buildViews(context, appWidgetId, sb, formatter, false)
        // The view with day handlers is the one passed to the renderer.
        val main = buildViews(context, appWidgetId, sb, formatter, true)

        // Runs once per widget. Stored colors equal to -1 are rewritten as Int.MIN_VALUE, the same
        // value read here for an absent key, and the flag stops later passes.
        val colorMigrationKey = String.format("appwidget%d_color_migrated", appWidgetId)
        if (!prefs.getBoolean(colorMigrationKey, false)) {
            val editor = prefs.edit()
            val allDayColorKey = String.format("appwidget%d_allday_event_color", appWidgetId)
            val eventColorKey = String.format("appwidget%d_nonallday_event_color", appWidgetId)
            val allDayColor = prefs.getInt(allDayColorKey, Int.MIN_VALUE)
            val eventColor = prefs.getInt(eventColorKey, Int.MIN_VALUE)
            if (allDayColor == -1) {
                editor.putInt(allDayColorKey, Int.MIN_VALUE)
            }

            if (eventColor == -1) {
                editor.putInt(eventColorKey, Int.MIN_VALUE)
            }
            editor.putBoolean(colorMigrationKey, true)
            editor.apply()
        }

        val themeKey = String.format("appwidget%d_theme", appWidgetId)
        val theme = prefs.getInt(themeKey, 0)
        // -1 again means no navigation, so the range follows the current time.
        val startTime = prefs.getLong("$appWidgetId.startTime", -1)
        if (startTime == -1L) {
            time.timeInMillis = System.currentTimeMillis()
        } else {
            time.timeInMillis = startTime
        }

        val wsKey = String.format("appwidget%d_start_day_of_week", appWidgetId)
        val dayOfWeekOverridden = prefs.getInt(wsKey, -1)
        val firstDayOfWeek =
            if (dayOfWeekOverridden == -1) {
                prefs.getInt("preferences_first_day_of_week", 1)
            } else {
                dayOfWeekOverridden
            }

        // For month layouts this may call hasSixthWeek, which reads the anchor and week-start
        // settings again.
        val weekCount = getWeekCount(appWidgetId)

        val cellWidth = WidgetColorUtils.getWidgetWidth(context, prefs, appWidgetId)
        val cellHeight2 = WidgetColorUtils.getWidgetHeight(context, prefs, appWidgetId)
        val widthPx = context.resources.displayMetrics.widthPixels
        val grid = GridSize(cellWidth, cellHeight2, widthPx)
        val updateIntent = getUpdatePendingIntent(context)
        val openDateIntent = Intent(Intent.ACTION_VIEW).apply {
            setClass(context, Class.forName(popupEventListActivityName))
        }

        val provider = this
        // Same hook order as in the navigation path in onReceive.
        onBeforeUpdate(context)
        prepareUpdate(context)
        val intents = WidgetIntents(updateIntent, openDateIntent, null, null)
        val weekStartMillis =
            getWeekStartMillis(
                firstDayOfWeek,
                appWidgetId,
                time.timeInMillis,
            )

        // Range end is the last second before begin + weekCount*7 days; see computeRangeEnd.
        val rangeEnd = computeRangeEnd(appWidgetId, weekStartMillis)
        val eventConfig = buildEventConfig(appWidgetId, selectedTime)
        val timeWrapper = WidgetTime(
            begin = weekStartMillis,
            end = rangeEnd,
            newEventTime = eventConfig,
            startTimeInMillis = time.timeInMillis,
            selectedTimeInMillis = selectedTime,
        )

        // No separate handler-less views are passed here, and useSmallLayout follows the caller's
        // redraw flag.
        val vo = MonthWidgetVO(
            appWidgetManager = appWidgetManager,
            widgetId = appWidgetId,
            timeRange = timeWrapper,
            gridSize = grid,
            weekCount = weekCount,
            timezone = timezone,
            theme = theme,
            smallWidgetViews = main,
            intents = intents,
            receiverClassName = provider.javaClass.name,
            widgetViews = null,
            useSmallLayout = redraw,
        )
        val renderer = MonthWidgetRenderer(context, vo, dispatcher)
        // Fire-and-forget: rendering runs asynchronously in the renderer's scope and errors are
        // not observed here.
        renderer.scope.launch { renderer.render() }
    }

    /**
     * Shared across all instances and subclasses for the life of the process.
     */
    companion object {
        /**
         * Time of the last updateWidget call per widget id, in epoch millis.
         */
        @JvmField
        val updateTimes: HashMap<Int, Long> = HashMap()

        /**
         * The action that was current at each widget's last updateWidget call; it can be null.
         */
        @JvmField
        val lastActions: HashMap<Int, String?> = HashMap()
    }
}
