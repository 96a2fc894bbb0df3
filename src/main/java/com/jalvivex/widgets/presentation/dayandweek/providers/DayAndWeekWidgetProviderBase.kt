/*
 * Draws day-and-week calendar widgets from broadcasts. Every intent that reaches onReceive
 * refreshes the timezone and palette theme, then rebuilds each placed widget of the concrete
 * provider. For each widget, a start time stored under "<id>.startTime" (-1 means follow the
 * clock) and a day count feed getWeekRange. Prev, next and today taps rewrite that start time
 * before the range is computed again. The range, header text, click PendingIntents and selected
 * time go into a WidgetUpdateState, which DayWidget renders in a coroutine. Subclasses supply the
 * main intent and two preparation hooks, and dependencies come lazily from the global Koin
 * container.
 */
package com.jalvivex.widgets.presentation.dayandweek.providers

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
import android.os.Build
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews

import app.core.ThemeInitializer
import org.koin.core.component.KoinComponent
import org.koin.core.Koin
import app.time.DateFormatHolder
import org.koin.core.context.GlobalContext
import app.calendar.list.WidgetThemeLoader
import app.calendar.EventTime
import org.koin.core.qualifier.named
import app.time.DateRange
import app.calendar.data.CalendarRepository
import app.data.TimeZoneSource
import app.calendar.CalendarUtils
import settings.AppPreferences
import app.print.DayWidget
import app.print.WidgetUpdateState

import com.jalvivex.core.presentation.designsystem.R.style
import com.jalvivex.widgets.presentation.R

import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.launch

/**
 * Shared base for the concrete providers. Every intent it builds names the runtime class
 * (javaClass, this::class.java), so its broadcasts come back to the same subclass rather than to
 * this base.
 */
@SuppressLint("DefaultLocale")
abstract class DayAndWeekWidgetProviderBase : AppWidgetProvider(), KoinComponent {
    /**
     * Intent and action from the current onReceive call; the state-building block reads them to
     * recover a tapped day.
     */
    private var lastIntent: Intent? = null
    private var action: String? = null
    /**
     * Set from TimeZoneSource at the start of each onReceive. getWeekRange reads it, so calling
     * that before onReceive has set it throws UninitializedPropertyAccessException.
     */
    lateinit var timezone: String

