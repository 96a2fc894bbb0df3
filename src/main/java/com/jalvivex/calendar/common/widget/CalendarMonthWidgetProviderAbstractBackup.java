/*
 * Drives a calendar grid widget that shows either a month or one or more weeks, leaving layouts,
 * the component name and several intents to subclasses. onReceive stores the context, time zone,
 * preferences, intent and action in fields and pushes a one-shot alarm a minute ahead. It then
 * routes the action through dispatchAction: move actions shift the widget's saved start time, cell
 * actions re-render one widget with the tapped row, column and date, and other actions re-render
 * one or all widgets. Each render builds the header, the navigation buttons and the per-cell click
 * handlers, then packs the date range and options into WidgetRenderParams for CalendarWidgetTask.
 * Per-widget state lives in SharedPreferences under "<id>.startTime", where -1 means follow the
 * current date, and under "appwidget<id>_..." keys.
 */
package com.jalvivex.calendar.common.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.CalendarWidgetTask;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.event.EventInfo;
import com.jalvivex.calendar.common.render.WidgetRenderParams;
import com.jalvivex.calendar.common.util.TimeUtils;
import com.jalvivex.calendar.common.util.VersionUtils;
import com.jalvivex.calendar.common.util.WidgetPrefs;
import com.jalvivex.calendar.common.util.WidgetUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * Most methods read appContext, prefs and timeZone, which are assigned only in onReceive. The
 * framework callbacks below run from super.onReceive at the end of onReceive, after those fields
 * are set.
 */
@SuppressLint("WrongCall")
public abstract class CalendarMonthWidgetProviderAbstractBackup extends AppWidgetProvider {
    /**
     * Context of the most recent broadcast; used for resources, the alarm service and explicit
     * widget intents.
     */
    protected Context appContext;
    /**
     * Preferences from WidgetUtils that hold every per-widget setting and each widget's saved
     * start time.
     */
    protected SharedPreferences prefs;
    /**
     * Time zone id given to every Time built here and to the TimeUtils and DateUtils calls.
     */
    protected String timeZone;
    /**
     * Buffer that formatter writes into; both are created once per provider instance and reused,
     * and formatTitle clears the buffer before each use.
     */
    protected StringBuilder stringBuilder;
    protected Formatter formatter;
    /**
     * Action and intent of the broadcast being handled; dispatchAction reads the widget id, row,
     * column and date extras from the intent.
     */
    protected String action = null;
    protected Intent intent = null;

    /**
     * Hook called from onReceive only when VersionUtils.isNewerPlatform() is true, after the
     * fields are set and before the action is dispatched.
     */
    protected abstract void onWidgetReady(Context context);

