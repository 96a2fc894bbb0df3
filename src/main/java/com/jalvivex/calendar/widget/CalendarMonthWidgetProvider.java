/*
 * Runs a home-screen calendar widget that shows a grid of one or more weeks or a whole month,
 * keeping each widget's state in shared preferences keyed by its widget id. onReceive stores the
 * context, time zone, preferences and intent in fields that every helper reads, then hands
 * recognized actions to dispatchUpdate. dispatchUpdate either shifts the shown period through
 * updateWidgetForAction and updateStartTime, or redraws with a selected cell through
 * updateWidgets. Both paths call buildViews for the header, buttons and cell clicks, fill a
 * WidgetRenderData with size, period bounds and selection, and pass it to a WidgetUpdateTask. The
 * stored "<id>.startTime" value, or -1 for the current day, fixes which period is shown, and the
 * appwidget%d_type value fixes how many weeks it spans.
 */
package com.jalvivex.calendar.widget;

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
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.android.calendar.Utils;
import com.jalvivex.calendar.widget.common.WidgetRenderData;
import com.jalvivex.calendar.widget.common.WidgetUpdateTask;
import com.jalvivex.vera.calendarwidgets.R;

import core.common.app.util.DisplayUtils;
import core.common.app.util.TimeUtils;

import java.util.Formatter;
import java.util.Locale;

/**
 * Subclasses supply the layout, the component whose widget ids are looked up, the intents for
 * cells, button broadcasts and scheduled updates, and the week count for widgets with no stored
 * type. Everything else here works on the fields filled in onReceive, so the helpers depend on
 * that call having run first.
 */
@SuppressLint("WrongCall")
public abstract class CalendarMonthWidgetProvider extends AppWidgetProvider {
    /**
     * Intent being handled; dispatchUpdate reads the widget id, row, column and date extras from
     * it.
     */
    protected Intent mIntent = null;
    /**
     * Time zone id from Utils.getTimeZone, used for every Time object and formatted range built
     * here.
     */
    protected String mTimezone;
    /**
     * Action of the intent being handled; dispatchUpdate branches on it and is only reached while
     * it is non-null.
     */
    protected String mAction = null;
    /**
     * Screen width divided by the column count, computed on the first getCellHeight call; -1 marks
     * it as not yet computed, and once set it is kept for this provider instance.
     */
    protected int mCellWidth = -1;
    /**
     * Overwritten by every getCellHeight call and returned from it; no other method here reads it.
     */
    protected int mWidgetHeight;
    /**
     * Swaps which display dimension getDisplayDimension returns and shrinks the default and cell
     * heights; it is read here but not assigned in this class.
     */
    protected boolean mPortraitOnly;
    protected Context mContext;
    /**
     * Buffer that mFormatter writes into; formatTitle empties it before each title so successive
     * titles do not pile up.
     */
    protected StringBuilder mFormatBuilder;
    /**
     * Created once over mFormatBuilder with the default locale on the first handled broadcast,
     * then reused for every later title.
     */
    protected Formatter mFormatter;
    protected SharedPreferences mPrefs;

    /**
     * Builds the header text for a week-based widget as a date range from the period start to one
     * second before the next period. The week start day comes from the widget's own preference,
     * falling back to the app-wide first day of week and then to 1. beginTime is moved back to
     * that weekday only so its month and year can be compared with the end; the range itself is
     * formatted from startMillis. The year is never shown, and month names are abbreviated when
     * the months differ.
     */
    private String formatTitle(Time time, StringBuilder stringBuilder,
                               Formatter formatter, int appWidgetId) {
        int weekStartDay = mPrefs.getInt(String.format("appwidget%d_start_day_of_week", appWidgetId), -1);

        if (weekStartDay == -1) {
            weekStartDay = mPrefs.getInt(
                    "preferences_first_day_of_week", 1);
        }

        // Stored week start days run one above Time.weekDay values, which count from 0 for Sunday,
        // so a stored 1 becomes 0 here.
        int firstWeekDay = weekStartDay - 1;

        // toMillis(true) ignores the DST flag of the Time when converting.
        long dateInMillis = time.toMillis(true);
        long startMillis = getPeriodStartMillis(dateInMillis, weekStartDay, appWidgetId);
        long endMillis = getWeekEndMillis(startMillis, appWidgetId);

        // Set to the period start in the widget's time zone, then forced to midnight.
        Time beginTime = new Time(mTimezone);
        beginTime.set(startMillis);
        beginTime.second = 0;
        beginTime.minute = 0;
        beginTime.hour = 0;
        // Days to step back to reach the configured week start, wrapped into 0..6. Example:
        // beginTime on a Sunday (0) with firstWeekDay 1 gives -1, plus 7 is 6, so monthDay drops
        // by 6 to the previous Monday; normalize then fixes a day that fell below 1.
        int adjustDay = beginTime.weekDay - firstWeekDay;
        if (adjustDay != 0) {
            if (adjustDay < 0) {
                adjustDay += 7;
            }
            beginTime.monthDay -= adjustDay;
            beginTime.normalize(true);
        }

        Time endTime = new Time(mTimezone);
        endTime.set(endMillis);

        int flags;
        // Example: a period running from December into January differs in both month and year, so
        // the year check below replaces these flags with FORMAT_ABBREV_ALL.
        if (beginTime.month != endTime.month) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        }
        if (beginTime.year != endTime.year) {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        }