    /**
     * Each dependency is resolved on first use from the global Koin container, which must already
     * be started, and is then kept for this provider instance.
     */
    private val themeInitializer: ThemeInitializer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getContainer().get(ThemeInitializer::class)
    }

    private val timeZoneSource: TimeZoneSource by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getContainer().get(TimeZoneSource::class)
    }

    val preferences: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getContainer().get(SharedPreferences::class)
    }

    private val eventRepository: CalendarRepository by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getContainer().get(CalendarRepository::class)
    }

    // Class names are looked up from the container, so the activities can live in another module
    private val configureActivityName: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getContainer().get(String::class, named("dayAndWeekWidgetConfigureActivity"))
    }

    private val popupActivityName: String by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getContainer().get(String::class, named("popupEventListActivity"))
    }

    /**
     * formatterFactory holds the buffer that formatter writes into, so clearing
     * formatterFactory.value in onReceive also empties the formatter's output. Neither is built
     * until first use.
     */
    private val formatterFactory =
        lazy { StringBuilder() }

    private val formatter by lazy {
        Formatter(
            formatterFactory.value, Locale.getDefault()
        )
    }

    /**
     * Reused for the header text and cleared before each widget's header is built.
     */
    private val sharedBuilder = StringBuilder()

    /**
     * Scratch calendar for the week number; its zone is reset before each use.
     */
    private val calendar = Calendar.getInstance()

    /**
     * Returns the span a widget shows, starting at local midnight and ending one second before the
     * next period begins. Example with 3 days and a stored start of Tuesday 14:00: the end moves
     * to Friday 14:00, is cut to Friday 00:00 and becomes Thursday 23:59:59, while the start
     * becomes Tuesday 00:00. With 7 days the start is first aligned by
     * DateFormatHolder.getWeekViewStart to the chosen first day of the week.
     */
    fun getWeekRange(appWidgetId: Int): DateRange<Calendar, Calendar> {
        val weekStart = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        // -1 means the widget follows the current time instead of a page it was moved to.
        var timeMillis = preferences.getLong("$appWidgetId.startTime", -1)
        if (timeMillis == -1L) {
            timeMillis = System.currentTimeMillis()
        }
        weekStart.timeInMillis = timeMillis
        var weekEndInMillis: Long
        // Only a count of exactly 7 aligns to a week start; any other count starts on the stored
        // day itself.
        if (getDayCount(appWidgetId) == 7) {
            val key = String.format("appwidget%d_start_day_of_week", appWidgetId)
            var firstDayOfWeek = preferences.getInt(key, Integer.MIN_VALUE)
            // the day of week for this widget is not set, so use the default preference
            if (firstDayOfWeek == Integer.MIN_VALUE) {
                // Falls back to 1 when the app-wide preference is also unset.
                firstDayOfWeek = preferences.getInt("preferences_first_day_of_week", 1)
            }
            // Int.MAX_VALUE stands for "today": the week starts on today's day of the week, as the
            // grid's day labels do
            if (firstDayOfWeek == Int.MAX_VALUE) {
                val currCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
                firstDayOfWeek = CalendarUtils.getDayOfWeek(currCal)
            }

            val weekStartInMillis = weekStart.timeInMillis
            timeMillis = DateFormatHolder.getWeekViewStart(
                firstDayOfWeek, weekStartInMillis, timezone
            )
            weekStart.timeInMillis = timeMillis
            // The end is counted from the aligned start, so for 7 days it lands on the next week's
            // first day.
            weekStart.add(Calendar.DATE, getDayCount(appWidgetId))
            weekEndInMillis = weekStart.timeInMillis

        } else {
            timeMillis = weekStart.timeInMillis
            weekStart.timeInMillis = timeMillis
            weekStart.add(Calendar.DATE, getDayCount(appWidgetId))
            // Cutting to midnight makes the end independent of the stored time of day.
            CalendarUtils.toStartOfDay(weekStart)
            weekEndInMillis = weekStart.timeInMillis
        }

        // One second is taken off so the end falls inside the last shown day rather than on the
        // next day's midnight.
        weekEndInMillis -= 1000

        val weekStartCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        weekStartCal.timeInMillis = timeMillis
        // The start is set to midnight in both branches.
        CalendarUtils.toStartOfDay(weekStartCal)

        val dateRange = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        dateRange.timeInMillis = weekEndInMillis
        return DateRange(weekStartCal, dateRange)
    }

    /**
     * Builds a broadcast PendingIntent whose flags depend on the API level: immutable from 34,
     * mutable on 31 to 33, and update-current only below 31. FLAG_UPDATE_CURRENT replaces the
     * extras of an existing PendingIntent with the same intent and request code.
     */
    fun createBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent {
        val sdkInt = Build.VERSION.SDK_INT
        val flags = if (sdkInt >= 34) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else if (sdkInt >= 31) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    /**
     * Days shown per widget, stored under appwidget<id>_day_num. It is 7 when unset, which selects
     * week alignment in getWeekRange.
     */
    fun getDayCount(appWidgetId: Int): Int {
        val key = String.format("appwidget%d_day_num", appWidgetId)
        return preferences.getInt(key, 7)
    }

    /**
     * Every lazy dependency above goes through this lookup.
     */
    fun getContainer(): Koin {
        return GlobalContext.get()
    }

    /**
     * Hooks called in onReceive, onPrepareLayout first and then onPrepareViews, while each
     * widget's WidgetUpdateState is being filled.
     */
    abstract fun onPrepareViews(context: Context)

    /**
     * Create and return an intent that will launch the application.
     */
    abstract fun createMainIntent(): Intent

    abstract fun onPrepareLayout(context: Context)

    /**
     * Explicit broadcast back to this concrete provider, carrying the widget id. Prev, next and
     * today share the request code appWidgetId but differ by action, so they stay separate
     * PendingIntents, and the request code keeps one widget's intents apart from another's.
     * onReceive compares the extra id with each widget, so only that widget moves.
     */
    fun createActionIntent(
        context: Context,
        appWidgetId: Int,
        action: String
    ): PendingIntent {
        val intent = Intent(context, javaClass)
        intent.action = action
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        val sdkInt = Build.VERSION.SDK_INT
        val flags = if (sdkInt >= 34) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else if (sdkInt >= 31) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context, appWidgetId, intent, flags)
    }

    /** Runs when the last instance is removed: its midnight update is cancelled. */
    final override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Its action, data, type, class and request code 0 equal those of the alarmIntent built
        // for each widget in onReceive, so cancel matches that PendingIntent.
        val midnightIntent = Intent("com.sampledev.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")
            .setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update").setClass(context, javaClass)
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(createBroadcast(context, 0, midnightIntent))
    }

    @SuppressLint("NewApi")
    final override fun onReceive(context: Context?, intent: Intent?) {

        if (context == null || intent == null) {
            super.onReceive(context, intent)
            return
        }

        // The ids belong to the concrete subclass only, not to every provider that shares this
        // base.
        val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
        val cn = ComponentName(context, this::class.java)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(cn)
        // Nothing is drawn when this provider has no placed widgets. The host removes the last
        // one's id before its DELETED and DISABLED, which still go to the base class.
        if (appWidgetIds.isEmpty()) {
            if (intent.action == AppWidgetManager.ACTION_APPWIDGET_DELETED || intent.action == AppWidgetManager.ACTION_APPWIDGET_DISABLED) super.onReceive(context, intent)
            return
        }

        // Theme and timezone are refreshed once per broadcast, before any widget is drawn, because
        // the range math and the views depend on them.
        themeInitializer.initialize(context)

        lastIntent = intent
        action = intent.action

        // Refresh the timezone on every update
        timezone = timeZoneSource.getTimeZone()

        // Apply the selected palette theme
        val themeIndex = preferences.getInt("preferences_app_palette_theme", -1)
        // Indices 0 to 15 pick a palette style; -1 (unset) and any other value use the
        // dynamic-colors default.
        val themeRes = if (themeIndex > -1) {
            when (themeIndex) {
                0 -> style.AppTheme0
                1 -> style.AppTheme1
                2 -> style.AppTheme2
                3 -> style.AppTheme3
                4 -> style.AppTheme4
                5 -> style.AppTheme5
                6 -> style.AppTheme6
                7 -> style.AppTheme7
                8 -> style.AppTheme8
                9 -> style.AppTheme9
                10 -> style.AppTheme10
                11 -> style.AppTheme11
                12 -> style.AppTheme12
                13 -> style.AppTheme13
                14 -> style.AppTheme14
                15 -> style.AppTheme15
                else -> style.AppTheme_DynamicColors_Default
            }
        } else {
            style.AppTheme_DynamicColors_Default
        }
        context.setTheme(themeRes)

        // Every placed widget is rebuilt on every broadcast, including day taps and the midnight
        // update. A widget the action does not address is still redrawn with its stored range.
        for (appWidgetId in appWidgetIds) {
            // Get theme
            val theme = WidgetThemeLoader.loadMonthTheme(
                context, preferences, appWidgetId
            )

            val timeCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            val previousTime = preferences.getLong("$appWidgetId.startTime", -1)
            timeCal.timeInMillis =
                if (previousTime == -1L) System.currentTimeMillis() else previousTime
            // This is the aligned start before any move, so prev and next step from the page on
            // screen rather than from the raw stored time. Example: a 7-day week shown from Monday
            // moves to the Monday after or before.
            val currentRangeStart = getWeekRange(appWidgetId).start.timeInMillis

            // Handle our new actions
            // Prev, next and today move only the widget whose id the intent carries; the midnight
            // update carries none and reaches every widget.
            when (action.takeIf { intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) == appWidgetId }) {
                "com.sampledev.calendar.ACTION_MOVE_TO_NEXT" -> {
                    timeCal.timeInMillis = currentRangeStart
                    timeCal.add(Calendar.DATE, getDayCount(appWidgetId))

                    val editor = preferences.edit()
                    // Storing the moved start makes the later getWeekRange call return the new
                    // page.
                    editor.putLong("$appWidgetId.startTime", timeCal.timeInMillis)
                    editor.apply()
                }

                "com.sampledev.calendar.ACTION_MOVE_TO_PREV" -> {
                    timeCal.timeInMillis = currentRangeStart
                    timeCal.add(Calendar.DATE, -getDayCount(appWidgetId))

                    val editor = preferences.edit()
                    editor.putLong("$appWidgetId.startTime", timeCal.timeInMillis)
                    editor.apply()
                }

                "com.sampledev.calendar.ACTION_MOVE_TO_TODAY",
                "com.sampledev.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE" -> {
                    // The midnight update moves to today only when the widget's auto-advance
                    // option is set.
                    if (action == "com.sampledev.calendar.ACTION_MOVE_TO_TODAY" || theme.autoAdvancingAtMidnight) {
                        timeCal.timeInMillis = System.currentTimeMillis()

                        val editor = preferences.edit()
                        // Writing -1 puts the widget back to following the clock, so later days
                        // advance it without a stored start.
                        editor.putLong("$appWidgetId.startTime", -1)
                        editor.apply()
                    }
                }
            }

            // Computed again after the action so it reflects any start time just written. apply()
            // updates the in-memory preferences at once, so this read sees the new value.
            val weekRange = getWeekRange(appWidgetId)

            // Settings listener
            val settingsIntent = Intent()
            settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_TASK_ON_HOME
            // The activity class is resolved by name at runtime; Class.forName throws
            // ClassNotFoundException if that name is not on the classpath.
            settingsIntent.setClass(context, Class.forName(configureActivityName))
            settingsIntent.putExtra("launchedFromWidget", true)
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP

            val sdkInt = Build.VERSION.SDK_INT
            val intentFlags = if (sdkInt >= 34) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else if (sdkInt >= 31) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

            // Request code appWidgetId gives each widget its own settings PendingIntent.
            val settingsPending = PendingIntent.getActivity(
                context,
                appWidgetId,
                settingsIntent,
                intentFlags
            )

            // Create an intent to start Calendar app
            val launchCalendar = createMainIntent()
            launchCalendar.putExtra("launchedFromWidget", true)
            launchCalendar.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            launchCalendar.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            val launchPending = PendingIntent.getActivity(
                context, appWidgetId, launchCalendar, intentFlags
            )

            // This is the same StringBuilder that formatter writes into. It is cleared before the
            // formatting below so the header holds only this widget's range.
            val formatterIn = formatterFactory.value

            // Inflate the views
            val packageName = context.packageName
            // The double-line layout puts the settings action on the title instead of on a
            // separate setting view (see below).
            val views = if (theme.useDoubleLineHeader) {
                RemoteViews(packageName, R.layout.week_widget_double_line)
            } else {
                RemoteViews(packageName, R.layout.week_widget)
            }

            views.setViewVisibility(R.id.widget_blank_body, View.GONE)

            // Set up the header
            sharedBuilder.setLength(0)
            val monthRangeStart = weekRange.start
            val monthRangeEnd = weekRange.end
            val numOfDays = theme.numOfDays

            // A multi-day span abbreviates months when the start and end months differ, and
            // abbreviates all fields when the years differ. The year check runs last, so it wins.
            // Example: Dec 29 to Jan 4 crosses a year, so FORMAT_ABBREV_ALL is used.
            val flags = if (numOfDays > 1) {
                var flag = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
                if (monthRangeStart[Calendar.MONTH] != monthRangeEnd[Calendar.MONTH]) {
                    flag = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or
                            DateUtils.FORMAT_ABBREV_MONTH
                }
                if (monthRangeStart[Calendar.YEAR] != monthRangeEnd[Calendar.YEAR]) {
                    flag = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR or
                            DateUtils.FORMAT_ABBREV_ALL
                }
                flag
            } else {
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NO_YEAR
            }

            // clear the cache StringBuilder formatterIn
            formatterIn.setLength(0)
            // A one-day widget formats from start to start, so only that single date is shown.
            val monthNameString = if (numOfDays == 1) {
                DateUtils.formatDateRange(
                    context, formatter, monthRangeStart.timeInMillis, monthRangeStart.timeInMillis,
                    flags, timezone
                ).toString()
            } else {
                DateUtils.formatDateRange(
                    context, formatter, monthRangeStart.timeInMillis, monthRangeEnd.timeInMillis,
                    flags, timezone
                ).toString()
            }
            sharedBuilder.append(monthNameString)

            // The week number is taken from the range start, using the theme's standard and start
            // day.
            if (theme.showWeekNumber) {
                calendar.timeZone = TimeZone.getTimeZone(timezone)
                calendar.timeInMillis = monthRangeStart.timeInMillis
                val weekNum = CalendarUtils.getWeekNumber(
                    theme.weekNumberStandard,
                    calendar,
                    theme.weekStartDay
                )
                sharedBuilder.append(" (W$weekNum)")
            }

            views.setTextViewText(R.id.title, sharedBuilder.toString())

            // Set listeners for prev and next
            views.setOnClickPendingIntent(
                R.id.prev, createActionIntent(
                    context, appWidgetId, "com.sampledev.calendar.ACTION_MOVE_TO_PREV"
                )
            )
            views.setOnClickPendingIntent(
                R.id.next, createActionIntent(
                    context, appWidgetId, "com.sampledev.calendar.ACTION_MOVE_TO_NEXT"
                )
            )
            views.setOnClickPendingIntent(
                R.id.today, createActionIntent(
                    context, appWidgetId, "com.sampledev.calendar.ACTION_MOVE_TO_TODAY"
                )
            )
            views.setOnClickPendingIntent(R.id.image, launchPending)

            // Set the click listener of each day
            val theStartDay = monthRangeStart.timeInMillis
            // Walks the shown days from the range start, one day per pass. Only indices 0 to 6
            // have cell views, so any count above 7 wires no further cells.
            val currentDay = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            currentDay.timeInMillis = theStartDay

            for (i in 0 until numOfDays) {
                val clickIntent = Intent()
                clickIntent.component = ComponentName(context, this::class.java)
                clickIntent.action = "com.sampledev.calendar.ACTION_DAY_TAP"
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

                // The day's time in millis becomes the last path segment (…/time/<millis>), and
                // the tap handling below parses it back.
                val builderUri = CalendarContract.CONTENT_URI.buildUpon()
                builderUri.appendPath("time")
                ContentUris.appendId(builderUri, currentDay.timeInMillis)
                clickIntent.data = builderUri.build()
                // Gives each widget and day index its own request code. Example: widget 5, day 2
                // gives (155 + 2) × 961 + 2 = 150879.
                val uniqueCode = (appWidgetId * 31 + i) * 31 * 31 + i
                val clickPending = createBroadcast(context, uniqueCode, clickIntent)

                when (i) {
                    0 -> views.setOnClickPendingIntent(R.id.zero, clickPending)
                    1 -> views.setOnClickPendingIntent(R.id.one, clickPending)
                    2 -> views.setOnClickPendingIntent(R.id.two, clickPending)
                    3 -> views.setOnClickPendingIntent(R.id.three, clickPending)
                    4 -> views.setOnClickPendingIntent(R.id.four, clickPending)
                    5 -> views.setOnClickPendingIntent(R.id.five, clickPending)
                    6 -> views.setOnClickPendingIntent(R.id.six, clickPending)
                    else -> {}
                }

                CalendarUtils.addDay(currentDay)
            }

            if (theme.useDoubleLineHeader) {
                views.setOnClickPendingIntent(R.id.title, settingsPending)
            } else {
                views.setOnClickPendingIntent(R.id.setting, settingsPending)
            }

            // Passed to the state as alarmIntent. Request code 0 means all widgets of this
            // provider share one such PendingIntent.
            val midnightIntent =
                Intent("com.sampledev.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")
            midnightIntent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update")
            midnightIntent.setClass(context, javaClass)

            // Gathers what DayWidget needs: the range both as calendars and as millis, the zone,
            // the views carrying the click listeners, and a selection.
            val state = WidgetUpdateState().apply {
                this.selectedTime = -1L
                this.interactiveRemoteViews = views
                this.appWidgetId = appWidgetId
                this.startAndEndTime = weekRange
                this.rangeStart = monthRangeStart.timeInMillis
                this.rangeEnd = monthRangeEnd.timeInMillis
                this.timezone = this@DayAndWeekWidgetProviderBase.timezone
                this.alarmIntent = createBroadcast(context, 0, midnightIntent)

                val popupIntent = Intent(Intent.ACTION_VIEW)
                popupIntent.setClass(context, Class.forName(popupActivityName))

                this.detailIntent = popupIntent

                // The subclass hooks run here, after the range fields are set and before
                // insertIntent and intent are cleared.
                onPrepareLayout(context)
                this.insertIntent = null

                onPrepareViews(context)
                this.intent = null

                // A tapped day carries its time as the last path segment of the data Uri
                if (action?.contains("ACTION_DAY") == true &&
                    lastIntent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) == appWidgetId
                ) {
                    // Example: a tap on …/time/86400000 sets selectedTime to 86400000; other
                    // widgets keep -1.
                    val uri = lastIntent?.data
                    this.selectedTime = if (lastIntent != null && uri != null) {
                        uri.lastPathSegment?.toLong() ?: -1L
                    } else {
                        -1L
                    }
                }

                // Without a tapped day, the selection is anchored at the current time.
                var referenceTime = this.selectedTime
                if (referenceTime == -1L) {
                    referenceTime = System.currentTimeMillis()
                }

                // The selection spans the widget's event duration setting, read by eventDuration
                // with 60 as the default, from the reference time.
                this.selection = EventTime().apply {
                    setEventTime(
                        eventDuration(appWidgetId),
                        referenceTime,
                        timezone
                    )
                }
            }

            // update() runs in DayWidget's own coroutine scope, so onReceive returns before
            // rendering finishes.
            val widgetDay = DayWidget(context, state, eventRepository)
            // Refresh the display in the background
            widgetDay.scope.launch {
                widgetDay.update()
            }
        }

        // Passing the intent on lets AppWidgetProvider dispatch the standard update, delete and
        // similar actions to the callbacks below.
        super.onReceive(context, intent)
    }

    /** A deleted widget's preferences go with it. */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            AppPreferences.removeWidgetPreferences(preferences, appWidgetId)
        }
    }

    /**
     * Drawing happens in onReceive for every broadcast, so this stays final and only forwards to
     * the base class.
     */
    final override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Reads appwidget<id>_event_duration, or 60 when unset; the value sets the length of the
     * selection.
     */
    private fun eventDuration(appWidgetId: Int): Int {
        val key = String.format("appwidget%d_event_duration", appWidgetId)
        val eventDuration = preferences.getInt(key, 60)
        return eventDuration
    }
}
