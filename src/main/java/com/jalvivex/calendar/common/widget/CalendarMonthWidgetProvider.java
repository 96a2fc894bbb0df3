/*
 * Drives an Android home-screen calendar grid widget that shows a number of weeks. It reacts to
 * system broadcasts and to broadcasts it sends itself, keeps each widget's shown period in
 * SharedPreferences, and hands a filled WidgetRenderRequest to WidgetUpdateTask for drawing.
 * onReceive runs first on each broadcast: it stores the context, time zone, preferences, intent
 * and action in fields and re-arms a one-minute alarm. It then routes through handleIntent either
 * to paging (updateStartTime, then handleMoveTo) or to updateWidget, before the framework's own
 * dispatch in super.onReceive. Both render paths call buildViews, which sets the title and wires
 * the header buttons and the per-day cells back to this provider as broadcasts.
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
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.RemoteViews;

import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.WidgetUpdateTask;
import com.jalvivex.calendar.common.data.EventTime;
import com.jalvivex.calendar.common.debug.DebugLog;
import com.jalvivex.calendar.common.model.WidgetRenderRequest;
import com.jalvivex.calendar.common.util.CommonUtils;
import com.jalvivex.calendar.common.util.DisplayUtils;
import com.jalvivex.calendar.common.util.TimeUtils;
import com.jalvivex.calendar.common.util.VersionUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * Per-broadcast state lives in fields rather than being passed along. prefs, timeZone and context
 * are only set in onReceive, so every method reading them must run after it, as the framework
 * callbacks do when super.onReceive dispatches them.
 */
@SuppressLint("WrongCall")
public abstract class CalendarMonthWidgetProvider extends AppWidgetProvider {
    /**
     * Time zone id from CommonUtils, refreshed on every broadcast and passed to each Time and
     * TimeUtils call, so grid dates and titles use the same zone.
     */
    protected String timeZone;
    /**
     * Per-widget settings store; options use "appwidget<id>_..." keys, and the shown date uses
     * "<id>.startTime".
     */
    protected SharedPreferences prefs;
    /**
     * The broadcast being handled; handleIntent reads its row, column, date and widget id extras.
     */
    protected Intent intent = null;
    /**
     * Action of the current broadcast; handleIntent only runs when it is non-null and matches on
     * it by substring.
     */
    protected String action = null;
    /**
     * Reused output buffer for formatter; created once and cleared in formatDateRange before each
     * use, since Formatter appends.
     */
    protected StringBuilder stringBuilder;
    /**
     * Bound to stringBuilder with the default locale at creation; a later locale change does not
     * reach an existing instance.
     */
    protected Formatter formatter;
    /**
     * Read from R.bool.tablet_config on each broadcast; it shrinks the cell and default heights.
     */
    protected boolean isTablet;

    /**
     * Set on each broadcast that finds placed widgets; helpers that take no Context parameter use
     * it, such as createEventInfo, createIntent and the size methods.
     */
    protected Context context;

    /**
     * -1 means not yet computed; getCellHeight fills it once per instance from the screen width
     * and keeps it afterwards.
     */
    protected int cellWidth = -1;
    /**
     * Scratch result of getCellHeight, overwritten on every call.
     */
    protected int baseHeight;

