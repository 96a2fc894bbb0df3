/*
 * Lists the calendar event instances on the day given by the selectedTime extra. onCreate titles
 * the window with that date and wires up the list, adapter and OK button. onResume starts an
 * asynchronous instances query through AlertQueryHandler, or requeries the cursor it already
 * holds, and onQueryComplete hands the result to the AlertItemAdapter. Tapping a row opens that
 * event and finishes the activity. onStop deactivates the held cursor, the next onResume requeries
 * it, and onDestroy closes it.
 */
package com.jalvivex.calendar.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.android.calendar.CalendarQueryHandler;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarwidgets.R;

import java.util.HashMap;

/**
 * Shows the event instances of the selected day as a list.
 */

public class PopupEventListActivity extends Activity implements OnClickListener {
    /**
     * The numbered positions are the column indexes read elsewhere: the click listener takes
     * begin, end and event_id from 15, 16 and 17, so reordering entries breaks those reads.
     */
    private static final String[] PROJECTION = new String[] {
            "title", // 0
            "_id", // 1
            "calendar_id", // 2
            "description", // 3
            "eventLocation", // 4
            "eventStatus", // 5
            "eventTimezone", // 6
            "allDay", // 7
            "originalInstanceTime", // 8
            "original_id", // 9
            "lastDate", // 10
            "rrule", // 11
            "dtstart", // 12
            "dtend", // 13
            "duration", // 14
            "begin", // 15
            "end", // 16
            "event_id", // 17
            "hasAlarm", // 18
            "calendar_color", // 19
            "selfAttendeeStatus", // 20
            "calendar_access_level", // 21
            "organizer", // 22
            "ownerAccount", // 23
            "startDay", // 24
            "endDay", // 25
    };

    static {
        // The array is final but its contents are not. When CalendarUtils.isJellyBean() is true,
        // this block swaps the color column name once at class load while keeping index 19.
        if (CalendarUtils.isJellyBean()) {

            // JellyBean
            PROJECTION[19] = "displayColor";
        }
    }

    /**
     * With hideDeclinedEvents true this yields "visible = 1 and selfAttendeeStatus !=2", where 2
     * is ATTENDEE_STATUS_DECLINED; with false only "visible = 1" remains.
     */
    private static String buildDeclinedFilter(boolean hideDeclinedEvents) {
        StringBuilder where = new StringBuilder();
        if (hideDeclinedEvents) {
            where.append("visible = 1 and ");
            where.append("selfAttendeeStatus");
            where.append(" !=");
            where.append(Attendees.ATTENDEE_STATUS_DECLINED);

        } else {
            where.append("visible = 1");
        }

        return where.toString();
    }

    public Cursor getCursorForView(View view) {
        // A negative position means the view is not a row of the list, and null is returned;
        // otherwise the adapter's item at that position is cast to Cursor.
        int position = listView.getPositionForView(view);

        if (position < 0)
            return null;

        final Adapter adapter = listView.getAdapter();

        return (Cursor)adapter.getItem(position);
    }

    @Override
    public void onClick(View v) {
        if (v == dismissButton) {
            finish();
        }
    }

    private class AlertQueryHandler extends CalendarQueryHandler {

        public AlertQueryHandler(Context context) {
            super(context);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // A null cursor leaves the list untouched. When the activity is already finishing, the
            // cursor is closed here because nothing else will hold it.
            if (c == null) {
                return;
            }

            if (isFinishing()) {
                c.close();
                return;
            }

            // Stored so the lifecycle methods can requery, deactivate and close it. The list then
            // selects the last row, or gets -1 when the day has no instances.
            cursor = c;
            PopupEventListActivity.this.adapter.changeCursor(cursor);
            listView.setSelection(cursor.getCount() - 1);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
        }

    }

    private AlertItemAdapter adapter;

    private AlertQueryHandler queryHandler;

    @SuppressLint("NewApi")
    private final OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            PopupEventListActivity activity = PopupEventListActivity.this;
            Cursor cursor = activity.getCursorForView(view);

            long eventId = cursor.getInt(17);
            long startMillis = cursor.getLong(15);
            long endMillis = cursor.getLong(16);

            boolean tabletConfig = CalendarUtils.getBooleanRes(activity, R.bool.tablet_config);

            // Tablets get a bare ACTION_VIEW carrying only selectedTime, while phones view the
            // event's URI with its begin and end times; both paths then finish this popup.
            if (tabletConfig) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("selectedTime", startMillis);
                activity.startActivity(intent);

            }

            else {
                // Go to the event details activity

                Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
                Intent intent = new Intent(Intent.ACTION_VIEW, eventUri);

                intent.putExtra("beginTime", startMillis);
                intent.putExtra("endTime", endMillis);
                intent.putExtra("selectedTime", startMillis);

                activity.startActivity(intent);
            }
            activity.finish();

        }
    };

    private ListView listView;
    private Cursor cursor;
    private Button dismissButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_activity);

        // A missing extra gives 0, the epoch, which is then used for both the title and the query.
        long time = getIntent().getLongExtra("selectedTime", 0L);

        super.setTitle(DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY));

        queryHandler = new AlertQueryHandler(this);
        adapter = new AlertItemAdapter(this, R.layout.alert_item);
        listView = (ListView)findViewById(R.id.alert_container);
        listView.setItemsCanFocus(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        dismissButton = (Button)findViewById(R.id.dismiss_all);
        dismissButton.setOnClickListener(this);

        dismissButton.setText(android.R.string.ok);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
	}

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    protected void onResume() {
        super.onResume();

        // Query the instances of the selected day, or requery the existing cursor.
        if (cursor == null) {
            // The day is appended twice, as the start and end Julian day, so the query covers
            // exactly that one day. The Julian day uses the current moment's zone offset, not the
            // offset at selectedTime.
            Uri.Builder builder = Uri.parse(CalendarContract.CONTENT_URI + "/instances/whenbyday")
                    .buildUpon();
            Time time = new Time();
            time.setToNow();

            long selectedTime = getIntent().getLongExtra("selectedTime", 0L);

            int selectedJD = Time.getJulianDay(selectedTime, time.gmtoff);
            ContentUris.appendId(builder, selectedJD);
            ContentUris.appendId(builder, selectedJD);

            SharedPreferences prefs = CalendarUtils.getPreferences(this);
            String alertWhere = buildDeclinedFilter(
                    prefs.getBoolean("preferences_hide_declined", false));

            // Token 0, no cookie, no selection arguments and no sort order; the result arrives in
            // onQueryComplete.
            queryHandler.startQuery(0, null, builder.build(), PROJECTION, alertWhere, null,
                    null);
        } else {
            // On failure the cursor is closed and nulled, so the next onResume starts a fresh
            // query instead of reusing it.
            if (!cursor.requery()) {
                Log.w("AlertActivity", "Cursor#requery() failed.");
                cursor.close();
                cursor = null;
            }
        }
    }

    @Override
	protected void onStart() {
		super.onStart();
		
		CalendarUtils.onStartup(this);

		// Each start logs an activity_session event tagged with type alert_activity, and onStop
		// records the matching screen view.
		HashMap<String, String> param = CalendarUtils.getAnalyticsParams();
		
		param.put("type", "alert_activity");
		CalendarUtils.logEventWithParamsFlag("activity_session", param, true);

	}

    @Override
	protected void onStop() {
		super.onStop();
        if (cursor != null) {
            cursor.deactivate();
        }
		
		CalendarUtils.logScreenView("activity_session");
		
		CalendarUtils.onShutdown(this);
	}

}