    /**
     * Chooses a render path from the stored action and intent; called only from onReceive when the
     * action is non-null.
     */
    protected void dispatchAction(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));

        // With no placed instances of this provider there is nothing to redraw.
        if (appWidgetIds.length == 0) return;

        // Substring match, so the NEXT, PREV and TODAY actions built in buildRemoteViews all take
        // this branch.
        if (action.contains("com.android.calendar.ACTION_MOVE_TO")) {
            // A missing id arrives as -1 and is passed through as is.
            int appWidgetId = intent.getIntExtra("appWidgetId", -1);
            updateForMove(context, appWidgetId, action, appWidgetManager);
        } else if (action.contains("ACTION_CELL")) {
            // Row, column and date come from the intents that the subclass's createCellIntent
            // builds; each defaults to -1 if absent.
            int rowDay = intent.getIntExtra("row", -1);
            int colDay = intent.getIntExtra("column", -1);
            int[] single = {intent.getIntExtra("appWidgetId", -1)};
            long time = intent.getLongExtra("date", -1);
            updateWidgets(context, rowDay, colDay, time, appWidgetManager, single);
        } else {
            // Covers the refresh button's broadcast, which carries a widget id, and any other
            // action; without an id every placed widget is redrawn.
            final int appWidgetIdToUpdate = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetIdToUpdate != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidgets(context, -1, -1, -1, appWidgetManager, new int[]{appWidgetIdToUpdate});
            } else {
                updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);
            }
        }
    }

    /**
     * Moves the saved start time for one widget by one page and commits it, so the later
     * buildRemoteViews and updateForMove reads see the new position. A null action returns early,
     * and an action matching none of the three branches saves nothing. Example: month view with a
     * saved time of Dec 15 and NEXT sets the day to 1 and the month to 13, which normalize rolls
     * to Jan 1 of the next year.
     */
    protected void updateStartTime(int appWidgetId, String action) {
        if (action == null) return;

        Time time = new Time(timeZone);
        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);

        if (startTime == -1) {
            time.setToNow();
        } else {
            time.set(startTime);
        }

        // The per-widget first-day setting wins; otherwise the global one is used, which defaults
        // to 1.
        String defaultStartDayKey = String.format("appwidget%d_start_day_of_week", appWidgetId);
        int firstDayOfWeek = prefs.getInt(defaultStartDayKey, -1);
        if (firstDayOfWeek == -1) {
            firstDayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);
        }
        // Start of the currently shown grid. Week modes step from this grid-aligned day rather
        // than from the raw saved time, so every page begins on the configured first day.
        long currentFirstDayOfWeek = getWeekStartMillis(TimeUtils.getStartMillis(time, timeZone), firstDayOfWeek, appWidgetId);

        // Read before the new start time is saved; for a stored type of 4 this depends on the
        // current saved time through needsSixthRow.
        boolean isMonthView = isMonthView(appWidgetId);

        if (action.equals("com.android.calendar.ACTION_MOVE_TO_NEXT")) {
            if (isMonthView) {
                time.monthDay = 1;
                time.month++;
            } else {
                time.set(currentFirstDayOfWeek);
                // Steps by the number of displayed weeks. Example: a two-week view (getViewType 2)
                // moves 14 days forward.
                time.monthDay += (7 * getViewType(appWidgetId));
            }
            // Rolls overflowing fields into range, for example monthDay 35 into the following
            // month.
            time.normalize(true);
            startTime = TimeUtils.getStartMillis(time, timeZone);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong(Integer.toString(appWidgetId) + ".startTime", startTime);
            // commit() writes synchronously before returning.
            prefsEditor.commit();
        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_PREV")) {
            if (isMonthView) {
                time.monthDay = 1;
                time.month--;
            } else {
                time.set(currentFirstDayOfWeek);
                time.monthDay -= (7 * getViewType(appWidgetId));
            }
            time.normalize(true);
            startTime = TimeUtils.getStartMillis(time, timeZone);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putLong(Integer.toString(appWidgetId) + ".startTime", startTime);
            prefsEditor.commit();
        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_TODAY")) {
            time.setToNow();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Storing -1 makes every reader fall back to setToNow, so the widget follows the
            // current date until the next prev or next move.
            prefsEditor.putLong(Integer.toString(appWidgetId) + ".startTime", -1);
            prefsEditor.commit();
        }
    }

    /**
     * Returns the subclass's RemoteViews layout for this widget; it must contain every view id
     * referenced below.
     */
    protected abstract RemoteViews createViews(int appWidgetId);

    /**
     * Builds the header and click wiring for one widget, using the saved start time or now. The
     * month view title formats a single instant as month and year; other views use the week range
     * from formatTitle. The stringBuilder and formatter parameters are passed on only to
     * formatTitle.
     */
    public RemoteViews buildRemoteViews(Context context, int appWidgetId, StringBuilder stringBuilder, Formatter formatter) {
        RemoteViews views = createViews(appWidgetId);

        Time time = new Time(timeZone);
        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);

        if (startTime == -1) {
            time.setToNow();
        } else {
            time.set(startTime);
        }

        long millis = time.toMillis(true);

        views.setViewVisibility(R.id.prev, View.VISIBLE);
        views.setViewVisibility(R.id.next, View.VISIBLE);

        boolean isMonthView = isMonthView(appWidgetId);

        String dateRange;
        if (isMonthView) {
            dateRange = WidgetUtils.formatDateRange(context, millis, millis, DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_RELATIVE);
        } else {
            dateRange = formatTitle(time, stringBuilder, formatter, appWidgetId);
        }

        views.setTextViewText(R.id.title, dateRange);

        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from outside an activity
        // context, as happens when the click comes from a widget. CLEAR_TASK restarts the app's
        // task.
        final Intent launchIntent = createLaunchIntent();
        launchIntent.putExtra("launchedFromWidget", true);
        launchIntent.putExtra("appWidgetId", appWidgetId);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the widget id as the request code keeps each widget's launch PendingIntent
        // separate, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent,
                VersionUtils.requiresImmutablePendingIntent() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        String defaultUseDoubleLineKey = String.format("appwidget%d_use_double_line_header", appWidgetId);
        boolean useDoubleLineHeader = prefs.getBoolean(defaultUseDoubleLineKey, false);
        int titleId = R.id.title;
        // In double-line mode the title opens the app. Otherwise the title opens the calendar at
        // the shown time, and separate settings and today buttons are wired and made visible
        // below.
        if (useDoubleLineHeader) {
            views.setOnClickPendingIntent(titleId, launchPendingIntent);
        } else {
            views.setOnClickPendingIntent(titleId, createTimeIntent(context, appWidgetId, millis));
            views.setOnClickPendingIntent(R.id.setting, launchPendingIntent);
            views.setOnClickPendingIntent(R.id.today, createBroadcastIntent(context, "com.android.calendar.ACTION_MOVE_TO_TODAY", appWidgetId));

        }
        views.setOnClickPendingIntent(R.id.prev, createBroadcastIntent(context, "com.android.calendar.ACTION_MOVE_TO_PREV", appWidgetId));
        views.setOnClickPendingIntent(R.id.next, createBroadcastIntent(context, "com.android.calendar.ACTION_MOVE_TO_NEXT", appWidgetId));
        // This action contains neither move nor cell markers, so dispatchAction takes its fallback
        // branch and redraws only this widget through its id extra.
        views.setOnClickPendingIntent(R.id.refresh, createBroadcastIntent(context, "com.example.calendarplus.widgets.APPWIDGET_UPDATE", appWidgetId));

        if (!useDoubleLineHeader) {
            views.setViewVisibility(R.id.today, View.VISIBLE);
            views.setViewVisibility(R.id.setting, View.VISIBLE);
        }

        // Cell handlers are wired last, after all header buttons.
        setCellIntents(context, views, appWidgetId);

        return views;
    }

    /**
     * Row count used when a widget has no stored type; unlike stored types, it is returned by
     * getViewType without adding one.
     */
    protected abstract int getDefaultViewType();

    protected abstract ComponentName getComponentName(Context context);

    /**
     * Width of the whole display in pixels, not the measured size of the widget.
     */
    protected int getWidgetWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Last displayed second of the grid. Example: for 5 rows the end is start + 35 days - 1 s,
     * which is 23:59:59 on the 35th cell's day for a midnight start.
     */
    protected long getEndMillis(long startMillis, int appWidgetId) {
        return startMillis + (7 * getViewType(appWidgetId)) * DateUtils.DAY_IN_MILLIS - 1000;
    }

    protected abstract Intent createTemplateIntent(Context context, int appWidgetId);

    protected PendingIntent createTimeIntent(Context context, int appWidgetId, long millis) {
        Intent launchIntent = new Intent(Intent.ACTION_VIEW);
        launchIntent.setData(Uri.parse("content://com.android.calendar/time/" + millis));
        return PendingIntent.getActivity(context, appWidgetId, launchIntent, VersionUtils.requiresImmutablePendingIntent() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected abstract Intent createMonthIntent(Context context, int appWidgetId);

    /**
     * Builds the event data passed to the renderer from the clicked time; plain refreshes pass -1.
     * Duration defaults to 60 and the UTC flag defaults to false when the widget has no setting.
     */
    protected EventInfo createEventInfo(long millis, int appWidgetId) {
        EventInfo event = new EventInfo();

        String defaultDurationKey = String.format("appwidget%d_event_duration", appWidgetId);
        int duration = prefs.getInt(defaultDurationKey, 60);

        String defaultPassTimeWithUtcKey = String.format("appwidget%d_pass_time_with_utc", appWidgetId);
        event.passTimeWithUtc = prefs.getBoolean(defaultPassTimeWithUtcKey, false);

        event.initialize(appContext, millis, duration, -1, timeZone);
        return event;
    }

    /**
     * Explicit broadcast back to this provider carrying the widget id. Prev, next, today and
     * refresh share the same request code but differ in action, and intent matching compares
     * actions, so they do not overwrite each other.
     */
    protected PendingIntent createBroadcastIntent(Context context, final String action, int appWidgetId) {
        final Intent intent = createWidgetIntent();
        intent.setAction(action);
        intent.putExtra("appWidgetId", appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected abstract Intent createDetailIntent(Context context);

    protected abstract Intent createLaunchIntent();

    /**
     * A resize or option change redraws only the affected widget.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        updateWidget(context, -1, -1, -1, appWidgetManager, appWidgetId);
    }

    /**
     * Only delegates to the base class; nothing is removed from the preferences here.
     */
    @Override
    public void onDeleted(final Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed. AlarmManager cancels alarms whose PendingIntent
     * matches, so createUpdatePendingIntent must return an equivalent intent each time.
     */
    @Override
    public void onDisabled(final Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(createUpdatePendingIntent(context));
    }

    /**
     * Runs for the first placed instance and renders all current ids; it relies on the fields set
     * by the enclosing onReceive.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
        updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);
    }

    /**
     * Order matters here: the fields must be filled before the alarm, the hook, the dispatch and
     * super.onReceive use them. Null inputs skip all of that and go straight to the base class.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetManager == null) return;

        WidgetUtils.readBoolean(context, R.bool.tablet_config);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getComponentName(context));
        // With no placed widgets, returns before any field is set, the alarm is rescheduled, or
        // super.onReceive is called.
        if (appWidgetIds.length == 0) return;

        this.appContext = context;

        // Needs appContext, which is assigned on the line above.
        scheduleNextUpdate();

        this.timeZone = WidgetUtils.getTimeZone(appContext);
        this.prefs = WidgetUtils.getSharedPreferences(appContext);
        this.intent = intent;
        this.action = intent.getAction();

        // Created lazily and kept across broadcasts, so the default locale is captured once per
        // provider instance.
        if (stringBuilder == null)
            stringBuilder = new StringBuilder(50);
        if (formatter == null)
            formatter = new Formatter(stringBuilder, Locale.getDefault());

        if (VersionUtils.isNewerPlatform()) {
            onWidgetReady(context);
        }

        if (action != null) {
            dispatchAction(context);
        }

        // Called last, so the framework's onUpdate, onEnabled, onDisabled and options callbacks
        // run with prefs, timeZone and appContext already set.
        super.onReceive(context, intent);
    }

    /**
     * Empty or null id arrays are skipped.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Every received broadcast moves this one-shot alarm a minute ahead; setting an alarm with an
     * equal PendingIntent replaces the earlier one. RTC does not wake the device, so the alarm is
     * delivered once the device is awake.
     */
    private void scheduleNextUpdate() {
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent = createUpdatePendingIntent(appContext);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 60000L, pendingIntent);
        }
    }

    /**
     * Reads the raw stored type rather than getViewType. An unset type (-1) or the month type (4)
     * gets the month grid start, and any other stored type gets a week start. Because it does not
     * call getViewType, needsSixthRow can call it without recursion.
     */
    protected long getWeekStartMillis(long millis, int firstDayOfWeek, int appWidgetId) {
        long startMillis;

        String defaultViewTypeKey = String.format("appwidget%d_type", appWidgetId);
        int viewType = prefs.getInt(defaultViewTypeKey, -1);
        if (viewType == -1 || viewType == 4) {
            startMillis = TimeUtils.getMonthViewStartMillis(millis, firstDayOfWeek, timeZone);
        } else {
            startMillis = TimeUtils.getWeekViewStartMillis(millis, firstDayOfWeek, timeZone);
        }

        return startMillis;
    }

    /**
     * Explicit intent addressed to the runtime subclass, so broadcasts built from it return to the
     * concrete provider.
     */
    protected Intent createWidgetIntent() {
        return new Intent(appContext, getClass());
    }

    protected abstract PendingIntent createUpdatePendingIntent(Context context);

    /**
     * Formats the week-view title as the range from the grid start to getEndMillis. tempStart is
     * used only to compare its month and year with the end: same month gives full month names,
     * different months give abbreviated months, and different years abbreviate everything. Years
     * are never shown.
     */
    private String formatTitle(Time time, StringBuilder stringBuilder, Formatter formatter, int appWidgetId) {
        long start;

        String defaultStartDayKey = String.format("appwidget%d_start_day_of_week", appWidgetId);
        int firstDayOfWeek = prefs.getInt(defaultStartDayKey, -1);

        if (firstDayOfWeek == -1) {
            firstDayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);
        }

        long inputMillis = time.toMillis(true);
        start = getWeekStartMillis(inputMillis, firstDayOfWeek, appWidgetId);

        // Changes the 1-based setting to Time.weekDay numbering, where 0 is Sunday; the default 1
        // becomes 0.
        firstDayOfWeek--; //android time stuff

        long end = getEndMillis(start, appWidgetId);

        final Time tempStart = new Time(timeZone);
        tempStart.set(start);
        tempStart.second = 0;
        tempStart.minute = 0;
        tempStart.hour = 0;

        // Steps back to the configured first weekday. Example: a Sunday start (weekDay 0) with
        // Monday first (1) gives diff -1, which becomes 6, so the date moves back six days to
        // Monday.
        int diff = tempStart.weekDay - firstDayOfWeek;
        if (diff != 0) {
            if (diff < 0)
                diff += 7;
            tempStart.monthDay -= diff;
            tempStart.normalize(true);
        }

        final Time tempEnd = new Time(timeZone);
        tempEnd.set(end);

        int flags = (tempStart.month != tempEnd.month) ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        flags = (tempStart.year != tempEnd.year) ? DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL : flags;

        // The Formatter appends to this buffer, so without clearing it the previous title text
        // would stay in front.
        stringBuilder.setLength(0);

        CharSequence sequence = DateUtils.formatDateRange(appContext, formatter,
                start, end, flags, timeZone);

        return sequence.toString();
    }

    /**
     * Runs at most once per widget, guarded by the migrated flag. Stored colors equal to -1 are
     * rewritten to Integer.MIN_VALUE, while missing keys read as MIN_VALUE and are left unwritten.
     */
    protected void migrateColorPrefs(int appWidgetId) {
        String defaultColorMigratedKey = String.format("appwidget%d_color_migrated", appWidgetId);
        if (!prefs.getBoolean(defaultColorMigratedKey, false)) {
            SharedPreferences.Editor editor = prefs.edit();

            String defaultAllDayColorKey = String.format("appwidget%d_allday_event_color", appWidgetId);
            String defaultNonAllDayColorKey = String.format("appwidget%d_nonallday_event_color", appWidgetId);
            int allDayColor = prefs.getInt(defaultAllDayColorKey, Integer.MIN_VALUE);
            int nonAllDayColor = prefs.getInt(defaultNonAllDayColorKey, Integer.MIN_VALUE);

            if (allDayColor == -1)
                editor.putInt(defaultAllDayColorKey, Integer.MIN_VALUE);
            if (nonAllDayColor == -1)
                editor.putInt(defaultNonAllDayColorKey, Integer.MIN_VALUE);

            editor.putBoolean(defaultColorMigratedKey, true);
            editor.commit();
        }
    }

    /**
     * Applies a prev, next or today move and re-renders one widget. The start time is updated
     * first so the header and grid read the new position. Row and column are -1, and eventInfo and
     * clickedDate are not set.
     */
    protected void updateForMove(Context context, int appWidgetId, String action, AppWidgetManager appWidgetManager) {
        updateStartTime(appWidgetId, action);

        RemoteViews views = buildRemoteViews(context, appWidgetId, stringBuilder, formatter);

        // The theme defaults to 0 when the widget has no setting.
        String defaultThemeKey = String.format("appwidget%d_theme", appWidgetId);
        int theme = prefs.getInt(defaultThemeKey, 0);

        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);

        Time time = new Time(timeZone);
        if (startTime == -1) {
            time.setToNow();
        } else {
            time.set(startTime);
        }

        String defaultStartDayKey = String.format("appwidget%d_start_day_of_week", appWidgetId);
        int firstDayOfWeek = prefs.getInt(defaultStartDayKey, -1);
        if (firstDayOfWeek == -1) {
            firstDayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);
        }

        WidgetRenderParams params = new WidgetRenderParams();
        params.updatePendingIntent = createUpdatePendingIntent(appContext);
        params.detailIntent = createDetailIntent(appContext);
        params.monthIntent = createMonthIntent(appContext, appWidgetId);
        params.templateIntent = createTemplateIntent(appContext, appWidgetId);
        params.appWidgetId = appWidgetId;
        params.theme = theme;
        params.views = views;
        params.timeZone = timeZone;
        params.layoutOptions = WidgetPrefs.getLayoutOptions(context, prefs, appWidgetId);
        params.styleOptions = WidgetPrefs.getStyleOptions(context, prefs, appWidgetId);
        params.widgetWidth = getWidgetWidth();
        params.viewType = getViewType(appWidgetId);
        // The grid start is found from the saved time or now, and the display time keeps that
        // unaligned instant.
        params.startMillis = (getWeekStartMillis(time.toMillis(true), firstDayOfWeek, appWidgetId));
        params.endMillis = (getEndMillis(params.startMillis, appWidgetId));
        params.displayMillis = (time.toMillis(true));
        params.row = -1;
        params.column = -1;
        params.appWidgetManager = appWidgetManager;

        // Rendering and pushing views to the widget manager happen inside CalendarWidgetTask.
        new CalendarWidgetTask(context, params).execute("");
    }

    /**
     * A null id array is ignored; each id is rendered on its own through updateWidget.
     */
    protected void updateWidgets(Context context, int rowDay, int colDay, long clickDay, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, rowDay, colDay, clickDay, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Renders one widget, carrying an optional tapped cell (row, column, date) that is -1 for
     * plain refreshes. It runs the color migration, then gathers the same range and options as
     * updateForMove plus the event info and clicked date.
     */
    protected void updateWidget(Context context, int rowDay, int colDay, long clickDay, AppWidgetManager appWidgetManager, int appWidgetId) {
        Time time = new Time(timeZone);

        RemoteViews views = buildRemoteViews(context, appWidgetId, stringBuilder, formatter);

        // Called on each render, but does real work only on a widget's first render because of its
        // flag.
        migrateColorPrefs(appWidgetId);
        String defaultThemeKey = String.format("appwidget%d_theme", appWidgetId);
        int theme = prefs.getInt(defaultThemeKey, 0);
        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);

        if (startTime == -1) {
            time.setToNow();
        } else {
            time.set(startTime);
        }

        String defaultStartDayKey = String.format("appwidget%d_start_day_of_week", appWidgetId);
        int firstDayOfWeek = prefs.getInt(defaultStartDayKey, -1);

        if (firstDayOfWeek == -1) {
            firstDayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);
        }

        int viewType = getViewType(appWidgetId);
        WidgetRenderParams params = new WidgetRenderParams();
        params.updatePendingIntent = createUpdatePendingIntent(appContext);
        params.detailIntent = createDetailIntent(appContext);
        params.monthIntent = createMonthIntent(appContext, appWidgetId);
        params.templateIntent = createTemplateIntent(appContext, appWidgetId);
        params.eventInfo = createEventInfo(clickDay, appWidgetId);
        params.appWidgetId = appWidgetId;
        params.theme = theme;
        params.views = views;
        params.timeZone = timeZone;
        params.layoutOptions = WidgetPrefs.getLayoutOptions(appContext, prefs, appWidgetId);
        params.styleOptions = WidgetPrefs.getStyleOptions(appContext, prefs, appWidgetId);
        params.widgetWidth = getWidgetWidth();
        params.viewType = viewType;
        // Unlike setCellIntents and needsSixthRow, this passes the raw time millis rather than
        // TimeUtils.getStartMillis.
        params.startMillis = (getWeekStartMillis(time.toMillis(true), firstDayOfWeek, appWidgetId));
        params.endMillis = (getEndMillis(params.startMillis, appWidgetId));
        params.displayMillis = (time.toMillis(true));
        params.row = rowDay;
        params.column = colDay;
        params.clickedDate = clickDay;
        params.appWidgetManager = appWidgetManager;

        new CalendarWidgetTask(context, params).execute("");
    }

    /**
     * The Time passed in is a single object that setCellIntents advances after each call, so
     * implementations must read it during the call and not keep the reference.
     */
    protected abstract PendingIntent createCellIntent(Context context, final String action, int row, int column, Time time, int resource, int appWidgetId);

    /**
     * Converts the stored type into a row count: a stored t gives t+1 weeks, for example 1 gives
     * 2. Type 4 is the month view, which gives 5 or 6 rows depending on needsSixthRow, and an
     * unset type uses getDefaultViewType.
     */
    protected int getViewType(int appWidgetId) {
        String defaultTypeKey = String.format("appwidget%d_type", appWidgetId);
        int type = prefs.getInt(defaultTypeKey, -1);

        if (type != -1) {
            if (type == 4) {
                if (needsSixthRow(appWidgetId))
                    return 6;
                return 5;
            }
            return type + 1;
        }

        return getDefaultViewType();
    }

    /**
     * Five or more rows count as month view, which covers both results of stored type 4.
     */
    protected boolean isMonthView(int appWidgetId) {
        int viewType = getViewType(appWidgetId);
        return (viewType >= 5);
    }

    /**
     * Decides whether the month of the saved time, or now, spills into a sixth grid row. It adds
     * 35 days to the grid start to reach the first cell of row six and checks whether that cell
     * still falls in the same month. Example: a 31-day month that starts on Saturday with Sunday
     * as first day has its grid start 6 days before the 1st, so cell 35 is the 30th, which is in
     * the same month, and six rows are needed.
     */
    protected boolean needsSixthRow(int appWidgetId) {
        Time time = new Time(timeZone);
        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);

        if (startTime == -1) {
            time.setToNow();
        } else {
            time.set(startTime);
        }

        String defaultStartDayKey = String.format("appwidget%d_start_day_of_week", appWidgetId);
        int firstDayOfWeek = prefs.getInt(defaultStartDayKey, -1);
        if (firstDayOfWeek == -1) {
            firstDayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);
        }

        long startMillis = getWeekStartMillis(TimeUtils.getStartMillis(time, timeZone), firstDayOfWeek, appWidgetId);

        Time tmpTime = new Time(timeZone);
        tmpTime.set(startMillis);
        tmpTime.monthDay += 35;

        // normalize(true) returns the resulting millis, which are re-read into a fresh Time to
        // obtain the normalized month.
        long sixthRow = tmpTime.normalize(true);

        Time sixthRowTime = new Time(timeZone);
        sixthRowTime.set(sixthRow);

        return sixthRowTime.month == time.month;
    }

    /**
     * Attaches a click handler to each displayed cell. Cell i sits at row i / 7 and column i % 7,
     * and its date starts at the grid start and advances one day per cell. The switch has cases
     * only for indices 0 to 41, which is six rows of seven.
     */
    private void setCellIntents(Context context, RemoteViews views, int appWidgetId) {
        Time time = new Time(timeZone);
        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);

        if (startTime == -1) {
            time.setToNow();
        } else {
            time.set(startTime);
        }

        long startMillis = TimeUtils.getStartMillis(time, timeZone);
        String defaultStartDayKey = String.format("appwidget%d_start_day_of_week", appWidgetId);
        int firstDayOfWeek = prefs.getInt(defaultStartDayKey, -1);
        if (firstDayOfWeek == -1) {
            firstDayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);
        }
        long currentFirstDayOfWeek = getWeekStartMillis(startMillis, firstDayOfWeek, appWidgetId);

        Time currenCellTime = new Time(timeZone);
        currenCellTime.set(currentFirstDayOfWeek);

        PendingIntent pendingIntent;

        // Example: 5 rows give 35 cells, so the view ids from zero to thirtyfour get handlers.
        int days = 7 * getViewType(appWidgetId);

        for (int i = 0; i < days; i++) {
            switch (i) {
                case 0:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_ZERO_REFRESH", 0, 0, currenCellTime, R.id.zero, appWidgetId);
                    views.setOnClickPendingIntent(R.id.zero, pendingIntent);
                    break;
                case 1:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_ONE_REFRESH", 0, 1, currenCellTime, R.id.one, appWidgetId);
                    views.setOnClickPendingIntent(R.id.one, pendingIntent);
                    break;
                case 2:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWO_REFRESH", 0, 2, currenCellTime, R.id.two, appWidgetId);
                    views.setOnClickPendingIntent(R.id.two, pendingIntent);
                    break;
                case 3:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THREE_REFRESH", 0, 3, currenCellTime, R.id.three, appWidgetId);
                    views.setOnClickPendingIntent(R.id.three, pendingIntent);
                    break;
                case 4:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOUR_REFRESH", 0, 4, currenCellTime, R.id.four, appWidgetId);
                    views.setOnClickPendingIntent(R.id.four, pendingIntent);
                    break;
                case 5:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FIVE_REFRESH", 0, 5, currenCellTime, R.id.five, appWidgetId);
                    views.setOnClickPendingIntent(R.id.five, pendingIntent);
                    break;
                case 6:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SIX_REFRESH", 0, 6, currenCellTime, R.id.six, appWidgetId);
                    views.setOnClickPendingIntent(R.id.six, pendingIntent);
                    break;
                case 7:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SEVEN_REFRESH", 1, 0, currenCellTime, R.id.seven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.seven, pendingIntent);
                    break;
                case 8:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_EIGHT_REFRESH", 1, 1, currenCellTime, R.id.eight, appWidgetId);
                    views.setOnClickPendingIntent(R.id.eight, pendingIntent);
                    break;
                case 9:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_NINE_REFRESH", 1, 2, currenCellTime, R.id.nine, appWidgetId);
                    views.setOnClickPendingIntent(R.id.nine, pendingIntent);
                    break;
                case 10:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TEN_REFRESH", 1, 3, currenCellTime, R.id.ten, appWidgetId);
                    views.setOnClickPendingIntent(R.id.ten, pendingIntent);
                    break;
                case 11:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_ELEVEN_REFRESH", 1, 4, currenCellTime, R.id.eleven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.eleven, pendingIntent);
                    break;
                case 12:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWELVE_REFRESH", 1, 5, currenCellTime, R.id.twelve, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twelve, pendingIntent);
                    break;
                case 13:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTEEN_REFRESH", 1, 6, currenCellTime, R.id.thirteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirteen, pendingIntent);
                    break;
                case 14:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTEEN_REFRESH", 2, 0, currenCellTime, R.id.fourteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fourteen, pendingIntent);
                    break;
                case 15:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FIFTEEN_REFRESH", 2, 1, currenCellTime, R.id.fifteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fifteen, pendingIntent);
                    break;
                case 16:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SIXTEEN_REFRESH", 2, 2, currenCellTime, R.id.sixteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.sixteen, pendingIntent);
                    break;
                case 17:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SEVENTEEN_REFRESH", 2, 3, currenCellTime, R.id.seventeen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.seventeen, pendingIntent);
                    break;
                case 18:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_EIGHTEEN_REFRESH", 2, 4, currenCellTime, R.id.eighteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.eighteen, pendingIntent);
                    break;
                case 19:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_NINETEEN_REFRESH", 2, 5, currenCellTime, R.id.nineteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.nineteen, pendingIntent);
                    break;
                case 20:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_REFRESH", 2, 6, currenCellTime, R.id.twenty, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twenty, pendingIntent);
                    break;
                case 21:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_ONE_REFRESH", 3, 0, currenCellTime, R.id.twentyone, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyone, pendingIntent);
                    break;
                case 22:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_TWO_REFRESH", 3, 1, currenCellTime, R.id.twentytwo, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentytwo, pendingIntent);
                    break;
                case 23:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_THREE_REFRESH", 3, 2, currenCellTime, R.id.twentythree, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentythree, pendingIntent);
                    break;
                case 24:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_FOUR_REFRESH", 3, 3, currenCellTime, R.id.twentyfour, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyfour, pendingIntent);
                    break;
                case 25:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_FIVE_REFRESH", 3, 4, currenCellTime, R.id.twentyfive, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyfive, pendingIntent);
                    break;
                case 26:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_SIX_REFRESH", 3, 5, currenCellTime, R.id.twentysix, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentysix, pendingIntent);
                    break;
                case 27:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_SEVEN_REFRESH", 3, 6, currenCellTime, R.id.twentyseven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyseven, pendingIntent);
                    break;
                case 28:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_EIGHT_REFRESH", 4, 0, currenCellTime, R.id.twentyeight, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyeight, pendingIntent);
                    break;
                case 29:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_NINE_REFRESH", 4, 1, currenCellTime, R.id.twentynine, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentynine, pendingIntent);
                    break;
                case 30:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_REFRESH", 4, 2, currenCellTime, R.id.thirty, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirty, pendingIntent);
                    break;
                case 31:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_ONE_REFRESH", 4, 3, currenCellTime, R.id.thirtyone, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyone, pendingIntent);
                    break;
                case 32:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_TWO_REFRESH", 4, 4, currenCellTime, R.id.thirtytwo, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtytwo, pendingIntent);
                    break;
                case 33:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_THREE_REFRESH", 4, 5, currenCellTime, R.id.thirtythree, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtythree, pendingIntent);
                    break;
                case 34:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_FOUR_REFRESH", 4, 6, currenCellTime, R.id.thirtyfour, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyfour, pendingIntent);
                    break;
                case 35:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_FIVE_REFRESH", 5, 0, currenCellTime, R.id.thirtyfive, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyfive, pendingIntent);
                    break;
                case 36:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_SIX_REFRESH", 5, 1, currenCellTime, R.id.thirtysix, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtysix, pendingIntent);
                    break;
                case 37:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_SEVEN_REFRESH", 5, 2, currenCellTime, R.id.thirtyseven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyseven, pendingIntent);
                    break;
                case 38:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_EIGHT_REFRESH", 5, 3, currenCellTime, R.id.thirtyeight, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyeight, pendingIntent);
                    break;
                case 39:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_NINE_REFRESH", 5, 4, currenCellTime, R.id.thirtynine, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtynine, pendingIntent);
                    break;
                case 40:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTY_REFRESH", 5, 5, currenCellTime, R.id.fourty, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fourty, pendingIntent);
                    break;
                case 41:
                    pendingIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTY_ONE_REFRESH", 5, 6, currenCellTime, R.id.fourtyone, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fourtyone, pendingIntent);
                    break;
            }

            // Moves to the next day whether or not a case matched; normalize rolls month ends, for
            // example Jan 31 to Feb 1.
            currenCellTime.monthDay++;
            currenCellTime.normalize(true);
        }
    }
}
