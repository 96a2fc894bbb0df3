/*
 * Configuration screen for one today widget: it shows a preview bitmap drawn by a
 * TodayWidgetRenderer from today's calendar instances, plus seek bars for scale, bubble scale,
 * vertical offset and transparency. onCreate reads the widget id, binds views, attaches listeners,
 * creates the renderer and loads stored values. It then starts an instances query through a cursor
 * loader if calendar permission is held, or asks for the permission. Seek bar changes update the
 * renderer or the preview's opacity; each loaded cursor becomes an event list whose size feeds the
 * preview. OK writes changed values to shared preferences under per-widget keys and broadcasts an
 * update, while cancel just finishes.
 */
package com.jalvivex.calendar.widget;

import android.Manifest;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.calendar.CalendarUtils;
import com.jalvivex.calendar.widget.common.TodayWidgetRenderer;
import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.domain.CalendarEvent;
import com.jalvivex.vera.domain.Event;

import core.data.access.event.EventCursorUtils;
import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lets the user adjust scale, bubble scale, vertical offset and transparency of a today widget.
 */
public class TodayWidgetSettingsActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, EasyPermissions.PermissionCallbacks {
    /**
     * Static counter shared by every instance of this activity, so each instance draws a distinct
     * loader id from it.
     */
    private static AtomicInteger loaderIdSource = new AtomicInteger();
    private TodayWidgetRenderer previewRenderer = null;
    private boolean paused = false;
    private Uri eventUri;
    private String timezone = null;
    private List<Event> events = null;
    private CursorLoader loader;
    /**
     * Stays at -1 unless the launching intent carries extras; it is embedded in every preference
     * key this activity reads or writes.
     */
    protected int appWidgetId = -1;
    private ImageButton okButton = null;
    private ImageButton cancelButton = null;
    private ImageView previewView = null;
    private SeekBar scaleSeekBar = null;
    private SeekBar bubbleSeekBar = null;
    private SeekBar ySeekBar = null;
    private SeekBar alphaSeekBar = null;
    private TextView alphaValue = null;
    /**
     * currentSettings holds the values being edited and savedSettings the values read at start;
     * hasSettingsChanged compares them so OK only writes when something differs.
     */
    private WidgetSettings currentSettings = null;
    private WidgetSettings savedSettings = null;
    private SharedPreferences prefs = null;
    /**
     * Taken once per instance; the same id is passed both when the loader is first set up and when
     * a reload runs.
     */
    final int loaderId = loaderIdSource.incrementAndGet();
    private Handler handler = null;
    /**
     * Posted by scheduleReload. Inside run, this is the runnable itself, so it locks the same
     * object that onLoadFinished and onCreateLoader lock, and a reload cannot overlap query setup
     * or result handling.
     */
    private final Runnable reloadRunnable = new Runnable () {

        @Override
        public void run() {
            synchronized (this) {
                // There is nothing to reload until the loader exists, which happens in onCreate or
                // after permission is granted; while paused the reload is skipped, not deferred.
                if (loader == null) {
                    return;
                }
                if (!paused) {
                    try {
                        // Permission is checked again at run time because it can be revoked
                        // between posting and running; any exception from the reload is swallowed.
                        if (CalendarUtils.hasCalendarPermissions(TodayWidgetSettingsActivity.this)) {
                            getSupportLoaderManager().b(loaderId, null, TodayWidgetSettingsActivity.this);
                        }
                    } catch (Exception e) {
                        // reload failures are ignored
                    }
                }
            }
        }
    };
    /**
     * Set by the first redrawPreview so that the offset bar is positioned from savedSettings only
     * once.
     */
    private boolean initialized = false;
    /**
     * Both permissions are requested together under request code 100, the code
     * onRequestPermissionsResult checks.
     */
    final String[] calendarPermissions = new String[]{Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR};


