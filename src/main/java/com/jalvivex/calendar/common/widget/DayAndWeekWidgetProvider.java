/*
 * Drives a home-screen calendar widget that shows either a run of days or a full week, refreshing
 * every instance of the concrete subclass whenever onReceive gets a broadcast. For each widget,
 * updateWidgets first applies any previous, next, today or refresh action to the start time kept
 * in shared preferences under "<id>.startTime". It then reads that time back to compute the
 * visible DateRange, builds the title view and wires click PendingIntents for navigation, day
 * cells and settings. The views, range, intents and an EventQuery are packed into a
 * WidgetUpdateData and handed to a WidgetAnalytics task started with execute. Context,
 * preferences, time zone and action are instance state set at the top of onReceive, so every
 * helper assumes that call has already run.
 */
package com.jalvivex.calendar.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;

import a5.WidgetConfigFull;

import b5.WidgetAnalytics;

import g5.WidgetUpdateData;

import h5.TimeUtils;

import java.util.Calendar;
import java.util.Formatter;
import java.util.TimeZone;

import l4.WidgetSettingsLoader;

import r4.DateRange;

import t4.EventQuery;

import z4.CalendarUris;
import z4.CalendarUtils;
import z4.ColorUtils;
import z4.PendingIntentFlags;

/**
 * Subclasses supply the activity and cell intents through the abstract methods, while this class
 * owns the date arithmetic, the persisted start time and the view wiring.
 */
public abstract class DayAndWeekWidgetProvider extends AppWidgetProvider {

    /**
     * Assigned on every broadcast in onReceive; helpers that run before that point would see null
     * here and in preferences and timeZoneId.
     */
    protected Context context;
    protected SharedPreferences preferences;
    protected String timeZoneId;
    /**
     * Reused for every title so that building one does not allocate a new builder; buildViews
     * clears it before each use.
     */
    private final StringBuilder titleBuilder = new StringBuilder();
    /**
     * Created lazily by getWeekNumber and reused across calls, with its zone reset each time
     * because timeZoneId may change between broadcasts.
     */
    protected Calendar cachedCalendar = null;
    /**
     * Backing buffer for formatter, created once in onReceive; DateUtils appends into it through
     * the formatter, so it must be cleared before each format.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Holds the broadcast being handled, so that updateWidgets can read its "date" extra for cell
     * taps.
     */
    private Intent currentIntent;
    private String action;

    // Formats the widget's date range for the title
    private String formatRange(DateRange dateRange, StringBuilder formatBuilder, Formatter formatter, WidgetConfigFull config) {
        // Builds DateUtils flags from how far the range spans. A single-day widget shows just the
        // date. A multi-day range that crosses into the next month within one year gets
        // abbreviated months. A range that crosses a year boundary replaces the flags with full
        // abbreviation, and the year still stays hidden.
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        Calendar start = dateRange.getStart();
        Calendar end = dateRange.getEnd();

        if (config.numDays > 1) {
            int startMonth = start.get(Calendar.MONTH);
            int endMonth = end.get(Calendar.MONTH);

            if (startMonth != endMonth) {
                flags |= DateUtils.FORMAT_ABBREV_MONTH;
            }

            int startYear = start.get(Calendar.YEAR);
            int endYear = end.get(Calendar.YEAR);

            if (startYear != endYear) {
                flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL;
            }
        }

        // Format the date range
        formatBuilder.setLength(0);
        return DateUtils
                .formatDateRange(
                        this.context,
                        formatter,
                        start.getTimeInMillis(),
                        config.numDays == 1 ? start.getTimeInMillis() : end.getTimeInMillis(),
                        flags,
                        timeZoneId).toString();
    }