    /**
     * Resizing changes the reported min and max sizes. Re-rendering with row, column and date of
     * -1 lets getWidgetWidth and getWidgetHeight pick up the new bounds without selecting a cell.
     */
    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // force widget update
        updateWidget(context, -1, -1, -1, appWidgetManager, appWidgetId);
    }

    /**
     * Called from onReceive only when VersionUtils.needsPreUpdate() is true, after the fields are
     * set and before the intent is routed.
     */
    protected abstract void onPreUpdate(Context context);

    /**
     * Supplies the edit intent placed in every render request built by handleMoveTo and
     * updateWidget.
     */
    protected abstract Intent getEditIntent(Context context, int appWidgetId);

    /**
     * Builds the EventTime for a render request from the given millis. The duration is read per
     * widget, falling back to 60 when unset, along with a per-widget UTC flag. The -1 millis
     * passed on refresh paths arrives here unchanged.
     */
    protected EventTime createEventInfo(long millis, int appWidgetId) {
        EventTime eventInfo = new EventTime();

        // default value is 60 mins.
        int eventDuration = prefs.getInt(String
                .format("appwidget%d_event_duration",
                        appWidgetId), 60);
        eventInfo.passTimeWithUtc = prefs.getBoolean(String.format("appwidget%d_pass_time_with_utc", appWidgetId),
                false);

        // Uses the context field, not a parameter, so onReceive must already have stored it; the
        // -1 argument is passed as is.
        eventInfo.init(context, millis, eventDuration, -1, timeZone);
        DebugLog.log("???","begin=" + millis);
        DebugLog.log("???","start=" + eventInfo.getStartMillis());
        DebugLog.log("???","end=" + eventInfo.getEndMillis());
        // Debug output only; the last line is the event span in whole seconds.
        DebugLog.log("???","diff=" + ((eventInfo.getEndMillis() - eventInfo.getStartMillis()) / 1000L));

        return eventInfo;
    }

    /**
     * Broadcast back to this provider carrying an action and the widget id. The request code is
     * the widget id, and Intent equality includes the action, so each action of each widget gets
     * its own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one instead
     * of keeping old ones.
     */
    protected PendingIntent createBroadcast(Context context, String action, int appWidgetId) {
        Intent intent = createIntent();
        intent.setAction(action);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Component whose widget ids are looked up in onEnabled, onReceive and handleIntent; it must
     * name the concrete provider so those lookups find this provider's widgets.
     */
    protected abstract ComponentName getComponentName(Context context);

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Cancelling matches by PendingIntent equality, so this stops the minute refresh only
        // because both here and scheduleNextUpdate obtain it from getUpdatePendingIntent.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getUpdatePendingIntent(context);
        am.cancel(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // When the first widget is placed, renders every widget of this provider; -1 for row,
        // column and date means no cell selection.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = manager.getAppWidgetIds(getComponentName(context));
        updateWidgets(context, -1, -1, -1, manager, appWidgetIds);
    }

    /**
     * One-shot alarm one minute ahead, re-armed by every broadcast that passes the checks in
     * onReceive, so the chain lasts while widgets exist and broadcasts keep arriving. RTC, unlike
     * RTC_WAKEUP, does not wake a sleeping device; the alarm is delivered at the next wake.
     * Setting an alarm with an equal PendingIntent replaces the earlier one, so repeated
     * broadcasts do not stack alarms.
     */
    private void scheduleNextUpdate() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent = getUpdatePendingIntent(context);
            long currentTimeMillis = System.currentTimeMillis();
            // 1000 * 60 is one minute in milliseconds; for example, now = 1,000,000 gives
            // 1,060,000.
            long nextUpdateTimeMillis = currentTimeMillis + 1000 * 60;

            alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, pendingIntent);
        }
    }

    /**
     * Entry point for all broadcasts. The order matters: the fields must be set before
     * handleIntent runs, and before super.onReceive dispatches to onUpdate or
     * onAppWidgetOptionsChanged, which read prefs, timeZone and context.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing can be set up without a context or an intent; the framework's default handling
        // still runs.
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }

        // With no widget manager, returns without updating anything or re-arming the alarm.
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (gm == null) {
            return;
        }

        isTablet = CommonUtils.getBoolean(context, R.bool.tablet_config);

        // With no placed widgets, returns before scheduleNextUpdate, so the minute alarm is not
        // re-armed and the refresh chain ends.
        int[] appWidgetIds = gm.getAppWidgetIds(getComponentName(context));
        if (appWidgetIds.length == 0) {
            return;
        }

        // Must come before scheduleNextUpdate, which reads this.context rather than its argument.
        this.context = context;
        scheduleNextUpdate();

        timeZone = CommonUtils.getTimeZone(context);
        prefs = CommonUtils.getSharedPreferences(context);

        this.intent = intent;
        action = intent.getAction();

        // Created lazily and kept across broadcasts on this instance; formatter wraps this exact
        // builder, so the builder must exist first.
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(50);
        }
        if (formatter == null) {
            formatter = new Formatter(stringBuilder, Locale.getDefault());
        }

        if (VersionUtils.needsPreUpdate()) {
            onPreUpdate(context);
        }

        DebugLog.isEnabled();

        // Standard widget actions also land in handleIntent's fallback branch. super.onReceive
        // below then dispatches them to onUpdate, onEnabled, onDisabled or
        // onAppWidgetOptionsChanged, so a standard update broadcast can render widgets in both
        // places.
        if (action != null) {
            handleIntent(context);
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Null or empty id arrays are ignored; otherwise each id is rendered with no selected
        // cell.
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            return;
        }

        updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);

    }

    /**
     * getNumWeeks uses this as the week count itself when no type preference is set, not as a type
     * code.
     */
    protected abstract int getDefaultWidgetType();

    /**
     * Maps the stored widget type to a week count. Type 4 means a 6-week month grid, and any other
     * stored type t gives t + 1 weeks; for example, type 0 is one week and type 2 is three. An
     * unset type (-1) returns getDefaultWidgetType() unchanged.
     */
    protected int getNumWeeks(int appWidgetId) {
        int num_weeks = prefs.getInt(
                String.format("appwidget%d_type", appWidgetId), -1);

        if (num_weeks != -1) {
            if (num_weeks == 4) {
                num_weeks = 6;
            } else {
                num_weeks = num_weeks + 1;
            }
        } else {
            // using the default value
            num_weeks = getDefaultWidgetType();
        }

        return num_weeks;
    }

    /**
     * The cell width is the screen width divided by getColumnCount, and the base height is four
     * cell widths. That height is cut by 12.5% on API level 10 and below and by 25% on tablets.
     * Example: 1080 px at density 3 is 360 dp, giving 4 columns, a cell width of 270 and a phone
     * height of 1080.
     */
    protected int getCellHeight() {

        // get cell width
        if (cellWidth == -1) {
            // Computed only once, because -1 is only the initial value; a later rotation or screen
            // change does not refresh it.
            cellWidth = getScreenWidth() / getColumnCount();
        }

        baseHeight = 4 * cellWidth;

        int version = Build.VERSION.SDK_INT;
        if (version <= 10) {
            baseHeight = (int) (baseHeight * 0.875);
        }

        if (isTablet) {
            baseHeight = (int) (baseHeight * 0.75);
        }

        return baseHeight;
    }

    /**
     * The phone default is 1.23 cell heights and the tablet default 0.75. For example, a
     * getCellHeight() of 1080 gives 1328 on a phone (1328.4 truncated). On a tablet getCellHeight
     * has already applied 0.75, and this applies it again.
     */
    protected int getDefaultHeight() {
        int defaultHeight;
        if (isTablet) {
            defaultHeight = (int) (getCellHeight() * 0.75);
        } else {
            defaultHeight = (int) (getCellHeight() * 1.23);
        }
        return defaultHeight;
    }

    protected abstract Intent getLaunchIntent();

    protected abstract Intent getCalendarIntent(Context context);

    /**
     * Converts a dp size from the widget options to pixels. The pixel value is returned when the
     * integer division height / screen dimension is below 2, i.e. when the height is under twice
     * that dimension; otherwise the original dp value comes back. Example: 300 dp at density 3 is
     * 900 px, and 900 / 1920 is 0, so 900 is returned.
     */
    protected int adjustHeight(int height, boolean mIsLandscape) {
        int returnValue = height;

        // The parameter is reused for the pixel value, while returnValue keeps the dp input as the
        // fallback.
        height = DisplayUtils.dpToPx(context, height);

        if (mIsLandscape) {
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            if ((height / screenHeight) < 2) {
                returnValue = height;
            }
        } else {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            // In portrait the comparison uses the longer screen side.
            if (screenHeight > screenWidth) {
                screenWidth = screenHeight;
            }

            if ((height / screenWidth) < 2) {
                returnValue = height;
            }
        }

        return returnValue;
    }

    /**
     * Width counterpart of adjustHeight: landscape compares with the screen width and portrait
     * with the shorter side. The same dp fallback applies when the pixel width reaches twice that
     * side.
     */
    protected int adjustWidth(int width, boolean mIsLandscape) {
        int value = width;

        width = DisplayUtils.dpToPx(context, width);

        if (mIsLandscape) {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            if ((width / screenWidth) < 2) {
                value = width;
            }
        } else {
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            // Takes the shorter side; when the sides are equal, taking the height gives the same
            // value.
            if (screenWidth >= screenHeight) {
                screenWidth = screenHeight;
            }

            if ((width / screenWidth) < 2) {
                value = width;
            }
        }

        return value;
    }

    /**
     * A positive explicit per-widget height preference wins and is returned as stored. Otherwise,
     * on versions with widget options, a landscape widget uses its reported min height and a
     * portrait one its max height, both through adjustHeight. When either bound is 0 or options
     * are unsupported, getDefaultHeight is used.
     */
    public int getWidgetHeight(int appWidgetId) {

        int height = prefs.getInt(String
                .format("appwidget%d_explicit_height",
                        appWidgetId), -1);

        // use user specific height
        if (height > 0) {

            return height;

        } else {

            // Landscape here means a landscape configuration with auto-rotate on; see isLandscape.
            boolean isLandscape = isLandscape(context);

            boolean supportsOptions = VersionUtils.supportsWidgetOptions();
            if (supportsOptions) {
                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);

                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

                // Both bounds must be reported; a 0 in either one falls back to the default.
                if (minHeight != 0 && maxHeight != 0) {

                    if (isLandscape) {
                        return adjustHeight(minHeight, isLandscape);
                    } else {
                        return adjustHeight(maxHeight, isLandscape);
                    }
                } else {
                    // sizes not reported, use default
                    return getDefaultHeight();
                }
            } else {
                // use default cell count
                return getDefaultHeight();
            }
        }
    }

    /**
     * Number of 80 dp columns across the screen. Pixel width over density gives dp, which is
     * truncated and then integer-divided by 80; for example, 1080 px at density 2.625 is 411 dp,
     * giving 5 columns.
     */
    public int getColumnCount() {
        return (int) (getScreenWidth() / this.context.getResources().getDisplayMetrics().density) / 80;
    }

    protected int getScreenWidth() {
        return this.context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Mirrors getWidgetHeight with the bounds swapped: landscape uses the max width and portrait
     * the min width. Without reported sizes or option support it returns getCellHeight().
     */
    public int getWidgetWidth(int appWidgetId) {

        int width = prefs.getInt(String
                .format("appwidget%d_explicit_width",
                        appWidgetId), -1);

        // use user specific width
        if (width > 0) {

            return width;

        } else {

            boolean isLandscape = isLandscape(context);

            boolean supportsOptions = VersionUtils.supportsWidgetOptions();
            if (supportsOptions) {

                AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);

                Bundle options = widgetManager.getAppWidgetOptions(appWidgetId);

                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

                // Both bounds must be non-zero before the reported size is used.
                if (minWidth != 0 && maxWidth != 0) {

                    if (isLandscape) {
                        return adjustWidth(maxWidth, isLandscape);
                    } else {
                        return adjustWidth(minWidth, isLandscape);
                    }

                } else {
                    // sizes not reported, use default cell count
                    return getCellHeight();
                }
            } else {

                // use default cell count
                return getCellHeight();
            }
        }
    }

    /**
     * Counts as landscape only when the configuration is landscape and auto-rotate is on; a
     * landscape configuration with rotation locked returns false.
     */
    protected boolean isLandscape(Context context) {
        boolean value = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (value) {
            return !isAutoRotateDisabled(context);
        }

        return value;
    }

    /**
     * An ACCELEROMETER_ROTATION value of 1 means on; any other value, including the default 0 when
     * the setting is absent, counts as disabled.
     */
    protected boolean isAutoRotateDisabled(Context context) {
        int isAutoRotateOn = Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);

        if (isAutoRotateOn == 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Per-widget flag, false when unset.
     */
    protected boolean useLeftToRight(int appWidgetId) {
        return prefs.getBoolean(String.format("appwidget%d_use_ltr", appWidgetId), false);
    }

    /**
     * True only for a 6-week grid, which is type 4 or a default week count of 6.
     */
    protected boolean isMonthMode(int appWidgetId) {
        return (getNumWeeks(appWidgetId) == 6);
    }

    /**
     * Start plus numWeeks * 7 days, minus one second; for example, 6 weeks gives start +
     * 3,628,799,000 ms. The 1000L factors keep the product in long arithmetic. Days are a fixed 24
     * hours, so across a DST change the end moves by the hour difference.
     */
    protected long getPeriodEnd(long startTime, int appWidgetId) {
        return startTime + (getNumWeeks(appWidgetId) * 7 * 1000L * 60L * 60L * 24L)
                - 1000L;
    }

    /**
     * Builds the click intent for one grid cell. It receives the cell's row, column and view id,
     * and a Time set to that cell's date, which setupCellClicks advances after the call.
     */
    protected abstract PendingIntent getCellPendingIntent(Context context, String action, int row,
                                                          int column, Time time, int viewId, int appWidgetId);

    /**
     * Explicit intent targeting the concrete subclass, so broadcasts made by createBroadcast come
     * back to this same provider.
     */
    protected Intent createIntent() {
        return new Intent(context, this.getClass());
    }

    /**
     * The same PendingIntent arms, cancels and is passed on as the minute refresh.
     */
    protected abstract PendingIntent getUpdatePendingIntent(Context context);

    protected void updateWidgets(Context context, int row, int column, long date,
                              AppWidgetManager gm, int[] appWidgetIds) {
        // A null array is ignored; each id gets its own updateWidget call with the same row,
        // column and date.
        if (appWidgetIds != null) {
            for (int i = 0; i < appWidgetIds.length; i++) {
                updateWidget(context, row, column, date, gm, appWidgetIds[i]);
            }
        }
    }

    /**
     * Paging path. updateStartTime writes the new "<id>.startTime" first, because buildViews and
     * the date read below load it back from preferences. The request carries no event time or
     * selected date, and row and column are -1.
     */
    protected void handleMoveTo(Context context, int appWidgetId, String action, AppWidgetManager gm) {
        updateStartTime(appWidgetId, action);

        RemoteViews updateViews = buildViews(context, appWidgetId, stringBuilder, formatter);

        // set up theme
        int theme = prefs.getInt(String.format("appwidget%d_theme",
                appWidgetId), 0);

        // set up date
        long time = prefs.getLong(
                Integer.toString(appWidgetId) + ".startTime",
                -1L);
        Time d = new Time(timeZone);
        // A stored -1 means follow today.
        if (time == -1) {
            d.setToNow();
        } else {
            d.set(time);
        }

        // set up day of week
        int startDay = prefs.getInt(String.format("appwidget%d_start_day_of_week",
                appWidgetId), -1);
        if (startDay == -1) {
            // set to default start day in calendar
            startDay = prefs
                    .getInt("preferences_first_day_of_week", 1);
        }

        WidgetRenderRequest request = new WidgetRenderRequest();

        request.updatePendingIntent = getUpdatePendingIntent(this.context);
        request.calendarIntent = getCalendarIntent(this.context);
        request.editIntent = getEditIntent(this.context, appWidgetId);
        request.appIntent = getAppIntent(this.context, appWidgetId);

        request.appWidgetId = appWidgetId;
        request.theme = theme;
        request.remoteViews = updateViews;
        request.timeZone = timeZone;
        request.width = getWidgetWidth(appWidgetId);
        request.height = getWidgetHeight(appWidgetId);
        request.screenWidth = getScreenWidth();
        request.numWeeks = getNumWeeks(appWidgetId);

        // Grid start for the shown date: the month or week start, as getStartTime decides.
        long firstDay = getStartTime(d.toMillis(true), startDay, appWidgetId);
        request.startMillis = firstDay;
        request.endMillis = getPeriodEnd(firstDay, appWidgetId);

        // toMillis(true) ignores the stored DST flag and works it out from the fields.
        request.visibleMillis = d.toMillis(true);
        request.row = -1;
        request.column = -1;
        request.appWidgetManager = gm;

        long startMillis = System.currentTimeMillis();

        // Rendering is handed to WidgetUpdateTask with the filled request.
        WidgetUpdateTask renderer = new WidgetUpdateTask(context, request);
        renderer.execute("");
    }

    /**
     * Render path for refreshes and cell taps. It repeats handleMoveTo's steps without changing
     * the stored date, and adds an EventTime built from firstVisibleDay, the tapped row and
     * column, and selectedDate. Refresh callers pass -1 for all three, which flows unchanged into
     * createEventInfo and selectedDate.
     */
    protected void updateWidget(Context context, int row, int column, long firstVisibleDay,
                                AppWidgetManager gm, int appWidgetId) {
        Time d = new Time(timeZone);

        RemoteViews updateViews = buildViews(context, appWidgetId, stringBuilder, formatter);

        // set up theme
        int theme = prefs.getInt(String.format("appwidget%d_theme",
                appWidgetId), 0);

        // set up date
        long time = prefs.getLong(
                Integer.toString(appWidgetId) + ".startTime",
                -1L);
        if (time == -1) {
            d.setToNow();
        } else {
            d.set(time);
        }

        // set up day of week
        int startDay = prefs.getInt(String.format("appwidget%d_start_day_of_week",
                appWidgetId), -1);
        if (startDay == -1) {
            // set to default start day in calendar
            startDay = prefs
                    .getInt("preferences_first_day_of_week", 1);
        }

        WidgetRenderRequest request = new WidgetRenderRequest();

        request.updatePendingIntent = getUpdatePendingIntent(this.context);

        request.calendarIntent = getCalendarIntent(this.context);
        request.editIntent = getEditIntent(this.context, appWidgetId);
        request.appIntent = getAppIntent(this.context, appWidgetId);
        // Debug-only log of the selected date in RFC 2445 form.
        if (DebugLog.isEnabled()) {
            Time selected = new Time(timeZone);
            selected.set(firstVisibleDay);
            DebugLog.log("???", selected.format2445());
        }

        request.eventTime = createEventInfo(firstVisibleDay, appWidgetId);

        request.appWidgetId = appWidgetId;

        request.theme = theme;

        request.remoteViews = updateViews;
        request.timeZone = timeZone;
        request.width = getWidgetWidth(appWidgetId);
        request.height = getWidgetHeight(appWidgetId);
        request.screenWidth = getScreenWidth();
        request.numWeeks = getNumWeeks(appWidgetId);

        // Same grid start and end as the paging path.
        long firstDay = getStartTime(d.toMillis(true), startDay, appWidgetId);
        request.startMillis = firstDay;
        request.endMillis = getPeriodEnd(firstDay, appWidgetId);

        request.visibleMillis = d.toMillis(true);
        request.row = row;
        request.column = column;
        // -1 when no cell was tapped.
        request.selectedDate = firstVisibleDay;
        request.appWidgetManager = gm;

        long startMillis = System.currentTimeMillis();

        WidgetUpdateTask renderer = new WidgetUpdateTask(context, request);
        renderer.execute("");
    }

    /**
     * Uses the raw type preference, not getNumWeeks. An unset type (-1) or type 4 snaps to the
     * month start through TimeUtils.getMonthStart, and any other type to the week start; both
     * honour firstDayOfWeek in timeZone. So an unset type always gets month alignment, whatever
     * getDefaultWidgetType returns.
     */
    protected long getStartTime(long firstVisibleDay, int firstDayOfWeek, int appWidgetId) {
        int widgetType = prefs.getInt(String.format("appwidget%d_type",
                appWidgetId), -1);

        long day = 0L;

        if (widgetType == -1 || widgetType == 4) {
            // month
            day = TimeUtils.getMonthStart(firstVisibleDay,
                    firstDayOfWeek, timeZone);
        } else {
            // week(s)
            day = TimeUtils.getWeekStart(firstVisibleDay,
                    firstDayOfWeek, timeZone);
        }

        return day;
    }

    /**
     * Routes by action substring, checked in order. Actions containing
     * "com.android.calendar.ACTION_MOVE_TO" (next, prev, today) page the grid. Those containing
     * "ACTION_CELL" re-render one widget with a selected cell, and everything else is a refresh.
     */
    protected void handleIntent(Context context) {

        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        if (gm == null) {
            return;
        }

        ComponentName componentName = getComponentName(context);
        int[] gadgetIds = gm.getAppWidgetIds(componentName);

        // No widgets placed, so there is nothing to update.
        if (gadgetIds.length == 0) {
            return;
        }

        if (action.contains("com.android.calendar.ACTION_MOVE_TO")) {
            // A missing id gives -1, which then flows into preference keys such as "-1.startTime".
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            handleMoveTo(context, appWidgetId, action, gm);

        } else if (action.contains("ACTION_CELL")) {
            // Row, column and date default to -1 when the extras are absent.
            int row = intent.getIntExtra("row", -1);
            int column = intent.getIntExtra("column", -1);
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

            long firstVisibleDay = intent.getLongExtra("date", -1L);
            int[] appWidgetIds = new int[]{appWidgetId};
            updateWidgets(context, row, column, firstVisibleDay, gm, appWidgetIds);

        } else {
            // if widget id is passed, just update this widget
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // The default 0 equals AppWidgetManager.INVALID_APPWIDGET_ID. A broadcast without a
            // single widget id, such as the standard update that carries an id array, therefore
            // refreshes every placed widget.
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateWidgets(context, -1, -1, -1, gm, new int[]{appWidgetId});
            } else {
                updateWidgets(context, -1, -1, -1, gm, gadgetIds);
            }
        }
    }

    /**
     * Returns a fresh RemoteViews for this widget's layout; buildViews calls it once per render.
     */
    protected abstract RemoteViews createRemoteViews(int appWidgetId);

    // 달력의 next 와 prev 클릭시 백그라운드에서 shared preference에 갱신
    protected void updateStartTime(int appWidgetId, String action) {
        // For next or prev, moves the stored start date by one page; for today, clears it. Other
        // actions leave preferences untouched, and the base date is the saved start or now.
        if (action == null) {
            return;
        }

        Time d = new Time(timeZone);

        // set up date
        long time = prefs.getLong(
                Integer.toString(appWidgetId) + ".startTime",
                -1L);
        if (time == -1) {
            d.setToNow();
        } else {

            d.set(time);
        }

        // set up day of week
        int startDay = prefs.getInt(String.format("appwidget%d_start_day_of_week",
                appWidgetId), -1);
        if (startDay == -1) {
            // set to default start day in calendar
            startDay = prefs
                    .getInt("preferences_first_day_of_week", 1);
        }

        // First day of the current grid, taken from the day start of the base date; week mode
        // pages from it.
        long firstDay = getStartTime(TimeUtils.getDayStartMillis(d, timeZone), startDay, appWidgetId);

        SharedPreferences.Editor ed;

        if (action.equals("com.android.calendar.ACTION_MOVE_TO_NEXT")) {
            // Month mode jumps from the first of the current month. normalize then rolls month 12
            // into January of the next year, and month -1 into December of the previous one.
            if (isMonthMode(appWidgetId)) {
                d.monthDay = 1;
                d.month++;
            } else {
                d.set(firstDay);
                // Week mode moves the grid start by the grid's full length; for example, two weeks
                // adds 14 days.
                d.monthDay += (getNumWeeks(appWidgetId) * 7);
            }

            // Turns an out-of-range monthDay or month into a valid date; true ignores DST while
            // doing so.
            d.normalize(true);

            // The stored value is the start of that day, so later reads land on midnight.
            ed = prefs.edit();
            ed.putLong(Integer.toString(appWidgetId)
                    + ".startTime", TimeUtils.getDayStartMillis(d, timeZone));
        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_PREV")) {

            if (isMonthMode(appWidgetId)) {
                d.monthDay = 1;
                d.month--;
            } else {
                d.set(firstDay);
                d.monthDay -= (getNumWeeks(appWidgetId) * 7);
            }

            d.normalize(true);

            ed = prefs.edit();
            ed.putLong(Integer.toString(appWidgetId)
                    + ".startTime", TimeUtils.getDayStartMillis(d, timeZone));
        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_TODAY")) {
            // Storing -1 tells every reader to use the current time, so the grid keeps following
            // today across days instead of pinning one date.
            d.setToNow();

            ed = prefs.edit();
            ed.putLong(Integer.toString(appWidgetId)
                    + ".startTime", -1L);

        } else {
            // Unknown actions return before any write.
            return;
        }

        // commit writes synchronously, so the buildViews call that follows in handleMoveTo already
        // sees the new date.
        ed.commit();

    }

    /**
     * Builds the header and the click wiring for one widget. The title is the month and year in
     * month mode, otherwise a date range from formatDateRange. Title, settings, today, prev, next,
     * refresh and every day cell are then tied to PendingIntents.
     */
    public RemoteViews buildViews(Context context, int appWidgetId, StringBuilder stringBuilder,
                                  Formatter formatter) {
        RemoteViews updateViews = createRemoteViews(appWidgetId);

        Time d = new Time(timeZone);

        // set up date
        long time = prefs.getLong(
                Integer.toString(appWidgetId) + ".startTime",
                -1L);
        if (time == -1) {
            d.setToNow();
        } else {
            d.set(time);
        }

        // The shown date in milliseconds; it drives both the title and the calendar link.
        long visibleTime = d.toMillis(true);

        updateViews.setViewVisibility(R.id.prev, View.VISIBLE);
        updateViews.setViewVisibility(R.id.next, View.VISIBLE);

        String dateRange;
        if (isMonthMode(appWidgetId)) {
            // Start and end are the same instant, with the month day dropped and the year shown,
            // giving a single month-and-year title.
            dateRange = CommonUtils.formatDateRange(context, visibleTime, visibleTime,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NO_MONTH_DAY
                            | DateUtils.FORMAT_SHOW_YEAR);
        } else {
            dateRange = formatDateRange(d, stringBuilder, formatter, appWidgetId);
        }

        updateViews.setTextViewText(R.id.title, dateRange);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the calendar's time URI at the shown date.
        intent.setData(Uri.parse("content://com.android.calendar/time/" + visibleTime));
        // The request code is the widget id, and the URI differs per date, so each widget and date
        // gets its own PendingIntent.
        PendingIntent calendarIntent = PendingIntent.getActivity(context, appWidgetId, intent, 0);

        Intent settingIntent = getLaunchIntent();
        settingIntent.putExtra("launchedFromWidget", true);
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // NEW_TASK is required to start an activity from a broadcast context; the clear flags
        // start settings in a fresh task.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Same request code as calendarIntent but a different intent, so the two do not collide.
        PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, appWidgetId,
                settingIntent, 0);

        boolean useTwoLineTitle = prefs
                .getBoolean(String.format(
                        "appwidget%d_use_double_line_header",
                        appWidgetId), false);

        // With the two-line header, the title opens settings, and today and setting get no
        // handlers here.
        if (useTwoLineTitle) {
            // change the onclick listener to the whole title bar
            updateViews.setOnClickPendingIntent(R.id.title, settingsPendingIntent);
        } else {
            updateViews.setOnClickPendingIntent(R.id.title, calendarIntent);
            updateViews.setOnClickPendingIntent(R.id.setting, settingsPendingIntent);
            updateViews.setOnClickPendingIntent(R.id.today,
                    createBroadcast(context, "com.android.calendar.ACTION_MOVE_TO_TODAY",
                            appWidgetId));
        }

        // Prev, next and refresh are wired in both header modes.
        updateViews.setOnClickPendingIntent(R.id.prev,
                createBroadcast(context, "com.android.calendar.ACTION_MOVE_TO_PREV",
                        appWidgetId));

        updateViews.setOnClickPendingIntent(R.id.next,
                createBroadcast(context, "com.android.calendar.ACTION_MOVE_TO_NEXT",
                        appWidgetId));

        // This action contains neither MOVE_TO nor ACTION_CELL, so handleIntent treats it as a
        // refresh of this widget id.
        updateViews.setOnClickPendingIntent(R.id.refresh,
                createBroadcast(context, "com.jalvivex.vera.calendarplus.widgets.APPWIDGET_UPDATE",
                        appWidgetId));

        // Made visible only in the one-line header; otherwise their visibility stays as the layout
        // sets it.
        if (!useTwoLineTitle) {
            updateViews.setViewVisibility(R.id.today, View.VISIBLE);
            updateViews.setViewVisibility(R.id.setting, View.VISIBLE);
        }

        setupCellClicks(context, updateViews, appWidgetId);

        return updateViews;
    }

    /**
     * Wires each day cell to a broadcast. It recomputes the grid start the same way as the render
     * paths, then walks numWeeks * 7 cells while advancing one Time a day at a time. Cell i gets
     * row i / 7, column i % 7 and date start + i days; for example, i = 9 is row 1, column 2.
     */
    private void setupCellClicks(Context context, RemoteViews updateViews, int appWidgetId) {
        Time d = new Time(timeZone);
        long time = prefs.getLong(
                Integer.toString(appWidgetId) + ".startTime",
                -1L);
        if (time == -1) {
            d.setToNow();
        } else {
            d.set(time);
        }

        // Day start of the saved or current date, matching updateStartTime.
        long visibleDay = TimeUtils.getDayStartMillis(d, timeZone);

        String str_start_week = String.format("appwidget%d_start_day_of_week", appWidgetId);

        int startDay = prefs.getInt(str_start_week, -1);
        if (startDay == -1) {
            startDay = prefs.getInt("preferences_first_day_of_week", 1);
        }
        long firstDay = getStartTime(visibleDay, startDay, appWidgetId);
        Time firstDayTime = new Time(timeZone);
        // One Time is reused across all cells and mutated after each getCellPendingIntent call.
        firstDayTime.set(firstDay);

        String action = null;

        int row = 0;
        int column = 0;
        int rid;

        // For example, 42 cells for a 6-week month; the switch has views only for indices 0 to 41.
        int length = getNumWeeks(appWidgetId) * 7;

        for (int i = 0; i < length; i++) {
            rid = 0;

            switch (i) {
                case 0:
                    row = 0;
                    column = 0;
                    rid = R.id.zero;
                    action = "com.android.calendar.ACTION_CELL_ZERO_REFRESH";
                    break;
                case 1:
                    row = 0;
                    column = 1;
                    rid = R.id.one;
                    action = "com.android.calendar.ACTION_CELL_ONE_REFRESH";
                    break;
                case 2:
                    row = 0;
                    column = 2;
                    rid = R.id.two;
                    action = "com.android.calendar.ACTION_CELL_TWO_REFRESH";
                    break;
                case 3:
                    row = 0;
                    column = 3;
                    rid = R.id.three;
                    action = "com.android.calendar.ACTION_CELL_THREE_REFRESH";
                    break;
                case 4:
                    row = 0;
                    column = 4;
                    rid = R.id.four;
                    action = "com.android.calendar.ACTION_CELL_FOUR_REFRESH";
                    break;
                case 5:
                    row = 0;
                    column = 5;
                    rid = R.id.five;
                    action = "com.android.calendar.ACTION_CELL_FIVE_REFRESH";
                    break;
                case 6:
                    row = 0;
                    column = 6;
                    rid = R.id.six;
                    action = "com.android.calendar.ACTION_CELL_SIX_REFRESH";
                    break;
                case 7:
                    row = 1;
                    column = 0;
                    rid = R.id.seven;
                    action = "com.android.calendar.ACTION_CELL_SEVEN_REFRESH";
                    break;
                case 8:
                    row = 1;
                    column = 1;
                    rid = R.id.eight;
                    action = "com.android.calendar.ACTION_CELL_EIGHT_REFRESH";
                    break;
                case 9:
                    row = 1;
                    column = 2;
                    rid = R.id.nine;
                    action = "com.android.calendar.ACTION_CELL_NINE_REFRESH";
                    break;
                case 10:
                    row = 1;
                    column = 3;
                    rid = R.id.ten;
                    action = "com.android.calendar.ACTION_CELL_TEN_REFRESH";
                    break;
                case 11:
                    row = 1;
                    column = 4;
                    rid = R.id.eleven;
                    action = "com.android.calendar.ACTION_CELL_ELEVEN_REFRESH";
                    break;
                case 12:
                    row = 1;
                    column = 5;
                    rid = R.id.twelve;
                    action = "com.android.calendar.ACTION_CELL_TWELVE_REFRESH";
                    break;
                case 13:
                    row = 1;
                    column = 6;
                    rid = R.id.thirteen;
                    action = "com.android.calendar.ACTION_CELL_THIRTEEN_REFRESH";
                    break;
                case 14:
                    row = 2;
                    column = 0;
                    rid = R.id.fourteen;
                    action = "com.android.calendar.ACTION_CELL_FOURTEEN_REFRESH";
                    break;
                case 15:
                    row = 2;
                    column = 1;
                    rid = R.id.fifteen;
                    action = "com.android.calendar.ACTION_CELL_FIFTEEN_REFRESH";
                    break;
                case 16:
                    row = 2;
                    column = 2;
                    rid = R.id.sixteen;
                    action = "com.android.calendar.ACTION_CELL_SIXTEEN_REFRESH";
                    break;
                case 17:
                    row = 2;
                    column = 3;
                    rid = R.id.seventeen;
                    action = "com.android.calendar.ACTION_CELL_SEVENTEEN_REFRESH";
                    break;
                case 18:
                    row = 2;
                    column = 4;
                    rid = R.id.eighteen;
                    action = "com.android.calendar.ACTION_CELL_EIGHTEEN_REFRESH";
                    break;
                case 19:
                    row = 2;
                    column = 5;
                    rid = R.id.nineteen;
                    action = "com.android.calendar.ACTION_CELL_NINETEEN_REFRESH";
                    break;
                case 20:
                    row = 2;
                    column = 6;
                    rid = R.id.twenty;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_REFRESH";
                    break;
                case 21:
                    row = 3;
                    column = 0;
                    rid = R.id.twentyone;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_ONE_REFRESH";
                    break;
                case 22:
                    row = 3;
                    column = 1;
                    rid = R.id.twentytwo;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_TWO_REFRESH";
                    break;
                case 23:
                    row = 3;
                    column = 2;
                    rid = R.id.twentythree;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_THREE_REFRESH";
                    break;
                case 24:
                    row = 3;
                    column = 3;
                    rid = R.id.twentyfour;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_FOUR_REFRESH";
                    break;
                case 25:
                    row = 3;
                    column = 4;
                    rid = R.id.twentyfive;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_FIVE_REFRESH";
                    break;
                case 26:
                    row = 3;
                    column = 5;
                    rid = R.id.twentysix;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_SIX_REFRESH";
                    break;
                case 27:
                    row = 3;
                    column = 6;
                    rid = R.id.twentyseven;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_SEVEN_REFRESH";
                    break;
                case 28:
                    row = 4;
                    column = 0;
                    rid = R.id.twentyeight;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_EIGHT_REFRESH";
                    break;
                case 29:
                    row = 4;
                    column = 1;
                    rid = R.id.twentynine;
                    action = "com.android.calendar.ACTION_CELL_TWENTY_NINE_REFRESH";
                    break;
                case 30:
                    row = 4;
                    column = 2;
                    rid = R.id.thirty;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_REFRESH";
                    break;
                case 31:
                    row = 4;
                    column = 3;
                    rid = R.id.thirtyone;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_ONE_REFRESH";
                    break;
                case 32:
                    row = 4;
                    column = 4;
                    rid = R.id.thirtytwo;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_TWO_REFRESH";
                    break;
                case 33:
                    row = 4;
                    column = 5;
                    rid = R.id.thirtythree;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_THREE_REFRESH";
                    break;
                case 34:
                    row = 4;
                    column = 6;
                    rid = R.id.thirtyfour;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_FOUR_REFRESH";
                    break;
                case 35:
                    row = 5;
                    column = 0;
                    rid = R.id.thirtyfive;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_FIVE_REFRESH";
                    break;
                case 36:
                    row = 5;
                    column = 1;
                    rid = R.id.thirtysix;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_SIX_REFRESH";
                    break;
                case 37:
                    row = 5;
                    column = 2;
                    rid = R.id.thirtyseven;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_SEVEN_REFRESH";
                    break;
                case 38:
                    row = 5;
                    column = 3;
                    rid = R.id.thirtyeight;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_EIGHT_REFRESH";
                    break;
                case 39:
                    row = 5;
                    column = 4;
                    rid = R.id.thirtynine;
                    action = "com.android.calendar.ACTION_CELL_THIRTY_NINE_REFRESH";
                    break;
                case 40:
                    row = 5;
                    column = 5;
                    rid = R.id.fourty;
                    action = "com.android.calendar.ACTION_CELL_FOURTY_REFRESH";
                    break;
                case 41:
                    row = 5;
                    column = 6;
                    rid = R.id.fourtyone;
                    action = "com.android.calendar.ACTION_CELL_FOURTY_ONE_REFRESH";
                    break;
                // Indices past 41 keep rid 0, and row, column and action keep the previous cell's
                // values.
                default:
                    break;
            }

            // cells without a view get no click handler, but the day still advances
            if (rid != 0) {
                updateViews.setOnClickPendingIntent(rid, getCellPendingIntent(context, action, row, column, firstDayTime, rid, appWidgetId));
            }

            // normalize rolls the day past the end of a month, e.g. the 31st plus one becomes the
            // 1st of the next month.
            firstDayTime.monthDay++;
            firstDayTime.normalize(true);
        }
    }

    protected abstract Intent getAppIntent(Context context, int appWidgetId);

    /**
     * Week-mode title: formats the range from the grid start to getPeriodEnd, choosing flags by
     * whether the range crosses a month or a year.
     */
    private String formatDateRange(Time d, StringBuilder stringBuilder, Formatter formatter,
                                   int appWidgetId) {
        int dayOfWeek;

        String str_start_week = String.format("appwidget%d_start_day_of_week", appWidgetId);

        dayOfWeek = prefs.getInt(str_start_week, -1);
        if (dayOfWeek == -1) {

            // set to default start day in calendar
            dayOfWeek = prefs.getInt("preferences_first_day_of_week", 1);

        }

        // dow is the start day minus one, compared below against Time.weekDay, where 0 is Sunday.
        int dow = dayOfWeek - 1;

        long firstDay = getStartTime(d.toMillis(true), dayOfWeek, appWidgetId);
        long startMillis = firstDay;
        long endMillis = getPeriodEnd(startMillis, appWidgetId);

        Time start = new Time(timeZone);
        start.set(startMillis);
        // Midnight of the grid start.
        start.second = 0;
        start.minute = 0;
        start.hour = 0;
        // Steps back to the most recent dow weekday. Example: weekDay 3 and dow 1 give 2, moving
        // two days back; weekDay 0 and dow 1 give -1, which wraps to 6.
        int beginWeekday = start.weekDay - dow;
        if (beginWeekday != 0) {
            if (beginWeekday < 0) {
                beginWeekday += 7;
            }
            start.monthDay -= beginWeekday;
            start.normalize(true);
        }

        Time end = new Time(timeZone);
        end.set(endMillis);

        int flags;

        // A range across months abbreviates month names, and across years ABBREV_ALL replaces
        // that; the year is hidden in every case.
        if (start.month != end.month) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        }

        if (start.year != end.year) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        }

        // Formatter appends to stringBuilder, so it is emptied first, or the previous title would
        // prefix the new one.
        stringBuilder.setLength(0);
        // The adjusted start only chose the flags; the formatted range uses the unadjusted
        // startMillis and endMillis, and toString reads the builder's content.
        return DateUtils.formatDateRange(context, formatter, startMillis, endMillis, flags, timeZone)
                .toString();
    }
}