    /**
     * Builds the SQL where clause for the instances query. A non-null calIds is placed verbatim
     * inside an in list and replaces the visibility filter; otherwise rows are limited to
     * calendars flagged visible (API 15 and up) or selected (older). With check set, declined
     * instances are excluded, e.g. check true and calIds "3,5" on a newer device gives calendar_id
     * in (3,5) and selfAttendeeStatus != followed directly by the declined constant.
     */
    public static String buildSelection(boolean check, String calIds) {
        StringBuilder builder = new StringBuilder();
        if (check) {

            if (isInstancesApiSupported()) {
                builder.append(
                        calIds == null ? "visible = 1 and " : "calendar_id in (" + calIds + ") and ");
                builder.append("selfAttendeeStatus");
                builder.append(" !=");
                builder.append(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);

            } else {
                builder.append(
                        calIds == null ? "selected = 1 and " : "calendar_id in (" + calIds + ") and ");

                builder.append("selfAttendeeStatus");
                builder.append(" !=");

                builder.append(CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
            }
        } else {
            if (isInstancesApiSupported()) {
                builder.append(calIds == null ? "visible = 1" : "calendar_id in (" + calIds + ")");
            } else {
                builder.append(calIds == null ? "selected = 1" : "calendar_id in ("
                        + calIds
                        + ")");
            }
        }

        return builder.toString();
    }

    /**
     * Returns null rather than an empty list for a null or empty cursor, and redrawPreview counts
     * null as zero events; otherwise it builds one CalendarEvent per row, from the first row to
     * the last.
     */
    private List<Event> readEvents(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        List<Event> tmp = new ArrayList<Event>();
        CalendarEvent event = null;

        cursor.moveToFirst();
        do {
            event = new CalendarEvent();
            EventCursorUtils.readEvent(event, this, cursor);
            tmp.add(event);
        } while (cursor.moveToNext());

        return tmp;
    }

    /**
     * Holds one widget's settings; this activity only reads and writes scale, bubbleScale, alpha
     * and yOffset in preferences.
     */
    private class WidgetSettings {

        int explicitWidth;
        int explicitHeight;
        int yOffset;
        int alpha;
        int spacing;

        int scale;
        int bubbleScale;

        int margin;
        int padding;
        int borderWidth;
        int textSize;
        String calendarIds;

        /**
         * Compares explicit width and height, yOffset, alpha, scale and bubbleScale only; spacing,
         * margin, padding, borderWidth, textSize and calendarIds do not affect the result.
         */
        public boolean equalsSettings(WidgetSettings tmp) {
            if (tmp.explicitWidth != explicitWidth) {
                return false;
            }

            if (tmp.explicitHeight != explicitHeight) {
                return false;
            }

            if (tmp.yOffset != yOffset) {
                return false;
            }

            if (tmp.alpha != alpha) {
                return false;
            }

            if (tmp.scale != scale) {
                return false;
            }

            return tmp.bubbleScale == bubbleScale;
        }

        /**
         * Copies every field, so edits to currentSettings leave savedSettings unchanged;
         * calendarIds shares the same immutable String.
         */
        @Override
        public WidgetSettings clone() {
            WidgetSettings settigns = new WidgetSettings();
            settigns.explicitWidth = explicitWidth;
            settigns.explicitHeight = explicitHeight;
            settigns.alpha = alpha;
            settigns.yOffset = yOffset;
            settigns.spacing = spacing;
            settigns.scale = scale;
            settigns.bubbleScale = bubbleScale;
            settigns.margin = margin;
            settigns.padding = padding;
            settigns.borderWidth = borderWidth;
            settigns.textSize = textSize;
            settigns.calendarIds = calendarIds;
            return settigns;
        }
    }

    /**
     * Stores the chosen values and updates the widget if they changed
     */
    private void saveSettings() {

        // The result is set to OK with the widget id whether or not anything changed, so the host
        // sees a successful configuration either way.
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, intent);


        currentSettings.scale = scaleSeekBar.getProgress();
        currentSettings.bubbleScale = bubbleSeekBar.getProgress();
        // The bar is a percent from 0 to 100 and the stored alpha runs from 0 to 255; the
        // arithmetic is integer, so progress 50 gives 12750 / 100 = 127 before ceil.
        currentSettings.alpha = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);
        // The bar's midpoint means offset zero: with max 200, progress 130 gives +30 and progress
        // 70 gives -30.
        currentSettings.yOffset = ySeekBar.getProgress() - (ySeekBar.getMax() / 2);

