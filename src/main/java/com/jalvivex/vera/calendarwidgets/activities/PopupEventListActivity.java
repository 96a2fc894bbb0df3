/*
 * Popup list of one day's calendar event instances for a given widget. onCreate reads the widget
 * id and selected time, titles the screen with that date and installs an empty adapter. onResume
 * then starts an asynchronous instances-by-day query, filtered by that widget's stored settings,
 * whose result the inner query handler places in the adapter. The activity owns the resulting
 * cursor: it deactivates it in onStop, requeries it on the next onResume and closes it in
 * onDestroy. Tapping an event opens it, or the tapped time on tablets, and closes the popup.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvivex.calendar.core.time.CalendarDayUtils;
import com.jalvivex.calendar.common.service.CalendarQueryHandler;
import com.jalvivex.calendar.common.util.CalendarUtils;
import com.jalvivex.calendar.common.util.DeviceUtils;
import com.jalvivex.calendar.common.util.SelectionBuilder;
import com.jalvivex.calendar.widget.EventListAdapter;
import com.jalvivex.vera.calendarwidgets.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/*
 * Popup list of the events on a selected day
 */
public class PopupEventListActivity extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * The click handler reads columns by position (15 BEGIN, 16 END, 17 EVENT_ID), so reordering
     * this array breaks it.
     */
    private static final String[] EVENT_PROJECTION = new String[]{
            Instances.TITLE, // 0
            Instances._ID, // 1
            Instances.CALENDAR_ID, // 2
            Instances.DESCRIPTION, // 3
            Instances.EVENT_LOCATION, // 4
            Instances.STATUS, // 5
            Instances.EVENT_TIMEZONE, // 6
            Instances.ALL_DAY, // 7
            Instances.ORIGINAL_INSTANCE_TIME, // 8
            Instances.ORIGINAL_ID, // 9
            Instances.LAST_DATE, // 10
            Instances.RRULE, // 11
            Instances.DTSTART, // 12
            Instances.DTEND, // 13
            Instances.DURATION, // 14
            Instances.BEGIN, // 15

            // end time of the event
            Instances.END, // 16
            Instances.EVENT_ID, // 17
            Instances.HAS_ALARM, // 18
            Instances.CALENDAR_COLOR, // 19
            Instances.SELF_ATTENDEE_STATUS, // 20
            Instances.CALENDAR_ACCESS_LEVEL, // 21
            Instances.ORGANIZER, // 22
            Instances.OWNER_ACCOUNT, // 23
            Instances.START_DAY, // 24
            Instances.END_DAY// 25
    };

    static {
        // On supporting devices, slot 19 is swapped for DISPLAY_COLOR when the class loads, so the
        // color keeps the same index either way.
        if (DeviceUtils.supportsDisplayColor()) {
            EVENT_PROJECTION[19] = Instances.DISPLAY_COLOR; // Calendar color
        }
    }

    androidx.appcompat.app.d actionBar;
    private PopupEventListActivity.EventQueryHandler queryHandler;
    private EventListAdapter adapter;
    private Cursor cursor;

    // List of the selected day's events
    private ListView alertList;

    // Button that closes the popup
    private Button dismissAllButton;
    /**
     * Set from the intent, and -1 when the extra is missing.
     */
    private int appWidgetId;

    @SuppressLint("NewApi")
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Cursor cursor = PopupEventListActivity.this.getCursorForView(view);

            final long eventId = cursor.getInt(17); // EVENT_ID
            final long begin = cursor.getLong(15); // BEGIN
            final long end = cursor.getLong(16); // END

            // Tablets open the calendar at the event's start time; phones open the event itself,
            // passing begin and end so that instance is shown.
            if (CalendarUtils.getBooleanResource(PopupEventListActivity.this,
                    R.bool.tablet_config)) {
                // On tablets, open the selected time rather than the event
                Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(
                        Uri.withAppendedPath(CalendarContract.CONTENT_URI, "time"), begin));
                intent.putExtra("selectedTime", begin);
                startActivity(intent);
            } else {
                Uri eventUri = ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, eventId);
                Intent intent = new Intent(Intent.ACTION_VIEW, eventUri);
                intent.putExtra("beginTime", begin);
                intent.putExtra("endTime", end);
                intent.putExtra("selectedTime", begin);
                startActivity(intent);
            }

            // The popup closes after launching, so Back does not return to it.
            PopupEventListActivity.this.finish();
        }
    };

    /**
     * Builds the selection from per-widget keys. For widget 7 it reads
     * "appwidget7_hide_declined_events", which defaults to CalendarUtils' value, and
     * "appwidget7_calendars_to_display", which is null if it was never saved; SelectionBuilder
     * turns both into the query's selection.
     */
    private String buildEventFilter(int widgetId) {
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(PopupEventListActivity.this);
        boolean hideDecline =
                prefs.getBoolean(String.format("appwidget%d_hide_declined_events",
                        widgetId), CalendarUtils.getDefaultHideDeclinedEvents(this));

        // Calendars to display
        String calendarsToDisplayStr = prefs.getString(String.format
                ("appwidget%d_calendars_to_display", widgetId), null);

        return SelectionBuilder.buildSelection(hideDecline, calendarsToDisplayStr);
    }


    public Cursor getCursorForView(View view) {
        // A view that is not part of the list gives a negative position, and the method returns
        // null.
        int position = alertList.getPositionForView(view);
        if (position < 0) {
            return null;
        }
        return (Cursor) alertList.getAdapter().getItem(position);
    }

    @Override
    public void onClick(View v) {
        if (v == dismissAllButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Without the extra, the id is -1, and buildEventFilter then reads keys such as
        // "appwidget-1_hide_declined_events".
        appWidgetId =
                getIntent().getIntExtra("appWidgetId", -1);

        actionBar = p();
        if (DeviceUtils.supportsFollowSystemNightMode()) {
            actionBar.G(-1);
        } else
            actionBar.G(3);

        setContentView(R.layout.alert_activity);

        // A missing selectedTime defaults to 0, the epoch, in both the title and the query.
        setTitle(DateUtils.formatDateTime(this,
                getIntent().getLongExtra("selectedTime", 0),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));
        queryHandler = new PopupEventListActivity.EventQueryHandler(this);

        // Create an empty adapter for displaying this day's events.
        int layout = R.layout.alert_item;
        // The adapter starts without a cursor and is filled when the query completes.
        adapter = new EventListAdapter(this, layout);

        alertList = (ListView) findViewById(R.id.alert_container);
        alertList.setItemsCanFocus(true);
        alertList.setAdapter(adapter);
        alertList.setOnItemClickListener(itemClickListener);

        dismissAllButton = (Button) findViewById(R.id.dismiss_all);
        dismissAllButton.setOnClickListener(this);
        dismissAllButton.setText(android.R.string.ok);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onResume() {
        super.onResume();

        // The first resume starts a query. Later resumes requery the cursor deactivated in onStop;
        // if that fails, the cursor is closed and nulled, so the following resume starts a fresh
        // query.
        if (cursor == null) {
            long startMillis = getIntent().getLongExtra("selectedTime", 0);

            Uri.Builder builder = Uri.parse(
                    CalendarContract.CONTENT_URI + "/instances/whenbyday")
                    .buildUpon();
            // The day is computed in the time zone from CalendarUtils, so the selected instant
            // maps to that zone's calendar day.
            Calendar calendar = GregorianCalendar.getInstance(
                    TimeZone.getTimeZone(CalendarUtils.getTimeZone(this, null)));
            calendar.setTimeInMillis(startMillis);
            long julianDay = CalendarDayUtils.getJulianDay(calendar);

            // Using (julianDay, julianDay) restricts the range to that single day
            ContentUris.appendId(builder, julianDay);
            // The same Julian day is both the start and the end of the range.
            ContentUris.appendId(builder, julianDay);

            // Sorted by start time, then longer events first among equal starts, then by title.
            String eventFilter = buildEventFilter(appWidgetId);

            // Kick off the query to fill the list
            queryHandler.startQuery(0, null, builder.build(),
                    EVENT_PROJECTION, eventFilter, null, "begin ASC, end DESC, title " +
                            "ASC");
        } else if (!cursor.requery()) {
            Log.w("PopupEventListActivity",
                    "Cursor#requery() failed.");

            cursor.close();
            cursor = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        CalendarUtils.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The text of all the events should disappear if the user sleeps or
        // brings up another activity
        if (cursor != null) {
            // Deactivating drops the cursor's data until requery() in onResume.
            cursor.deactivate();
        }
    }

    /**
     * An inner, non-static class so query results can reach the activity's cursor, adapter and
     * list.
     */
    private class EventQueryHandler extends CalendarQueryHandler {

        public EventQueryHandler(Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // A null result leaves the list empty and the cursor field unchanged.
            if (c == null) {
                return;
            }

            if (PopupEventListActivity.this.isFinishing()) {
                // A result that arrives while the activity is finishing is closed at once rather
                // than stored.
                c.close();
                return;
            }

            cursor = c;

            adapter.changeCursor(c);
            // Scrolls to the last row; with an empty result this passes -1.
            alertList.setSelection(c.getCount() - 1);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {

        }
    }
}