        // formatDateRange appends to the formatter's buffer, which is this builder when called
        // through updateWidgets or updateWidgetForAction, so the buffer is emptied first.
        stringBuilder.setLength(0);
        return DateUtils.formatDateRange(mContext, formatter, startMillis,
                endMillis, flags, mTimezone).toString();
    }

    /**
     * Sets a click intent on each day cell of the widget grid.
     */
    private void setCellClickIntents(Context context, RemoteViews views,
                                     int appWidgetId) {
        // Follows the same start rule as buildViews: a stored -1 means today, otherwise the stored
        // time; the grid then begins at the period start derived from it.
        Time weekStart = new Time(mTimezone);

        long mTime = mPrefs.getLong(Integer.toString(appWidgetId) + ".startTime",
                -1);

        if (mTime == -1) {
            weekStart.setToNow();
        } else {
            weekStart.set(mTime);
        }

        // The stored time is taken back to the start of its day before the period start is
        // derived, as updateStartTime does.
        long julianDay = TimeUtils.toStartOfDayMillis(weekStart, mTimezone);

        int weekStartDay = mPrefs.getInt(String.format("appwidget%d_start_day_of_week", appWidgetId), -1);
        if (weekStartDay == -1) {
            weekStartDay = mPrefs.getInt(
                    "preferences_first_day_of_week", 1);
        }

        long startMillis = getPeriodStartMillis(julianDay, weekStartDay, appWidgetId);

        PendingIntent cellIntent;
        Time cellTime = new Time(mTimezone);
        cellTime.set(startMillis);
        // Count of day cells, seven per week; six weeks give 42, matching the highest cell handled
        // below.
        int numWeeks = getWeekCount(appWidgetId) * 7;

        // The loop index is a cell index, not a row: each case passes index / 7 as the row and
        // index % 7 as the column, so index 23 gives row 3, column 2. Indices above 41 match no
        // case and get no click intent.
        for (int row = 0; row < numWeeks; row++) {

            // Each case pairs its own action string with its layout id and grid position; the same
            // cellTime object is passed every time and is advanced after the call.
            switch(row) {

                case 0:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_ZERO_REFRESH", 0, 0, cellTime,R.id.zero, appWidgetId);
                    views.setOnClickPendingIntent(R.id.zero, cellIntent);
                    break;
                case 1:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_ONE_REFRESH", 0, 1, cellTime,R.id.one, appWidgetId);
                    views.setOnClickPendingIntent(R.id.one, cellIntent);
                    break;
                case 2:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWO_REFRESH", 0, 2, cellTime,R.id.two, appWidgetId);
                    views.setOnClickPendingIntent(R.id.two, cellIntent);
                    break;
                case 3:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THREE_REFRESH", 0, 3, cellTime,R.id.three, appWidgetId);
                    views.setOnClickPendingIntent(R.id.three, cellIntent);
                    break;
                case 4:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOUR_REFRESH", 0, 4, cellTime,R.id.four, appWidgetId);
                    views.setOnClickPendingIntent(R.id.four, cellIntent);
                    break;
                case 5:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FIVE_REFRESH", 0, 5, cellTime,R.id.five, appWidgetId);
                    views.setOnClickPendingIntent(R.id.five, cellIntent);
                    break;
                case 6:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SIX_REFRESH", 0, 6, cellTime,R.id.six, appWidgetId);
                    views.setOnClickPendingIntent(R.id.six, cellIntent);
                    break;
                case 7:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SEVEN_REFRESH", 1, 0, cellTime,R.id.seven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.seven, cellIntent);
                    break;
                case 8:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_EIGHT_REFRESH", 1, 1, cellTime,R.id.eight, appWidgetId);
                    views.setOnClickPendingIntent(R.id.eight, cellIntent);
                    break;
                case 9:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_NINE_REFRESH", 1, 2, cellTime,R.id.nine, appWidgetId);
                    views.setOnClickPendingIntent(R.id.nine, cellIntent);
                    break;
                case 10:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TEN_REFRESH", 1, 3, cellTime,R.id.ten, appWidgetId);
                    views.setOnClickPendingIntent(R.id.ten, cellIntent);
                    break;
                case 11:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_ELEVEN_REFRESH", 1, 4, cellTime,R.id.eleven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.eleven, cellIntent);
                    break;
                case 12:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWELVE_REFRESH", 1, 5, cellTime,R.id.twelve, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twelve, cellIntent);
                    break;
                case 13:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTEEN_REFRESH", 1, 6, cellTime,R.id.thirteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirteen, cellIntent);
                    break;
                case 14:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTEEN_REFRESH", 2, 0, cellTime,R.id.fourteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fourteen, cellIntent);
                    break;
                case 15:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FIFTEEN_REFRESH", 2, 1, cellTime,R.id.fifteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fifteen, cellIntent);
                    break;
                case 16:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SIXTEEN_REFRESH", 2, 2, cellTime,R.id.sixteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.sixteen, cellIntent);
                    break;
                case 17:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_SEVENTEEN_REFRESH", 2, 3, cellTime,R.id.seventeen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.seventeen, cellIntent);
                    break;
                case 18:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_EIGHTEEN_REFRESH", 2, 4, cellTime,R.id.eighteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.eighteen, cellIntent);
                    break;
                case 19:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_NINETEEN_REFRESH", 2, 5, cellTime,R.id.nineteen, appWidgetId);
                    views.setOnClickPendingIntent(R.id.nineteen, cellIntent);
                    break;
                case 20:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_REFRESH", 2, 6, cellTime,R.id.twenty, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twenty, cellIntent);
                    break;
                case 21:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_ONE_REFRESH", 3, 0, cellTime,R.id.twentyone, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyone, cellIntent);
                    break;
                case 22:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_TWO_REFRESH", 3, 1, cellTime,R.id.twentytwo, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentytwo, cellIntent);
                    break;
                case 23:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_THREE_REFRESH", 3, 2, cellTime,R.id.twentythree, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentythree, cellIntent);
                    break;
                case 24:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_FOUR_REFRESH", 3, 3, cellTime,R.id.twentyfour, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyfour, cellIntent);
                    break;
                case 25:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_FIVE_REFRESH", 3, 4, cellTime,R.id.twentyfive, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyfive, cellIntent);
                    break;
                case 26:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_SIX_REFRESH", 3, 5, cellTime,R.id.twentysix, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentysix, cellIntent);
                    break;
                case 27:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_SEVEN_REFRESH", 3, 6, cellTime,R.id.twentyseven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyseven, cellIntent);
                    break;
                case 28:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_EIGHT_REFRESH", 4, 0, cellTime,R.id.twentyeight, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentyeight, cellIntent);
                    break;
                case 29:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_TWENTY_NINE_REFRESH", 4, 1, cellTime,R.id.twentynine, appWidgetId);
                    views.setOnClickPendingIntent(R.id.twentynine, cellIntent);
                    break;
                case 30:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_REFRESH", 4, 2, cellTime,R.id.thirty, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirty, cellIntent);
                    break;
                case 31:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_ONE_REFRESH", 4, 3, cellTime,R.id.thirtyone, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyone, cellIntent);
                    break;
                case 32:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_TWO_REFRESH", 4, 4, cellTime,R.id.thirtytwo, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtytwo, cellIntent);
                    break;
                case 33:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_THREE_REFRESH", 4, 5, cellTime,R.id.thirtythree, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtythree, cellIntent);
                    break;
                case 34:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_FOUR_REFRESH", 4, 6, cellTime,R.id.thirtyfour, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyfour, cellIntent);
                    break;
                case 35:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_FIVE_REFRESH", 5, 0, cellTime,R.id.thirtyfive, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyfive, cellIntent);
                    break;
                case 36:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_SIX_REFRESH", 5, 1, cellTime,R.id.thirtysix, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtysix, cellIntent);
                    break;
                case 37:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_SEVEN_REFRESH", 5, 2, cellTime,R.id.thirtyseven, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyseven, cellIntent);
                    break;
                case 38:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_EIGHT_REFRESH", 5, 3, cellTime,R.id.thirtyeight, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtyeight, cellIntent);
                    break;
                case 39:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_THIRTY_NINE_REFRESH", 5, 4, cellTime,R.id.thirtynine, appWidgetId);
                    views.setOnClickPendingIntent(R.id.thirtynine, cellIntent);
                    break;
                case 40:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTY_REFRESH", 5, 5, cellTime,R.id.fourty, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fourty, cellIntent);
                    break;
                case 41:
                    cellIntent = createCellIntent(context, "com.android.calendar.ACTION_CELL_FOURTY_ONE_REFRESH", 5, 6, cellTime,R.id.fourtyone, appWidgetId);
                    views.setOnClickPendingIntent(R.id.fourtyone, cellIntent);
                    break;
            }

            // Advances one calendar day; normalize carries a day past the month end into the next
            // month and year, so a grid spanning a month boundary keeps correct dates.
            cellTime.monthDay++;
            cellTime.normalize(true);
        }
    }

    /**
     * Week count for widgets with no stored type; a value of 6 makes isMonthView true for them.
     */
    protected abstract int getDefaultWeeks();

    /**
     * Converts a size in dp to pixels unless the converted value is already at least twice the
     * reference screen size, in which case the input is returned unchanged. The reference is the
     * display height in landscape and the larger display dimension otherwise, and integer division
     * decides. Example: 200 at density 3 gives 600 px, 600 / 1920 is 0, so 600 is returned; 2000
     * gives 6000 px, 6000 / 1920 is 3, so 2000 is returned.
     */
    protected int getScaledHeight(int height, boolean landscape) {

        int javaErrorHeight = DisplayUtils.dipToPixels(mContext, height);
        int theoryHeight;

        if (landscape) {
            theoryHeight = javaErrorHeight/mContext.getResources().getDisplayMetrics().heightPixels;
            if (theoryHeight >= 2) {
                return height;
            }
            else {
                return javaErrorHeight;
            }

        } else {
            int window = mContext.getResources().getDisplayMetrics().widthPixels;
            int height1 = mContext.getResources().getDisplayMetrics().heightPixels;
            if (height1 > window) {
                window = height1;
            }
            theoryHeight = javaErrorHeight/window;
            if (theoryHeight >= 2) {
                return height;
            }
            else {
                return javaErrorHeight;
            }
        }
    }

    protected long getWeekEndMillis(long weekStartMillis, int appWidgetId) {
        // The week count comes from the stored type, so a month view always ends six weeks after
        // weekStartMillis.
        int weekCount = getWeekCount(appWidgetId);
        // Ends one second before the next period so a formatted range stops on the last shown day.
        // Steps by calendar days, so without a clock change one week gives start + 604,799,000 ms
        // and six weeks give start + 3,628,799,000 ms.
        Time endTime = new Time(mTimezone);
        endTime.set(weekStartMillis);
        endTime.monthDay += weekCount * 7;
        return endTime.normalize(true) - 1000;
    }

    /**
     * Picks the first day shown: type 4 and widgets with no stored type use
     * TimeUtils.getFirstDayOfMonthGrid, any other type uses TimeUtils.getFirstDayOfWeek, both with
     * weekStartDay as the first weekday. A widget with no stored type takes the month-grid start
     * even when getDefaultWeeks is not 6.
     */
    protected long getPeriodStartMillis(long weekStartMillis, int weekStartDay, int appWidgetId) {
        int type = mPrefs.getInt(String.format("appwidget%d_type", appWidgetId), -1);

        if (type == -1 || type == 4) {
            return TimeUtils.getFirstDayOfMonthGrid(weekStartMillis, weekStartDay, mTimezone);
        } else {
            return TimeUtils.getFirstDayOfWeek(weekStartMillis, weekStartDay, mTimezone);
        }
    }

    /**
     * Wraps an intent from createIntent as a broadcast for one widget. The widget id is both an
     * extra and the request code; the today, previous, next and refresh buttons differ only by
     * action, which is enough for PendingIntent to keep them apart, and FLAG_UPDATE_CURRENT
     * refreshes the extras of an existing match.
     */
    protected PendingIntent createBroadcastIntent(Context context, String action, int appWidgetId) {
        Intent broadCastIntent = createIntent();
        broadCastIntent.setAction(action);
        broadCastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, broadCastIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Builds the click intent for one grid cell at the given row and column; day holds that cell's
     * date only during the call, because the caller advances the same object afterwards.
     */
    protected abstract PendingIntent createCellIntent(Context context, String action,
                                                      int weekNumber, int dayOfWeek, Time day,
                                                      int viewId, int appWidgetId);

    /**
     * Component whose widget ids onReceive, dispatchUpdate and onEnabled look up.
     */
    protected abstract ComponentName getWidgetComponent(Context context);

    /**
     * New layout for one widget, which buildViews then fills.
     */
    protected abstract RemoteViews createRemoteViews(int appWidgetId);

    /**
     * Builds one widget's layout: the header title, click targets for title, settings, today,
     * previous, next and refresh, and a click intent on each grid cell. The shown time is the
     * stored start time, or now when the stored value is -1. Month views get a month-and-year
     * title; other views get formatTitle's date range.
     */
    public RemoteViews buildViews(Context context, int appWidgetId,
                                  StringBuilder stringBuilder, Formatter formatter) {

        RemoteViews views = createRemoteViews(appWidgetId);
        Time time = new Time(mTimezone);
        String displayTime;

        long startTimeInMillis = mPrefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1L);

        if (startTimeInMillis == -1) {
            time.setToNow();
        } else {
            time.set(startTimeInMillis);
        }

        // Set visibility of prev and next button
        long startTime = time.toMillis(true);
        views.setViewVisibility(R.id.prev, View.VISIBLE);
        views.setViewVisibility(R.id.next, View.VISIBLE);

        // Set header for title
        if (isMonthView(appWidgetId)) {
            displayTime = Utils.formatDateRange(context, startTime, startTime,
                    DateUtils.FORMAT_ABBREV_RELATIVE
                            | DateUtils.FORMAT_NO_MONTH_DAY
                            | DateUtils.FORMAT_SHOW_YEAR);

        } else {
            displayTime = formatTitle(time, stringBuilder, formatter, appWidgetId);
        }
        views.setTextViewText(R.id.title, displayTime);

        // Set up intent for clicking on title
        Intent titleIntent = new Intent("android.intent.action.VIEW");
        // Tapping the title sends a VIEW intent for the calendar time URI ending in startTime, so
        // the calendar opens at the shown time.
        Uri.Builder builder = Uri.parse("content://com.android.calendar/time").buildUpon();
        Uri uri = builder.appendPath(String.valueOf(startTime)).build();
        titleIntent.setData(uri);
        // Title and settings intents share the widget id as request code but differ in action,
        // data and target class, so they resolve to separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, titleIntent, 0);
        views.setOnClickPendingIntent(R.id.title, pendingIntent);

        // Set up intent to settings
        Intent settingsIntent = new Intent();
        settingsIntent.putExtra("launchedFromWidget", true);
        settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The flags start the settings activity in a new task and clear any earlier one; the
        // extras carry the widget id and mark the launch as coming from the widget.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        settingsIntent.setClass(context, CalendarWidgetSettingsActivity.class);
        pendingIntent = PendingIntent.getActivity(context, appWidgetId, settingsIntent, 0);
        views.setOnClickPendingIntent(R.id.setting, pendingIntent);

        views.setOnClickPendingIntent(R.id.today, createBroadcastIntent(
                context, "com.android.calendar.ACTION_MOVE_TO_TODAY", appWidgetId));

        views.setOnClickPendingIntent(R.id.prev, createBroadcastIntent(
                context, "com.android.calendar.ACTION_MOVE_TO_PREV", appWidgetId));

        views.setOnClickPendingIntent(R.id.next, createBroadcastIntent(
                context, "com.android.calendar.ACTION_MOVE_TO_NEXT", appWidgetId));

        // Refresh sends this app's own update action, which isWidgetAction accepts and
        // dispatchUpdate turns into a redraw of only this widget.
        views.setOnClickPendingIntent(R.id.refresh,
                createBroadcastIntent(context, "com.jalvivex.vera.calendarplus.widgets.APPWIDGET_UPDATE", appWidgetId));
        views.setViewVisibility(R.id.today, View.VISIBLE);
        views.setViewVisibility(R.id.setting, View.VISIBLE);

        // Uses the same stored start time read above, so the cell dates match the title.
        setCellClickIntents(context, views, appWidgetId);

        return views;
    }

    /**
     * Moves one widget's stored start time according to a navigation action; null and any other
     * action leave it unchanged. In month view, next and previous jump to the first day of the
     * adjacent month; in week views they jump by the whole period from its first shown day. Today
     * stores -1 so later reads follow the clock instead of a fixed day. Each change is written
     * with commit before the caller rebuilds the views.
     */
    protected void updateStartTime(int appWidgetId, String action) {
        if (action == null) {
            return;
        }

        Time currentTime = new Time(mTimezone);
        long startTimeInMillis = mPrefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1L);

        if (startTimeInMillis == -1) {
            currentTime.setToNow();
        } else {
            currentTime.set(startTimeInMillis);
        }

        int weekStartDay = mPrefs.getInt(String.format("appwidget%d_start_day_of_week", appWidgetId), -1);
        if (weekStartDay == -1) {
            weekStartDay = mPrefs.getInt(
                    "preferences_first_day_of_week", 1);
        }
        // The period start comes from the start of the stored day, so week views move from their
        // first shown day rather than from the stored day.
        long dateInMillis = TimeUtils.toStartOfDayMillis(currentTime, mTimezone);
        long startMillis = getPeriodStartMillis(dateInMillis, weekStartDay, appWidgetId);

        int weekCount;
        if (action.equals("com.android.calendar.ACTION_MOVE_TO_NEXT")) {
            if (isMonthView(appWidgetId)) {
                // month++ can reach 12; normalize below rolls that into January of the next year
                // with monthDay 1.
                currentTime.monthDay = 1;
                currentTime.month++;
            } else {
                // Example: a two-week view whose first shown day is monthDay 5 moves to monthDay
                // 19; normalize carries days past the month end into the next month.
                weekCount = getWeekCount(appWidgetId);
                currentTime.set(startMillis);
                currentTime.monthDay += (7 * weekCount);
            }
            currentTime.normalize(true);
            startTimeInMillis = TimeUtils.toStartOfDayMillis(currentTime, mTimezone);

            // Commit date changes
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(Integer.toString(appWidgetId) + ".startTime", startTimeInMillis);
            editor.commit();

        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_PREV")) {
            if (isMonthView(appWidgetId)) {
                currentTime.monthDay = 1;
                // month-- can reach -1; normalize below turns that into December of the previous
                // year.
                currentTime.month--;
            } else {
                weekCount = getWeekCount(appWidgetId);
                currentTime.set(startMillis);
                currentTime.monthDay -= (7 * weekCount);
            }
            currentTime.normalize(true);
            startTimeInMillis = TimeUtils.toStartOfDayMillis(currentTime, mTimezone);

            // Commit date changes
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(Integer.toString(appWidgetId) + ".startTime", startTimeInMillis);
            editor.commit();

        } else if (action.equals("com.android.calendar.ACTION_MOVE_TO_TODAY")) {
            // Only the stored -1 matters for later reads; currentTime is not used again.
            currentTime.setToNow();

            // Commit date changes
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putLong(Integer.toString(appWidgetId) + ".startTime", -1);
            editor.commit();
        }
    }

    /**
     * Rebuilds each listed widget and hands a WidgetRenderData to a new WidgetUpdateTask. week,
     * dayOfWeek and day carry the tapped cell's row, column and date, or -1 when nothing is
     * selected. A null id array does nothing, and one Time object is reset for each widget in
     * turn.
     */
    protected void updateWidgets(Context context, int week, int dayOfWeek, long day,
                                 AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Time time = new Time(mTimezone);

        if (appWidgetIds == null) {
            return;
        }

        for (int i = 0; i < appWidgetIds.length; ++i) {

            final int appWidgetId = appWidgetIds[i];
            RemoteViews views = buildViews(context, appWidgetId, mFormatBuilder, mFormatter);

            // Theme falls back to 0 when the widget has none stored.
            int theme = mPrefs.getInt(String.format("appwidget%d_theme", appWidgetId), 0);
            long startTimeInMillis = mPrefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1L);

            if (startTimeInMillis == -1L) {
                time.setToNow();
            } else {
                time.set(startTimeInMillis);
            }

            int weekStartDay = mPrefs.getInt(String.format("appwidget%d_start_day_of_week", appWidgetId), -1);
            if (weekStartDay == -1) {
                weekStartDay = mPrefs.getInt(
                        "preferences_first_day_of_week", 1);
            }

            WidgetRenderData widgetData = new WidgetRenderData();
            widgetData.updateIntent = createUpdateIntent(mContext);
            widgetData.appWidgetId = appWidgetId;
            widgetData.theme = theme;
            widgetData.views = views;
            widgetData.timezone = mTimezone;
            widgetData.width = getWidgetWidth(appWidgetId);
            widgetData.height = getWidgetHeight(appWidgetId);
            widgetData.deviceWidth = getScreenWidth();
            widgetData.weekCount = getWeekCount(appWidgetId);
            // Period bounds follow the same rules as the header and cell intents, so the drawn
            // grid lines up with them.
            widgetData.startMillis = getPeriodStartMillis(time.toMillis(true), weekStartDay, appWidgetId);
            widgetData.endMillis = getWeekEndMillis(widgetData.startMillis, appWidgetId);
            widgetData.timeMillis = time.toMillis(true);
            widgetData.selectedRow = week;
            widgetData.selectedColumn = dayOfWeek;
            widgetData.selectedDay = day;
            widgetData.appWidgetManager = appWidgetManager;

            // Builds trace strings only while widget debugging is switched on.
            if (WidgetDebug.isEnabled()) {
                Time starTimeDebug = new Time(mTimezone);
                Time endTimeDebug = new Time(mTimezone);
                starTimeDebug.set(widgetData.startMillis);
                endTimeDebug.set(widgetData.endMillis);
                String s1 = "startTimeInMillis=" + startTimeInMillis;
                String s2 = "beginTime=" + starTimeDebug.format2445();
                String s3 = "endTime=" + endTimeDebug.format2445();
                String s4 = "startTime=" + time.format2445();
                String s5 = "deviceWidth=" + widgetData.deviceWidth + " displayWidth=" + getDisplayDimension();
                String s6 = String.valueOf(widgetData);
            }

            long startTAsk = System.currentTimeMillis();
            // One new task per widget, each given "" as its only argument.
            new WidgetUpdateTask(context, widgetData).execute("");

        }

    }

    /**
     * Applies a navigation action to one widget, then redraws it with no cell selected.
     * updateStartTime runs first so buildViews and the render data both read the new start time.
     */
    protected void updateWidgetForAction(Context context, int appWidgetId, String action,
                                         AppWidgetManager appWidgetManager) {
        updateStartTime(appWidgetId, action);
        RemoteViews views = buildViews(context, appWidgetId, mFormatBuilder, mFormatter);

        new WidgetRenderData();
        int theme = mPrefs.getInt(String.format("appwidget%d_theme", appWidgetId), 0);

        long startTimeInMillis = mPrefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1L);

        Time time = new Time(mTimezone);

        if (startTimeInMillis == -1L) {
            time.setToNow();
        } else {
            time.set(startTimeInMillis);
        }

        int weekStartDay = mPrefs.getInt(String.format("appwidget%d_start_day_of_week", appWidgetId), -1);
        if (weekStartDay == -1) {
            weekStartDay = mPrefs.getInt(
                    "preferences_first_day_of_week", 1);
        }

        WidgetRenderData widgetData = new WidgetRenderData();
        widgetData.updateIntent = createUpdateIntent(mContext);
        widgetData.appWidgetId = appWidgetId;
        widgetData.theme = theme;
        widgetData.views = views;
        widgetData.timezone = mTimezone;
        widgetData.width = getWidgetWidth(appWidgetId);
        widgetData.height = getWidgetHeight(appWidgetId);
        widgetData.deviceWidth = getScreenWidth();
        widgetData.weekCount = getWeekCount(appWidgetId);
        widgetData.startMillis = getPeriodStartMillis(time.toMillis(true), weekStartDay, appWidgetId);
        widgetData.endMillis = getWeekEndMillis(widgetData.startMillis, appWidgetId);
        widgetData.timeMillis = time.toMillis(true);
        // Row and column -1 clear any earlier cell selection.
        widgetData.selectedRow = -1;
        widgetData.selectedColumn = -1;
        widgetData.appWidgetManager = appWidgetManager;

        if (WidgetDebug.isEnabled()) {
            Time starTimeDebug = new Time(mTimezone);
            Time endTimeDebug = new Time(mTimezone);
            starTimeDebug.set(widgetData.startMillis);
            endTimeDebug.set(widgetData.endMillis);
            String s1 = "startTimeInMillis=" + startTimeInMillis;
            String s2 = "beginTime=" + starTimeDebug.format2445();
            String s3 = "endTime=" + endTimeDebug.format2445();
            String s4 = "startTime=" + time.format2445();
            String s5 = "move appWidgetId==" + appWidgetId + "action==" + action;
            String s6 = String.valueOf(widgetData);
        }

        long startTAsk = System.currentTimeMillis();
        new WidgetUpdateTask(context, widgetData).execute("");

    }

    /**
     * Accepts whole families by substring, every MOVE_TO and CELL action, and the rest by exact
     * match. The action has to be non-null, which onReceive checks before calling. The resize
     * broadcast handled in onReceive is not listed, so it only stores sizes without a redraw.
     */
    public boolean isWidgetAction(String action) {

        return (action.contains("com.android.calendar.ACTION_MOVE_TO")
                || action.contains("com.android.calendar.ACTION_CELL")
                || action.equals("com.android.calendar.APPWIDGET_UPDATE")
                || action.equals("com.android.calendar.WIDGET_REFRESH")
                || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || action.equals("com.android.calendar.FIRST_DAY_OF_WEEK_CHANGED")
                || action.equals(Intent.ACTION_LOCALE_CHANGED)
                || action.equals(Intent.ACTION_PROVIDER_CHANGED)
                || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
                || action.equals(Intent.ACTION_DATE_CHANGED)
                || action.equals(Intent.ACTION_TIME_CHANGED)
                || action.equals("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS")
                || action.equals("com.android.calendar.widget.WallPaperChangeReceiver")
                || action.equals("com.jalvivex.vera.calendarplus.widgets.APPWIDGET_UPDATE"));
    }

    /**
     * Width in pixels for the current orientation.
     */
    protected int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Height in pixels used for rendering. A stored explicit height above 0 wins; next comes the
     * stored span height written by the resize broadcast; next, on Jelly Bean or later, the
     * launcher's height options, with landscape taking the minimum and portrait the maximum. Spans
     * and options both go through getScaledHeight. Missing options, or an older platform, give
     * getDefaultHeight.
     */
    public int getWidgetHeight(int appWidgetId) {
        boolean landscape = false;

        int height = mPrefs.getInt(String.format("appwidget%d_explicit_height", appWidgetId), -1);
        if (height > 0) {
            return height;
        }
        int spanY = mPrefs.getInt(String.format("appwidget%d_spany", appWidgetId), 0);

        Configuration config = mContext.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }

        if (spanY == 0) {
            if (!Utils.isJellybeanOrLater())
                return getDefaultHeight();

            AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
            Bundle widgetOptions = manager.getAppWidgetOptions(appWidgetId);
            // Bundle.getInt returns 0 for an option the launcher has not set.
            int maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            if (minHeight == 0 || maxHeight == 0) {
                return getDefaultHeight();
            }
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return getScaledHeight(minHeight, landscape);
            } else {
                return getScaledHeight(maxHeight, landscape);
            }

        } else {
            return getScaledHeight(spanY, landscape);
        }
    }

    /**
     * Width counterpart of getScaledHeight; the reference is the display width in landscape and
     * the smaller display dimension otherwise. Example: 300 at density 2 gives 600 px; on a 1080 x
     * 1920 portrait screen the reference is 1080, 600 / 1080 is 0, so 600 is returned.
     */
    protected int getScaledWidth(int width, boolean landscape) {
        int javaErrorWidth = DisplayUtils.dipToPixels(mContext, width);
        int theoryWidth;

        if (landscape) {
            theoryWidth = javaErrorWidth/mContext.getResources().getDisplayMetrics().widthPixels;
            if (theoryWidth >= 2) {
                return width;
            }
            else {
                return javaErrorWidth;
            }

        } else {
            int window = mContext.getResources().getDisplayMetrics().widthPixels;
            int height1 = mContext.getResources().getDisplayMetrics().heightPixels;
            if (window >= height1) {
                window = height1;
            }
            theoryWidth = javaErrorWidth/window;
            if (theoryWidth >= 2) {
                return width;
            }
            else {
                return javaErrorWidth;
            }
        }
    }

    /**
     * Broadcast for scheduled updates; each render data carries it, and onDisabled cancels alarms
     * matching it.
     */
    protected abstract PendingIntent createUpdateIntent(Context context);

    /**
     * Returns width in portrait and height in landscape, or the reverse when mPortraitOnly is set;
     * only the debug trace in updateWidgets reads it.
     */
    protected int getDisplayDimension() {
        Resources res = mContext.getResources();
        if (mPortraitOnly) {
            if (res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                return res.getDisplayMetrics().heightPixels;
            } else {
                return res.getDisplayMetrics().widthPixels;
            }
        } else {
            if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return res.getDisplayMetrics().heightPixels;
            } else {
                return res.getDisplayMetrics().widthPixels;
            }
        }
    }

    /**
     * Maps the stored type to weeks shown: type 4 gives 6, any other stored type gives type + 1,
     * so 0 gives one week and 1 gives two. With no stored type the subclass default applies.
     */
    protected int getWeekCount(int appWidgetId) {
        int type = mPrefs.getInt(String.format("appwidget%d_type", appWidgetId), -1);
        if (type != -1) {
            if (type == 4)
                return 6;
            else
                return ++type;

        } else {
            return getDefaultWeeks();
        }
    }

    /**
     * Routes the current intent: navigation actions go to updateWidgetForAction, cell taps to
     * updateWidgets with the tapped row, column and date, and anything else to updateWidgets for
     * the widget named in the intent or, without one, for every widget of this component. It
     * returns early when the manager is missing or no widgets exist. MOVE_TO is tested first, and
     * the cell branch matches any action containing ACTION_CELL.
     */
    protected void dispatchUpdate(Context context) {

        // Get the AppWidgetManager instance
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Not initialized, so don't bother
        if (appWidgetManager == null)
            return;

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
        if (appWidgetIds.length == 0) {
            return;
        }

        if (mAction.contains("com.android.calendar.ACTION_MOVE_TO")) {
            // A missing widget id arrives as -1 and is passed on unchanged.
            int appWidgetId = mIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            updateWidgetForAction(context, appWidgetId, mAction, appWidgetManager);
        } else if (mAction.contains("ACTION_CELL")) {
            int week = mIntent.getIntExtra("row", -1);
            int dayOfWeek = mIntent.getIntExtra("column", -1);
            int[] Id = new int[1];
            Id[0] = mIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            long day = mIntent.getLongExtra("date", -1);
            updateWidgets(context, week, dayOfWeek, day, appWidgetManager, Id);

        } else {
            int appWidgetId = mIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                int[] Id = new int[1];
                Id[0] = appWidgetId;
                updateWidgets(context, -1, -1, -1, appWidgetManager, Id);
            } else {
                // With no widget id in the intent, every widget of this component is redrawn.
                updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);
            }
        }
    }

    /**
     * Base intent for the button broadcasts; createBroadcastIntent replaces its action for each
     * button.
     */
    protected abstract Intent createIntent();

    /**
     * Fallback height from getCellHeight: 75 percent of it when mPortraitOnly is set, 123 percent
     * otherwise. Example: a cell height of 1080 gives 810 or 1328.
     */
    protected int getDefaultHeight() {
        if (mPortraitOnly) {
            return (int) (getCellHeight() * 0.75);
        } else {
            return (int) (getCellHeight() * 1.23);
        }
    }

    /**
     * Width in pixels used for rendering, chosen like getWidgetHeight: explicit stored width, then
     * stored span width, then the launcher's width options on Jelly Bean or later. Landscape takes
     * the maximum width and portrait the minimum. Missing options or an older platform fall back
     * to getCellHeight.
     */
    protected int getWidgetWidth(int appWidgetId) {
        boolean landscape = false;

        int width = mPrefs.getInt(String.format("appwidget%d_explicit_width", appWidgetId), -1);
        if (width > 0) {
            return width;
        }
        int spanX = mPrefs.getInt(String.format("appwidget%d_spanx", appWidgetId), 0);

        Configuration config = mContext.getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscape = true;
        }

        if (spanX == 0) {
            if (!Utils.isJellybeanOrLater()) {
                return getCellHeight();
            } else {
                AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                Bundle extras = manager.getAppWidgetOptions(appWidgetId);
                int minWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int maxWidth = extras.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                if (minWidth == 0 || maxWidth == 0) {
                    return getCellHeight();
                }
                if (landscape) {
                    return getScaledWidth(maxWidth, landscape);
                } else {
                    return getScaledWidth(minWidth, landscape);
                }
            }
        } else {
            return getScaledWidth(spanX, landscape);
        }
    }

    /**
     * Number of whole 80 dp columns across the screen. Example: 1080 px at density 3 is 360 dp,
     * giving 4.
     */
    public int getColumnCount() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        return (int) (getScreenWidth() / scale) / 80;
    }

    /**
     * Six weeks count as a month view, which holds for type 4, type 5 and a default of 6.
     */
    protected boolean isMonthView(int appWidgetId) {
        int weekCount = getWeekCount(appWidgetId);

        return (weekCount == 6);
    }

    /**
     * Four cell widths high, scaled by 0.875 on Gingerbread MR1 or older and by 0.75 when
     * mPortraitOnly is set. Example: 1080 px across 4 columns gives a cell of 270 and a height of
     * 1080, or 810 with mPortraitOnly. The cell width stays as first computed even if the screen
     * width changes later.
     */
    protected int getCellHeight() {
        if (mCellWidth == -1) {
            mCellWidth = (getScreenWidth() / getColumnCount());
        }

        mWidgetHeight = (4 * mCellWidth);

        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            mWidgetHeight = (int) (mWidgetHeight * 0.875);
        }

        if (mPortraitOnly) {
            mWidgetHeight = (int) (mWidgetHeight * 0.75);
        }

        return mWidgetHeight;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Uses the context argument rather than mContext because, once no widgets remain, onReceive
     * passes the disable broadcast to super without setting the fields.
     */
    @Override
    public void onDisabled(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(createUpdateIntent(context));
    }

    /**
     * Redraws every widget of this component when the first one is added; it runs from
     * super.onReceive after the fields are set.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));

        updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);
    }

    /**
     * Fields are set here before any dispatch because every helper reads mContext, mPrefs and
     * mTimezone. super.onReceive runs last so onUpdate, onEnabled and onDisabled see them. When no
     * instance of this provider exists, only the disable broadcast reaches that dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Without a context or intent nothing is stored and the base class gets the call as it
        // came.
        if (context == null || intent == null) {
            super.onReceive(context, intent);
            return;
        }
        // Get the AppWidgetManager instance
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Not initialized, so don't bother
        if (appWidgetManager == null) {
            return;
        }

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getWidgetComponent(context));
        if (appWidgetIds.length == 0) {
            if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
                super.onReceive(context, intent);
            }
            return;
        }

        // Refreshed on every handled broadcast, so a changed time zone or preference is picked up
        // by the next redraw.
        mContext = context;
        mTimezone = Utils.getTimeZone(context);
        mPrefs = Utils.getSharedPreferences(context);
        mIntent = intent;
        mAction = intent.getAction();

        if (mFormatBuilder == null) {
            mFormatBuilder = new StringBuilder(50);
        }

        // The formatter keeps mFormatBuilder and the locale current at its creation; a later
        // locale change does not replace it.
        if (mFormatter == null) {
            mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        }

        // Registers the provider-change receiver when Utils reports the platform needs it and it
        // is not yet registered.
        if (Utils.needsProviderChangeReceiver() && !CalendarContentProviderChangeReceiver.isRegistered(context))
            CalendarContentProviderChangeReceiver.register(context);

        boolean updateWidgetState = mAction != null && isWidgetAction(mAction);

        WidgetDebug.isEnabled();

        if (mAction != null) {
            // A launcher size broadcast: spans in cells are stored as spanX * 84 and spanY * 102,
            // so a 4 x 2 widget stores 336 and 204, which getWidgetWidth and getWidgetHeight later
            // read and scale. A missing widget id is stored under 0.
            if (mAction.equals("com.motorola.blur.home.ACTION_SET_WIDGET_SIZE")) {
                int spanX = intent.getIntExtra("spanX", 0);
                int spanY = intent.getIntExtra("spanY", 0);
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                String widgetSpanXString = String.format("appwidget%d_spanx", appWidgetId);
                String widgetSpanYString = String.format("appwidget%d_spany", appWidgetId);

                SharedPreferences.Editor editor = Utils.getSharedPreferences(context)
                        .edit();

                // Write the data to the setting
                editor.putInt(widgetSpanXString, spanX * 84);
                editor.putInt(widgetSpanYString, spanY * 102);
                editor.commit();
            }

            // Runs before super.onReceive, so a standard update broadcast is drawn through
            // dispatchUpdate and then again through onUpdate.
            if (updateWidgetState) {
                dispatchUpdate(context);
            }
        }

        super.onReceive(context, intent);
    }

    /**
     * Redraws the given widgets with no cell selected; a null or empty array does nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            updateWidgets(context, -1, -1, -1, appWidgetManager, appWidgetIds);
        }
    }
}
