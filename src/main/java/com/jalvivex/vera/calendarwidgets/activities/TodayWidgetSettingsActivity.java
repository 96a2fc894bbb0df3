/*
 * Configuration screen for a today-view home-screen widget. It reads the widget id from the
 * launching intent and loads that widget's scale, bubble scale, transparency and vertical offset
 * from shared preferences. The user adjusts these with four seek bars while WidgetRenderer redraws
 * a preview bitmap. The preview shows today's event count, which comes from a CursorLoader over
 * calendar instances from now until the next local midnight, and the loader is created only once
 * calendar permissions are held. Seek bar listeners push values into the renderer. OK copies the
 * bar positions into settings, writes them if they differ from what was loaded, broadcasts an
 * update to the widget provider and finishes. onCreateLoader, onLoadFinished and the delayed
 * reload task all lock on the reload task object.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.jalvivex.calendar.common.model.EventRecord;
import com.jalvivex.calendar.common.util.CalendarUtils;
import com.jalvivex.calendar.common.util.DeviceUtils;
import com.jalvivex.calendar.common.util.EventCursorUtils;
import com.jalvivex.calendar.widget.CalendarTodayWidgetProvider;
import com.jalvivex.calendar.widget.render.WidgetRenderer;
import com.jalvivex.vera.calendarwidgets.R;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class TodayWidgetSettingsActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, pub.devrel.easypermissions.b.a {

  /**
   * Static counter shared by all instances, so each activity takes a distinct loaderId when it is
   * constructed.
   */
  private static AtomicInteger loaderIdSource = new AtomicInteger();
  private WidgetRenderer renderer = null;
  private boolean paused = false;
  private String timeZoneId = null;
  /**
   * Event records from the last accepted load; null when nothing has loaded or the cursor had no
   * rows, which redrawPreview draws as zero events.
   */
  private List<Object> events = null;
  /**
   * Instances URI of the most recently created loader; onLoadFinished drops any result whose URI
   * differs from it.
   */
  private Uri queryUri;

  /**
   * Stays -1 if the intent has no extras; otherwise readAppWidgetId sets it to the extra's value
   * or to INVALID_APPWIDGET_ID.
   */
  protected int appWidgetId = -1;

  private ImageButton okButton = null;
  private ImageButton cancelButton = null;
  private ImageView previewView = null;
  private SeekBar scaleSeekBar = null;
  private SeekBar bubbleSeekBar = null;
  private SeekBar ySeekBar = null;
  private SeekBar alphaSeekBar = null;
  private TextView alphaValueLabel = null;

  private CursorLoader cursorLoader;

  @Override
  public void c(int requestCode, List<String> list) {}

  @Override
  public void e(int i, List<String> list) {}

  // Snapshot of the widget's preview settings, used to detect changes before saving.
  private class Settings {

    int scale;
    int bubbleScale;
    /**
     * Transparency on 0..255: the preview's view alpha is 255 minus this, so 0 is fully opaque.
     */
    int alpha;
    /**
     * Signed offset where 0 puts the y bar at its midpoint.
     */
    int yOffset;

    int leftInset;
    int topInset;

    String calendarIds;

    int spareFirst;
    int spareSecond;
    int spareThird;
    int spareFourth;
    int spareFifth;

    @Override
    public Settings clone() {
      Settings settings = new Settings();
      settings.leftInset = leftInset;
      settings.topInset = topInset;
      settings.alpha = alpha;
      settings.yOffset = yOffset;
      settings.spareFirst = spareFirst;
      settings.scale = scale;
      settings.bubbleScale = bubbleScale;
      settings.spareSecond = spareSecond;
      settings.spareFourth = spareFourth;
      settings.spareFifth = spareFifth;
      settings.spareThird = spareThird;
      settings.calendarIds = calendarIds;

      return settings;
    }

    /**
     * Compares only the two insets, y offset, alpha, scale and bubble scale; calendarIds and the
     * spare fields play no part in the result.
     */
    public boolean isSameAs(Settings settings) {
      if (settings.leftInset != leftInset) {
        return false;
      }
      if (settings.topInset != topInset) {
        return false;
      }
      if (settings.yOffset != yOffset) {
        return false;
      }
      if (settings.alpha != alpha) {
        return false;
      }
      if (settings.scale != scale) {
        return false;
      }
      if (settings.bubbleScale != bubbleScale) {
        return false;
      }

      return true;
    }
  }

  /**
   * settings is the working copy edited by the UI, and savedSettings holds the values read from
   * preferences and serves as the baseline for settingsChanged. The listeners treat a null
   * settings as not yet loaded.
   */
  private Settings settings = null;
  private Settings savedSettings = null;

  private SharedPreferences prefs = null;

  final int loaderId = loaderIdSource.incrementAndGet();

  private Handler handler = null;

  /**
   * Reports RESULT_OK with the widget id as the configuration result, then reads all four bars
   * into settings. The values are persisted and the widget updated only if they differ from the
   * loaded ones; the activity finishes either way.
   */
  private void saveSettings() {
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(RESULT_OK, resultValue);

    settings.scale = scaleSeekBar.getProgress();
    settings.bubbleScale = bubbleSeekBar.getProgress();
    // Maps 0..100 percent to 0..255 with integer arithmetic, e.g. progress 50 gives 12750 / 100 =
    // 127.
    settings.alpha = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);
    // Centres the bar on zero: with max 200, progress 130 stores 30 and progress 0 stores -100.
    settings.yOffset = ySeekBar.getProgress() - ySeekBar.getMax() / 2;

    if (settingsChanged()) {
      // Keys are per widget, e.g. id 7 gives appwidget7_today_scale; loadSettings reads the same
      // four keys.
      String scaleKey = String.format("appwidget%d_today_scale", appWidgetId);
      String bubbieScaleKey = String.format("appwidget%d_today_bubble_scale", appWidgetId);
      String alphaKey = String.format("appwidget%d_today_widget_alpha", appWidgetId);
      String yOffsetKey = String.format("appwidget%d_today_y_offset", appWidgetId);

      SharedPreferences.Editor editor = prefs.edit();

      editor.putInt(scaleKey, settings.scale);
      editor.putInt(bubbieScaleKey, settings.bubbleScale);
      editor.putInt(alphaKey, settings.alpha);
      editor.putInt(yOffsetKey, settings.yOffset);
      // commit writes synchronously, so the values are stored before the update broadcast is sent.
      editor.commit();

      sendWidgetUpdate();
    }
    finish();
  }

  /**
   * On API 15 and up the code uses CalendarContract columns and URIs; older releases use the
   * legacy selected column and a literal instances URI.
   */
  private static boolean isIcsOrNewer() {
    return Build.VERSION.SDK_INT >= 15;
  }

  /**
   * Builds the SQL WHERE clause for the instances query. With calendarIds null it selects visible
   * calendars; otherwise calendarIds is inserted verbatim into an IN list, e.g. "3,5" gives
   * calendar_id in (3,5). When excludeDeclined is true, an and-ed SELF_ATTENDEE_STATUS test drops
   * events the user declined.
   */
  public static String buildSelection(boolean excludeDeclined,
      String calendarIds) {

    StringBuilder sb = new StringBuilder();

    if (excludeDeclined) {
      if (isIcsOrNewer()) {
        sb.append(calendarIds == null ? CalendarContract.Calendars.VISIBLE + " = 1 and " :
            CalendarContract.Events.CALENDAR_ID + " in (" + calendarIds + ") and ");
        sb.append(CalendarContract.Events.SELF_ATTENDEE_STATUS + " !=" +
            CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
      } else {
        sb.append((calendarIds == null ? "selected = 1 and " :
            CalendarContract.Events.CALENDAR_ID + " in (" + calendarIds + ") and ") +
            CalendarContract.Events.SELF_ATTENDEE_STATUS + " !=" +
            CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
      }
    } else {
      sb.append(isIcsOrNewer() ? (calendarIds == null ? CalendarContract.Calendars.VISIBLE + " = 1"
          : CalendarContract.Events.CALENDAR_ID + " in (" + calendarIds + ")")
          :
          (calendarIds == null ? "selected = 1"
              : CalendarContract.Events.CALENDAR_ID + " in (" + calendarIds + ")"));
    }

    return sb.toString();
  }

  /**
   * Appends start and end millis as path segments, covering now up to the next local midnight.
   * Each call yields a new URI, which is what lets onLoadFinished tell a fresh load from a stale
   * one.
   */
  private Uri buildInstancesUri() {
    java.util.Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    calendar.setTimeInMillis(getNowMillis());
    long start = getNowMillis();
    long end = getNextDayStartMillis();

    return Uri.withAppendedPath(getInstancesBaseUri(),
        Long.toString(start) + "/" + Long.toString(end));
  }

  /**
   * Adding one to DAY_OF_MONTH relies on the lenient Calendar rolling over, e.g. 31 January
   * becomes 1 February; the time is then cleared to midnight in timeZoneId.
   */
  private long getNextDayStartMillis() {
    java.util.Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));

    calendar.setTimeInMillis(System.currentTimeMillis());

    calendar.set(java.util.Calendar.DAY_OF_MONTH,
        calendar.get(java.util.Calendar.DAY_OF_MONTH) + 1);
    calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
    calendar.set(java.util.Calendar.MINUTE, 0);
    calendar.set(java.util.Calendar.SECOND, 0);
    calendar.set(java.util.Calendar.MILLISECOND, 0);

    return calendar.getTimeInMillis();
  }

  private long getNowMillis() {
    return System.currentTimeMillis();
  }

  /**
   * Both URIs take the start/end segments appended by buildInstancesUri.
   */
  private Uri getInstancesBaseUri() {
    if (isIcsOrNewer()) {
      return CalendarContract.Instances.CONTENT_URI;
    } else {
      return Uri.parse("content://com.android.calendar/instances/when");
    }
  }

  private boolean settingsChanged() {
    return !settings.isSameAs(savedSettings);
  }

  /**
   * yOffset is read here and applied to the y bar on the first preview draw. setProgress fires the
   * seek bar listeners while settings is still null, so they return early. That is why settings is
   * cloned last.
   */
  private void loadSettings() {

    savedSettings = new Settings();

    String scaleKey = String.format("appwidget%d_today_scale", appWidgetId);
    String bubbieScaleKey = String.format("appwidget%d_today_bubble_scale", appWidgetId);
    String alphaKey = String.format("appwidget%d_today_widget_alpha", appWidgetId);
    String yOffsetKey = String.format("appwidget%d_today_y_offset", appWidgetId);

    // Defaults when nothing is stored: both scales 80, alpha 0 (an opaque preview) and offset 0.
    savedSettings.scale = prefs.getInt(scaleKey, 80);
    savedSettings.bubbleScale = prefs.getInt(bubbieScaleKey, 80);
    savedSettings.alpha = prefs.getInt(alphaKey, 0);
    savedSettings.yOffset = prefs.getInt(yOffsetKey, 0);
    // Converts stored 0..255 back to percent, e.g. 127 * 100 / 255.0 = 49.8, ceil 50, which
    // round-trips the 50 saved by saveSettings.
    int alphaP = (int) Math.ceil(savedSettings.alpha * 100 / 255.0);

    scaleSeekBar.setProgress(savedSettings.scale);
    bubbleSeekBar.setProgress(savedSettings.bubbleScale);
    alphaSeekBar.setProgress(alphaP);

    settings = savedSettings.clone();
    renderer.scale = savedSettings.scale;
    renderer.bubbleScale = savedSettings.bubbleScale;
    renderer.yOffset = savedSettings.yOffset;
    previewView.setAlpha(255 - savedSettings.alpha);
  }

  /**
   * Returns null rather than an empty list when the cursor is null or has no rows; otherwise it
   * returns one EventRecord per row, in the loader's sort order.
   */
  private List<Object> readEvents(Cursor cursor) {

    if (cursor == null || !cursor.moveToFirst()) {
      return null;
    }

    List<Object> events = new ArrayList<Object>();

    cursor.moveToFirst();
    do {

      EventRecord eventRecord = new EventRecord();
      EventCursorUtils.fillEventFromCursor(eventRecord, this, cursor);

      events.add(eventRecord);
    } while (cursor.moveToNext());

    return events;
  }

  private void createRenderer() {
    renderer = new WidgetRenderer();
  }

  /**
   * Declined events are always excluded; the working settings' calendarIds picks the calendars,
   * and null means visible calendars.
   */
  private String getSelection() {
    return TodayWidgetSettingsActivity.buildSelection(true, settings.calendarIds);
  }

  /**
   * Renders at the widget's current size into a fresh transparent bitmap, passing the event count
   * and today's day of month in timeZoneId. The renderer is marked dirty before each draw.
   */
  private void redrawPreview() {

    int width = CalendarTodayWidgetProvider.getWidgetWidth(this, appWidgetId);
    int height = CalendarTodayWidgetProvider.getWidgetHeight(this, appWidgetId);

    Bitmap bitmap = Bitmap.createBitmap(width,
        height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.TRANSPARENT);

    int numberOfEvents = events == null ? 0 : events.size();

    java.util.Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));

    calendar.setTimeInMillis(System.currentTimeMillis());

    renderer.dirty = true;
    renderer.draw(this, canvas, width, height, numberOfEvents,
        calendar.get(java.util.Calendar.DAY_OF_MONTH));

    previewView.setImageBitmap(bitmap);

    // The usable y range comes from the draw that just happened, so the bar's max is refreshed
    // after every draw.
    int maxY = renderer.getMaxYOffset();

    // The y bar is set from the saved offset only on the first draw, so later redraws keep the
    // user's position.
    if (!defaultProgressSet) {
      ySeekBar.setMax(maxY);
      ySeekBar.setProgress(maxY / 2 + savedSettings.yOffset);
      defaultProgressSet = true;
    }
    ySeekBar.setMax(maxY);
  }

  /**
   * The listeners only drive the renderer and preview; except for alpha, saveSettings reads the
   * bars back itself. Each bar listener returns early while settings is null, which is the case
   * during loadSettings' setProgress calls.
   */
  private void bindListeners() {

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveSettings();
      }
    });

    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (settings == null || renderer == null) {
          return;
        }

        renderer.scale = progress;
        redrawPreview();
      }
    });

    bubbleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (settings == null || renderer == null) {
          return;
        }

        renderer.bubbleScale = progress;
        redrawPreview();
      }
    });

    ySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {
        if (settings == null || renderer == null) {
          return;
        }

        // The seek bar's midpoint is a zero offset.
        int delta = progress - seekBar.getMax() / 2;
        renderer.yOffset = delta;

        redrawPreview();
      }
    });

    alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser) {

        // The label updates before the null check, so it also shows the initial percentage set by
        // loadSettings.
        alphaValueLabel.setText(Integer.toString(progress) + "%");

        if (settings == null || renderer == null) {
          return;
        }

        // Unlike the other bars, alpha is written into settings at once; saveSettings recomputes
        // it the same way.
        settings.alpha = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);

        int alpha = 255 - settings.alpha;
        previewView.setAlpha(alpha);
      }
    });
  }

  /**
   * Requested together; onRequestPermissionsResult looks only at the first result, READ_CALENDAR.
   */
  final String[] permissions = new String[] { Manifest.permission.READ_CALENDAR,
      Manifest.permission.WRITE_CALENDAR };

  @TargetApi(23)
  private boolean requestPermissionIfNeeded() {

    if (!CalendarUtils.hasCalendarPermissions(this)) {
      // Request code 100 must match the check in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, permissions,
          100);
      return true;
    }

    return false;
  }

  /**
   * Explicit broadcast to the provider class, carrying this widget's id.
   */
  private void sendWidgetUpdate() {
    Intent intent = new Intent();
    intent.setClass(this, CalendarTodayWidgetProvider.class);
    intent.setAction("com.android.calendar.APPWIDGET_UPDATE");
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

    sendBroadcast(intent);
  }

  protected void readAppWidgetId() {
    Intent i = getIntent();

    if (i != null && i.getExtras() != null) {
      Bundle extras = i.getExtras();

      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
          AppWidgetManager.INVALID_APPWIDGET_ID);

      // Writes the resolved id back into the intent, so later reads see INVALID_APPWIDGET_ID
      // instead of a missing extra.
      i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    }
  }

  /**
   * The handler is created on first use; each call posts one more run of reloadTask after 100 ms.
   */
  public void scheduleReload() {
    if (handler == null) {
      handler = new Handler();
    }
    handler.postDelayed(reloadTask, 100);
  }

  /**
   * Restarts the loader only when one has been created, the activity is not paused and permissions
   * are held. Exceptions are swallowed, so a failed restart leaves the current events and preview
   * unchanged.
   */
  private final Runnable reloadTask = new Runnable() {
    @Override
    public void run() {
      // The lock is the Runnable itself, the same object onCreateLoader and onLoadFinished lock
      // on.
      synchronized (this) {
        if (cursorLoader == null) {
          return;
        }

        if (paused) {
          return;
        }

        try {
          if (CalendarUtils.hasCalendarPermissions(TodayWidgetSettingsActivity.this)) {
            getSupportLoaderManager().restartLoader(loaderId, null,
                TodayWidgetSettingsActivity.this);
          }
        } catch (Exception e) {
        }
      }
    }
  };

  /**
   * Queries from now until midnight, sorted by begin, then by end descending so that longer events
   * come first among equal begins, then by title. Updates are throttled to at most one per 500 ms.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    synchronized (reloadTask) {

      queryUri = buildInstancesUri();

      String selection = getSelection();

      CursorLoader loader = new CursorLoader(
          this, queryUri, EventCursorUtils.getEventProjection(),
          selection, null, "begin ASC, end DESC, title ASC");

      loader.setUpdateThrottle(500);
      return loader;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    synchronized (reloadTask) {

      CursorLoader cursorLoader = (CursorLoader) loader;

      // With no recorded query, adopting the loader's own URI makes this result accepted.
      if (queryUri == null) {
        queryUri = cursorLoader.getUri();
      }

      // Ignore results from a loader started for an older query.
      if (cursorLoader.getUri().compareTo(queryUri) != 0) {
        return;
      }

      events = readEvents(data);
      redrawPreview();
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  protected void findViews() {

    okButton = (ImageButton) findViewById(R.id.ok);
    cancelButton = (ImageButton) findViewById(R.id.cancel);
    previewView = (ImageView) findViewById(R.id.today_widget_preview);
    scaleSeekBar = (SeekBar) findViewById(R.id.scaleSeekBar);
    bubbleSeekBar = (SeekBar) findViewById(R.id.bubbleSeekBar);
    ySeekBar = (SeekBar) findViewById(R.id.ySeekBar);
    alphaSeekBar = (SeekBar) findViewById(R.id.alphaSeekBar);
    alphaValueLabel = (TextView) findViewById(R.id.alphaValue);
  }

  /**
   * Set once the first preview draw has positioned the y bar from savedSettings.yOffset.
   */
  private boolean defaultProgressSet = false;

  /**
   * Order matters here: views are found before listeners are bound, the renderer exists before
   * loadSettings writes into it, and loadSettings runs before the loader so that getSelection sees
   * a non-null settings.
   */
  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    if (q() != null) {
      q().k();
    }

    if (DeviceUtils.isLollipopOrLater()) {
      getWindow().setStatusBarColor(0xFF303030);
    }

    setContentView(R.layout.activity_today_widget_settings);

    readAppWidgetId();
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
    }

    prefs = CalendarUtils.getSharedPreferences(this);
    timeZoneId = CalendarUtils.getTimeZone(this, null);

    findViews();
    bindListeners();
    createRenderer();
    loadSettings();

    // Without permissions no loader is created here; onRequestPermissionsResult creates it once
    // access is granted.
    if (CalendarUtils.hasCalendarPermissions(this)) {
      cursorLoader = (CursorLoader) getSupportLoaderManager().initLoader(
          loaderId, null, this);
    } else {
      requestPermissionIfNeeded();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared so that scheduled reloads run again.
    paused = false;
  }

  @SuppressLint("MissingSuperCall")
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    // Only request code 100 with at least one result is handled; a denial leaves everything as it
    // was.
    if (requestCode == 100 && grantResults != null && grantResults.length > 0) {
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (cursorLoader == null) {
          cursorLoader = (CursorLoader) getSupportLoaderManager().initLoader(
              loaderId, null, this);
        } else {
          scheduleReload();
        }
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Makes pending reloadTask runs return without restarting the loader.
    paused = true;
  }
}