        //save settings
        if (hasSettingsChanged()) {
            // Keys embed the widget id, e.g. id 7 gives appwidget7_today_scale; loadSettings must
            // build exactly the same strings.
            String scaleId = String.format("appwidget%d_today_scale", appWidgetId);
            String bubleSaleId = String.format("appwidget%d_today_bubble_scale", appWidgetId);
            String alphaId = String.format("appwidget%d_today_widget_alpha", appWidgetId);
            String ofssetId = String.format("appwidget%d_today_y_offset", appWidgetId);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(scaleId, currentSettings.scale);
            editor.putInt(bubleSaleId, currentSettings.bubbleScale);
            editor.putInt(alphaId, currentSettings.alpha);
            editor.putInt(ofssetId, currentSettings.yOffset);
            // commit writes synchronously, so the values are stored before the update broadcast is
            // sent.
            editor.commit();
            sendWidgetUpdate();
        }

        finish();
    }

    /**
     * Appends begin and end as epoch milliseconds, joined by a slash, to the instances URI,
     * covering from now until the next midnight in the configured time zone.
     */
    private Uri buildQueryUri() {
        Time initial = new Time(timezone);
        initial.set(currentMillis());

        long begin = currentMillis();
        long end = nextMidnightMillis();

        Uri eventsUri = instancesUri();
        String timeRange = Long.toString(begin) + "/" + end;
        return Uri.withAppendedPath(eventsUri, timeRange);
    }

    /**
     * Clears the time of day, then adds one day; toMillis normalizes an out-of-range day, so day
     * 31 of a 30-day month rolls to the 1st of the next month. Passing true makes toMillis ignore
     * the DST flag and work it out itself.
     */
    private long nextMidnightMillis() {
        Time time = new Time(timezone);
        time.setToNow();
        time.second = 0;
        time.minute = 0;
        time.hour = 0;
        time.monthDay += 1;
        return time.toMillis(true);
    }

    private long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Below API 15 a literal instances URI is used instead of the CalendarContract constant.
     */
    private Uri instancesUri() {
        if (isInstancesApiSupported()) {
            return CalendarContract.Instances.CONTENT_URI;
        }
        return Uri.parse("content://com.android.calendar/instances/when");
    }

    /**
     * ICE_CREAM_SANDWICH_MR1 is API 15; this check selects both the instances URI and the
     * visibility column used in buildSelection.
     */
    private static boolean isInstancesApiSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    private boolean hasSettingsChanged() {
        return !currentSettings.equalsSettings(savedSettings);
    }

    /**
     * Reads the stored values, falling back to defaults
     */
    private void loadSettings() {

        // Defaults apply when a key is missing: offset 0, scale 80, bubble scale 80 and alpha 0,
        // which shows a fully opaque preview.
        savedSettings = new WidgetSettings();
        String scaleId = String.format("appwidget%d_today_scale", appWidgetId);
        String bubbleSca = String.format("appwidget%d_today_bubble_scale", appWidgetId);
        String alphaId = String.format("appwidget%d_today_widget_alpha", appWidgetId);
        String offsetId = String.format("appwidget%d_today_y_offset", appWidgetId);
        savedSettings.yOffset = prefs.getInt(offsetId, 0);
        savedSettings.scale = prefs.getInt(scaleId, 80);
        savedSettings.bubbleScale = prefs.getInt(bubbleSca, 80);
        savedSettings.alpha = prefs.getInt(alphaId, 0);
        // Converts the stored 0 to 255 alpha back to a percent, rounding up: 127 gives 12700 / 255
        // = 49.8, ceiled to 50, so a value saved from bar 50 shows 50 again.
        double tmp = savedSettings.alpha;
        tmp = tmp * 100;
        tmp = tmp / 255;
        tmp = Math.ceil(tmp);
        int alphaBar = (int) tmp;

        // currentSettings is still null during these setProgress calls, so the listeners return
        // early and no redraw happens yet. The offset bar is positioned later in redrawPreview,
        // because its range comes from the renderer.
        scaleSeekBar.setProgress(savedSettings.scale);
        bubbleSeekBar.setProgress(savedSettings.bubbleScale);
        alphaSeekBar.setProgress(alphaBar);
        previewRenderer.scale = savedSettings.scale;
        previewRenderer.bubbleScale = savedSettings.bubbleScale;
        previewRenderer.yOffset = savedSettings.yOffset;
        previewView.setAlpha(255 - savedSettings.alpha);

        // The copy becomes the editable state, which hasSettingsChanged compares against
        // savedSettings at OK.
        currentSettings = savedSettings.clone();
    }

    private void initRenderer() {
        previewRenderer = new TodayWidgetRenderer();
    }

    /**
     * loadSettings leaves calendarIds null, so this yields the visibility filter plus the
     * exclusion of declined instances.
     */
    private String getCalendarSelection() {

        return buildSelection(true,
                currentSettings.calendarIds);
    }

    /**
     * Draws the widget preview bitmap
     */
    private void redrawPreview() {
        // The bitmap takes the widget's size as reported by the provider; events contribute only
        // their count to the drawing.
        int width = CalendarTodayWidgetProvider.getWidgetWidth(this, appWidgetId);
        int height = CalendarTodayWidgetProvider.getWidgetHeight(this, appWidgetId);

        Bitmap mPreviewBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mPreviewBitmap);
        canvas.drawColor(android.graphics.Color.TRANSPARENT);

        int count = events == null ? 0 : events.size();
        Time now = new Time(timezone);
        now.setToNow();
        previewRenderer.isPreview = true;
        previewRenderer.draw(this, canvas, width, height, count, now.monthDay);
        previewView.setImageBitmap(mPreviewBitmap);
        // The offset range is read after drawing, and the max is applied on every redraw so that
        // the bar follows range changes caused by new scale values.
        int maxY = previewRenderer.getYOffsetRange();
        // The bar is set to the saved offset only on the first draw, so later redraws keep the
        // user's chosen position.
        if (!initialized) {
            ySeekBar.setMax(maxY);
            ySeekBar.setProgress(maxY / 2 + savedSettings.yOffset);
            initialized = true;
        }
        ySeekBar.setMax(maxY);
    }

    /**
     * Set listeners for user manipulated
     */
    private void setupListeners() {
        // The null checks in these listeners matter because they are attached before initRenderer
        // and loadSettings run. Scale, bubble and offset changes only reach the renderer;
        // saveSettings reads the bars again when OK is pressed.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSettings();
            }
        }
        );


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }
        );

        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (currentSettings == null) {
                    return;
                }
                if (previewRenderer == null) {
                    return;
                }

                previewRenderer.scale = progress;
                redrawPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }
        );

        bubbleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (currentSettings == null) {
                    return;
                }
                if (previewRenderer == null) {
                    return;
                }

                previewRenderer.bubbleScale = progress;
                redrawPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }
        );

        ySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (currentSettings == null) {
                    return;
                }
                if (previewRenderer == null) {
                    return;
                }

                // Turns the bar position back into a signed offset around the midpoint, using the
                // same formula as saveSettings.
                int mid = seekBar.getMax() / 2;
                int offset = progress - mid;
                previewRenderer.yOffset = offset;
                redrawPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }
        );

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label is updated before the null checks, so it also shows the value set
                // during loadSettings.
                String percentage = Integer.toString(progress) + "%";
                alphaValue.setText(percentage);
                if (currentSettings == null) {
                    return;
                }
                if (previewRenderer == null) {
                    return;
                }

                // Alpha only changes the preview view's opacity, so no redraw is needed; a higher
                // stored alpha means a more transparent preview.
                currentSettings.alpha = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);

                int alpha = 255 - currentSettings.alpha;
                previewView.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        }
        );
    }


    @TargetApi(23)
    private boolean requestPermissionsIfNeeded() {
        // Returns true when a request was started; the answer arrives in
        // onRequestPermissionsResult with code 100.
        if (!CalendarUtils.hasCalendarPermissions(this)) {
            ActivityCompat.requestPermissions(this, calendarPermissions, 100);
            return true;
        }
        return false;
    }

    @Override
    public void a(int requestCode, List<String> perms) {

    }

    @Override
    public void b(int requestCode, List<String> perms) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loaderP, Cursor data) {
        // Runs under the reloadRunnable lock. The first result fills eventUri if it is unset, and
        // a result is dropped when the loader's value compared here differs from eventUri.
        synchronized (reloadRunnable) {
            CursorLoader cl = (CursorLoader) loaderP;
            if (eventUri == null) {
                eventUri = cl.a();
            }

            if (cl.a().compareTo(eventUri) != 0) {
                return;
            }

            events = readEvents(data);
            redrawPreview();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Called after ok pressed
     */
    private void sendWidgetUpdate() {
        // Explicit broadcast to CalendarTodayWidgetProvider carrying the widget id; it is sent
        // only when saveSettings found a change.
        Intent intent = new Intent();
        intent.setClass(this, CalendarTodayWidgetProvider.class);
        intent.setAction("com.android.calendar.APPWIDGET_UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(intent);
    }

    /**
     * Load appWidgetId from the launching intent
     */
    protected void readAppWidgetId() {
        // A missing id extra becomes INVALID_APPWIDGET_ID, which onCreate checks; the resolved id
        // is written back into the intent.
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        }
    }

    /**
     * Set delay to reload query
     */
    public void scheduleReload() {
        // The handler is created on the first call and bound to the calling thread's looper; each
        // call posts another run after 100 ms.
        if (handler == null) {
            handler = new Handler();
        }

        handler.postDelayed(reloadRunnable, 100);
    }

    /**
     * Find the View objects from settings resource
     */
    protected void bindViews() {
        okButton = (ImageButton) findViewById(R.id.ok);
        cancelButton = (ImageButton) findViewById(R.id.cancel);
        previewView = (ImageView) findViewById(R.id.today_widget_preview);
        scaleSeekBar = (SeekBar) findViewById(R.id.scaleSeekBar);
        bubbleSeekBar = (SeekBar) findViewById(R.id.bubbleSeekBar);
        ySeekBar = findViewById(R.id.ySeekBar);
        alphaSeekBar = (SeekBar) findViewById(R.id.alphaSeekBar);
        alphaValue = (TextView) findViewById(R.id.alphaValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views are bound before listeners, and the renderer exists before
        // loadSettings, which sets bar progress and renderer fields.
        setContentView(R.layout.activity_today_widget_settings);
        readAppWidgetId();
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        prefs = CalendarUtils.getSharedPreferences(this);
        timezone = CalendarUtils.getTimeZone(this, null);
        bindViews();
        setupListeners();
        initRenderer();
        loadSettings();

        // Without permission, the loader is created later in onRequestPermissionsResult once
        // access is granted.
        if (CalendarUtils.hasCalendarPermissions(this)) {
            loader = (CursorLoader) getSupportLoaderManager().a(loaderId, null, this);
        } else {
            requestPermissionsIfNeeded();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        synchronized (reloadRunnable) {
            // The URI is rebuilt on each creation, so the window starts at the current time;
            // eventUri is updated under the lock onLoadFinished uses. Results are sorted by start,
            // then longest first, then title, and the 500 ms throttle limits how often content
            // changes deliver new cursors.
            eventUri = buildQueryUri();
            String selection = getCalendarSelection();
            AsyncTaskLoader<Cursor> tmp = new CursorLoader(this, eventUri, EventCursorUtils.getProjection(),
                    selection, null, "begin ASC, end DESC, title ASC");
            ((CursorLoader) tmp).setUpdateThrottle(500);
            return tmp;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // reloadRunnable reads this flag and skips reloads while the activity is paused.
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result, for READ_CALENDAR, is examined; a denial does nothing, so
        // the preview keeps drawing with zero events.
        if (requestCode == 100 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Creates the loader on the first grant; if a loader already exists, a delayed
                // reload is posted instead.
                if (loader == null) {
                    loader = (CursorLoader)
                            getSupportLoaderManager().a(loaderId, null, this);
                } else {
                    scheduleReload();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }
}