    // Set the pending intents for the day cells in the widget
    protected void setCellClickIntents(
            RemoteViews views,
            WidgetConfigFull config,
            long startTime,
            int widgetId) {
        // Each pass wires one cell's click to a PendingIntent carrying that cell's date, then
        // moves the calendar forward one day.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        cal.setTimeInMillis(startTime);
        for (int i = 0; i < config.numDays; i++) {
            PendingIntent pendingIntent = null;
            // Seven cell views exist, so with numDays above seven the extra indices fall into
            // default and get no click intent.
            switch (i) {
                case 0:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_ZERO_REFRESH",
                            cal,
                            R.id.zero,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.zero, pendingIntent);
                    break;
                case 1:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_ONE_REFRESH",
                            cal,
                            R.id.one,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.one, pendingIntent);
                    break;
                case 2:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_TWO_REFRESH",
                            cal,
                            R.id.two,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.two, pendingIntent);
                    break;
                case 3:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_THREE_REFRESH",
                            cal,
                            R.id.three,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.three, pendingIntent);
                    break;
                case 4:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_FOUR_REFRESH",
                            cal,
                            R.id.four,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.four, pendingIntent);
                    break;
                case 5:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_FIVE_REFRESH",
                            cal,
                            R.id.five,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.five, pendingIntent);
                    break;
                case 6:
                    pendingIntent = this.createCellIntent(
                            this.context,
                            "com.android.calendar.ACTION_CELL_SIX_REFRESH",
                            cal,
                            R.id.six,
                            widgetId);
                    views.setOnClickPendingIntent(R.id.six, pendingIntent);
                    break;
                default:
                    break;
            }
            // Adding one to DAY_OF_MONTH relies on the default lenient Calendar rolling over month
            // ends; for example, the 31st plus one becomes the 1st of the next month.
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
        }
    }

    // Constructs a remoteviews object to display the week widget.
    protected RemoteViews createRemoteViews(WidgetConfigFull config) {
        String packageName = this.context.getPackageName();

        // The two-line layout also moves the settings click target: updateWidgets binds
        // launchIntent to the title here, and to the setting view otherwise.
        if (config.showDoubleLine) {
            // call layout for double line text
            return new RemoteViews(packageName, R.layout.week_widget_double_line);
        }

        return new RemoteViews(packageName, R.layout.week_widget);
    }

    // compute the start date of the widget by using widget preferences
    protected DateRange getWidgetDateRange(int widgetId) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));

        // A stored -1 marks a widget that follows the current time rather than a fixed date;
        // moveStartTime writes this value for today and refresh actions.
        long startTime = preferences.getLong(Integer.toString(widgetId) + ".startTime", -1);
        if (startTime == -1) {
            cal.setTimeInMillis(System.currentTimeMillis());
        } else {
            cal.setTimeInMillis(startTime);
        }

        // The week view or day view alignment happens in computeDateRange, so the raw stored or
        // current time is passed through unchanged.
        return this.computeDateRange(cal, widgetId);
    }

    // Builds the widget views with the formatted title.
    public RemoteViews buildViews(
            DateRange dateRange,
            WidgetConfigFull config,
            StringBuilder formatBuilder,
            Formatter formatter) {
        // The blank body view is hidden on every rebuild, so a fresh RemoteViews never shows it.
        RemoteViews views = this.createRemoteViews(config);

        views.setViewVisibility(R.id.widget_blank_body, View.GONE);

        // Format the date range
        this.titleBuilder.setLength(0);
        this.titleBuilder.append(this.formatRange(dateRange, formatBuilder, formatter, config));

        if (config.showWeekNumber) {
            // if show week number
            int weekNum = this.getWeekNumber(dateRange.getStartMillis(), config);
            // For example, a range starting in week 12 gets " (W12)" appended after the formatted
            // dates.
            titleBuilder.append(" ").append("(W").append(weekNum).append(")");
        }

        views.setTextViewText(R.id.title, this.titleBuilder.toString());

        return views;
    }

    // A wrapper for creating pending intents
    protected final PendingIntent getBroadcastIntent(Context context, int id, Intent intent) {
        // Every PendingIntent here goes through PendingIntentFlags.getFlags, so mutability and
        // update flags come from one place.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntentFlags.getFlags());
    }

    /**
     * Per-widget day count with a default of 7, so a widget whose key is unset is treated as a
     * week view by isWeekView.
     */
    protected int getDayNum(int widgetId) {
        String key = String.format("appwidget%d_day_num", widgetId);
        return this.preferences.getInt(key, 7);
    }

    /**
     * The count of days comes from getDayNum. For a week starting at midnight with dayNum 7, the
     * result is one second before midnight seven days later, which is the last second of the
     * seventh day.
     */
    protected long getEndTime(long startTime, int widgetId) {
        Calendar createTime = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));

        int dayNum = getDayNum(widgetId);
        createTime.setTimeInMillis(startTime);
        createTime.set(Calendar.DAY_OF_MONTH, createTime.get(Calendar.DAY_OF_MONTH) + dayNum);

        return createTime.getTimeInMillis() - 1000;
    }

    // Create the query to fetch calendar events
    protected EventQuery createEventQuery(long currentTime, int widgetId) {
        // The value -1 stands for no selected date, which happens when the broadcast was not a
        // cell tap or had no "date" extra; the query is then anchored at the current time.
        long now = currentTime == -1 ? System.currentTimeMillis() : currentTime;

        EventQuery eventQuery = new EventQuery();
        String key = String.format("appwidget%d_event_duration", widgetId);
        // The event duration defaults to 60 and the UTC flag to false when the widget has no
        // stored setting.
        int preferredDuration = this.preferences.getInt(key, 60);
        key = String.format("appwidget%d_pass_time_with_utc", widgetId);
        eventQuery.passTimeWithUtc = this.preferences.getBoolean(key, false);

        eventQuery.configure(
                this.context,
                now,
                preferredDuration,
                -1,
                this.timeZoneId);

        return eventQuery;
    }

    // Creates a pending intent which broadcasts the given action to this widget
    protected PendingIntent createActionIntent(Context context, String action, int widgetId) {
        // The widget id is used as the request code as well as an extra: PendingIntent matching
        // ignores extras, so a shared code would make all widgets share one navigation intent.
        Intent intent = this.createIntent();
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntentFlags.getFlags());
    }

    // compute the date range (begin and end) of the widget
    protected DateRange computeDateRange(Calendar startTime, int widgetId) {
        long begin, end;

        // The week view is chosen only when the day count is exactly 7; any other count takes the
        // day branch and begins at the stored time itself.
        if (this.isWeekView(widgetId)) {
            String key = String.format("appwidget%d_start_day_of_week", widgetId);
            // The per-widget start day wins; -1 means unset, and the shared
            // "preferences_first_day_of_week" value (default 1) is used instead.
            int startOfWeek = this.preferences.getInt(key, -1);
            if (startOfWeek == -1) {
                startOfWeek = this.preferences.getInt("preferences_first_day_of_week", 1);
            }

            begin = this.getWeekStart(startTime.getTimeInMillis(), startOfWeek, widgetId);
            // In the week view the week start is passed into getEndTime, so the range runs a full
            // dayNum days from that week start.
            end = this.getEndTime(begin, widgetId);
        } else {
            // In the day view the end is computed by adding dayNum days and truncating to
            // midnight. For example, a begin of 14:30 with dayNum 3 gives midnight three days
            // later minus one second, so the range covers three full days.
            begin = startTime.getTimeInMillis();

            Calendar createTime = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
            createTime.setTimeInMillis(begin);
            int dayNum = getDayNum(widgetId);
            createTime.set(Calendar.DAY_OF_MONTH, createTime.get(Calendar.DAY_OF_MONTH) + dayNum);
            createTime.set(Calendar.HOUR_OF_DAY, 0);
            createTime.set(Calendar.MINUTE, 0);
            createTime.set(Calendar.SECOND, 0);
            createTime.set(Calendar.MILLISECOND, 0);

            end = createTime.getTimeInMillis() - 1000;
        }

        // The begin is truncated to local midnight in the widget's zone, so both branches yield a
        // range starting at 00:00 whatever time of day was stored.
        Calendar begin2 = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        begin2.setTimeInMillis(begin);
        begin2.set(Calendar.HOUR_OF_DAY, 0);
        begin2.set(Calendar.MINUTE, 0);
        begin2.set(Calendar.SECOND, 0);
        begin2.set(Calendar.MILLISECOND, 0);
        Calendar end2 = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        end2.setTimeInMillis(end);
        return new DateRange(begin2, end2);
    }

    // compute the time of the first day of the week
    protected long getWeekStart(long time, int startOfWeek, int widgetId) {
        // The calculation is done in TimeUtils with the widget's zone; widgetId is accepted so
        // subclasses can override per widget.
        return TimeUtils.getWeekStartTime(time, startOfWeek, this.timeZoneId);
    }

    // A wrapper for creating intents
    protected Intent createIntent() {
        // The explicit target is the runtime subclass, so navigation broadcasts return to the same
        // provider type that built the widget.
        return new Intent(this.context, this.getClass());
    }

    // Creates a pending intent which refreshes the widget
    protected PendingIntent createUpdateIntent(Context context) {
        // Request code 0 with fixed data and type gives one shared refresh PendingIntent for all
        // widgets of this provider.
        Intent intent = new Intent(CalendarUtils.getWidgetUpdateAction());
        intent.setDataAndType(CalendarUris.getContentUri(), "vnd.android.data/update");
        intent.setClass(context, this.getClass());
        return this.getBroadcastIntent(context, 0, intent);
    }

    // Handles the broadcast and refreshes all the widgets
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing input skips all widget work but still lets the base class handle the call.
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        if (mgr == null) {
            return;
        }

        // From here on, helpers read this.context instead of the parameter, so it must be assigned
        // before any of them run.
        this.context = context;

        // Get all week widgets and update them
        int[] widgetIds =
                mgr.getAppWidgetIds(new ComponentName(context, this.getClass()));
        // The early return avoids loading preferences and themes when no widget of this class is
        // placed.
        if (widgetIds.length == 0) {
            return;
        }

        // get current intent
        this.currentIntent = intent;
        this.action = currentIntent.getAction();

        // get timezone
        this.timeZoneId = CalendarUtils.getTimeZone(this.context);

        // get preferences
        this.preferences = CalendarUtils.getSharedPreferences(this.context);
        // A stored palette index of 0 or more selects a theme through ColorUtils; the -1 default
        // falls back to the dynamic-colors style.
        int themeColor = this.preferences.getInt("preferences_app_palette_theme", -1);

        if (themeColor > -1) {
            this.context.setTheme(ColorUtils.getThemeResId(themeColor));
        } else {
            this.context.setTheme(R.style.AppTheme_DynamicColors_Default);
        }

        // to build views
        if (this.formatBuilder == null) {
            this.formatBuilder = new StringBuilder(50);
        }
        if (this.formatter == null) {
            this.formatter = new Formatter(this.formatBuilder, java.util.Locale.getDefault());
        }

        // All widgets are rebuilt here, before super.onReceive dispatches standard widget
        // broadcasts to the lifecycle callbacks below.
        this.updateWidgets(context, widgetIds);

        super.onReceive(context, intent);
    }

    // Create the intent for creating a new event
    protected abstract Intent getNewEventIntent(Context context);

    // Create the intent for editing the widget preferences
    protected abstract Intent getPrefsIntent(Context context, int widgetId);

    // Create the intent for editing the widget configuration
    protected abstract Intent getConfigIntent(Context context, int widgetId);

    // Create the intent for opening the app
    protected abstract Intent getLaunchIntent();

    // Create the intent for opening the calendar app
    protected abstract Intent getOpenIntent();

    // Create the intent for the various cells
    protected abstract PendingIntent createCellIntent(Context context, String action, Calendar startTime, int viewId, int widgetId);

    /**
     * The week number is worked out from the range start in the widget's zone, using the config's
     * week start day and numbering option.
     */
    public int getWeekNumber(long time, WidgetConfigFull config) {
        if (this.cachedCalendar == null) {
            this.cachedCalendar = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));
        }
        this.cachedCalendar.setTimeZone(TimeZone.getTimeZone(this.timeZoneId));
        this.cachedCalendar.setTimeInMillis(time);

        return CalendarUtils.getWeekNumber(
                config.weekStartDay,
                cachedCalendar,
                config.weekNumberOption);
    }

    /**
     * Only an exact count of 7 counts as a week view; a 14-day widget is laid out as plain days.
     */
    protected boolean isWeekView(int widgetId) {
        return getDayNum(widgetId) == 7;
    }

    /**
     * Per widget, the order matters: moveStartTime must persist the new start before
     * getWidgetDateRange reads it back. SharedPreferences apply updates the in-memory values at
     * once, so that read sees the new time.
     */
    protected void updateWidgets(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            WidgetConfigFull config = WidgetSettingsLoader.load(this.context, this.preferences, appWidgetId);

            // Apply the received navigation action to the stored start time
            this.moveStartTime(appWidgetId, this.action, config.resetOnUpdate);

            // compute for the current start time of the widget
            DateRange dateRange = this.getWidgetDateRange(appWidgetId);

            // Create an intent to launch the settings
            Intent intent = this.getLaunchIntent();
            intent.putExtra("launchedFromWidget", true);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int flags = PendingIntentFlags.getFlags();
            // Both activity intents use the widget id as request code so each widget launches with
            // its own id extra.
            PendingIntent launchIntent =
                    PendingIntent.getActivity(context, appWidgetId, intent, flags);

            // Create an intent to open the calendar
            Intent openIntent = this.getOpenIntent();
            openIntent.putExtra("launchedFromWidget", true);
            openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            openIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent openCalIntent =
                    PendingIntent.getActivity(context, appWidgetId, openIntent, flags);

            // get UI Views
            RemoteViews views = this.buildViews(
                    dateRange,
                    config,
                    formatBuilder,
                    formatter);

            // adding move-previous button listener
            views.setOnClickPendingIntent(
                    R.id.prev,
                    this.createActionIntent(context, "com.android.calendar.ACTION_MOVE_TO_PREV", appWidgetId));

            // adding move-next button listener
            views.setOnClickPendingIntent(
                    R.id.next,
                    this.createActionIntent(context, "com.android.calendar.ACTION_MOVE_TO_NEXT", appWidgetId));

            // adding go-today button listener
            views.setOnClickPendingIntent(
                    R.id.today,
                    this.createActionIntent(context, "com.android.calendar.ACTION_MOVE_TO_TODAY", appWidgetId));

            // adding open calendar action
            views.setOnClickPendingIntent(
                    R.id.image,
                    openCalIntent);

            // Cell intents start from the aligned range start, so cell zero is the first day shown
            // and not the raw stored time.
            this.setCellClickIntents(
                    views,
                    config,
                    dateRange.getStartMillis(),
                    appWidgetId);

            // Set "click to config" on the title or settings view
            views.setOnClickPendingIntent(
                    config.showDoubleLine ? R.id.title : R.id.setting,
                    launchIntent);

            WidgetUpdateData widgetUpdateData = new WidgetUpdateData();
            widgetUpdateData.events = null;
            widgetUpdateData.views = views;
            widgetUpdateData.widgetId = appWidgetId;
            widgetUpdateData.dateRange = dateRange;
            widgetUpdateData.startTime = dateRange.getStartMillis();
            widgetUpdateData.endTime = dateRange.getEndMillis();
            widgetUpdateData.timeZone = this.timeZoneId;
            widgetUpdateData.updateIntent = createUpdateIntent(this.context);
            widgetUpdateData.newEventIntent = getNewEventIntent(this.context);
            widgetUpdateData.prefsIntent = getPrefsIntent(this.context, appWidgetId);
            widgetUpdateData.configIntent = getConfigIntent(this.context, appWidgetId);

            // Only cell taps carry a selected date; other actions leave selectedDate as
            // WidgetUpdateData holds it.
            if (this.isCellAction()) {
                widgetUpdateData.selectedDate = this.currentIntent.getLongExtra("date", -1);
            }

            // The event query is built last, because it depends on the selected date set just
            // above.
            widgetUpdateData.eventQuery = createEventQuery(widgetUpdateData.selectedDate, appWidgetId);

            // Update the widgets asynchronously using AsyncTask
            WidgetAnalytics updateTask = new WidgetAnalytics(this.context, widgetUpdateData);
            // The views are not pushed to the widget manager here; the packed data goes to the
            // WidgetAnalytics task.
            updateTask.execute("");
        }
    }

    // move the start time of the widget according to the action
    protected long moveStartTime(
            int widgetId,
            String action,
            boolean allowsRefresh) {
        // The calendar is first seeded from the stored start or from now; the unmatched branch
        // returns that stored value, which may be -1.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(this.timeZoneId));

        long startTime = this.preferences.getLong(Integer.toString(widgetId) + ".startTime", -1);
        if (startTime == -1) {
            cal.setTimeInMillis(System.currentTimeMillis());
        } else {
            cal.setTimeInMillis(startTime);
        }

        // Steps are taken from the aligned range start, so in the week view next and prev always
        // land on week boundaries.
        DateRange dateRange = this.getWidgetDateRange(widgetId);

        long newTime;
        SharedPreferences.Editor editor;
        // Next moves forward by the day count. For example, a week starting at midnight on a
        // Sunday with dayNum 7 stores the following Sunday at midnight.
        if (action.equals("com.android.calendar.ACTION_MOVE_TO_NEXT")) {
            cal.setTimeInMillis(dateRange.getStartMillis());
            int dayNum = getDayNum(widgetId);
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + dayNum);

            newTime = cal.getTimeInMillis();
            editor = this.preferences.edit();
            editor.putLong(Integer.toString(widgetId) + ".startTime", newTime);
            editor.apply();
        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_PREV")) {
            cal.setTimeInMillis(dateRange.getStartMillis());
            int dayNum = getDayNum(widgetId);
            // Prev subtracts the day count, and lenient Calendar borrows from the previous month
            // when the day goes below 1.
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) - dayNum);

            newTime = cal.getTimeInMillis();
            editor = this.preferences.edit();
            editor.putLong(Integer.toString(widgetId) + ".startTime", newTime);
            editor.apply();
        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_TODAY")) {
            cal.setTimeInMillis(System.currentTimeMillis());
            editor = this.preferences.edit();
            // Storing -1 rather than the current millis makes later updates keep following the
            // current date until the user navigates again.
            editor.putLong(Integer.toString(widgetId) + ".startTime", -1);
            editor.apply();
            newTime = cal.getTimeInMillis();
        } else if (allowsRefresh && action.equals(CalendarUtils.getWidgetUpdateAction())) {
            cal.setTimeInMillis(System.currentTimeMillis());
            editor = this.preferences.edit();
            editor.putLong(Integer.toString(widgetId) + ".startTime", -1);
            editor.apply();
            newTime = cal.getTimeInMillis();
        } else {
            newTime = startTime;
        }
        return newTime;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Kept as a plain pass-through: every widget is already redrawn in onReceive before the base
     * class calls this.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private boolean isCellAction() {
        // Matching on the substring covers all seven per-cell action names used in
        // setCellClickIntents; a null action counts as no cell tap.
        return this.action != null && this.action.contains("ACTION_CELL");
    }

}
