package com.jalvivex.calendar.widget;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.android.calendar.Utils;
import com.android.calendar.event.DurationUtils;
import com.android.calendar.holidays.HolidaysCalendarFragment;
import com.android.calendar.selectcalendars.SelectVisibleCalendarsFragment;
import com.android.calendar.widget.controls.WidgetDrawView;
import com.android.vending.billing.util.UpgradeHelper;
import com.google.android.material.tabs.TabLayout;
import com.jalvivex.calendar.widget.common.WidgetSettings;
import com.jalvivex.calendar.widget.common.WidgetSettingsStore;
import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.domain.CalendarEvent;
import com.jalvivex.vera.domain.Event;
import com.michaelflisar.changelog.ChangelogBuilder;
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter;

import common.shared.app.billing.BillingHelper;
import common.shared.app.imaging.BlurTask;
import common.shared.app.utils.DisplayUtils;
import common.shared.app.utils.EventUtils;
import common.shared.app.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides being the settings screen, the activity is the callback target for billing, the events
 * loader, the blur task, the holidays fragment and the duration time picker; the time picker, its
 * cancel and its dismiss callbacks all end by setting durationSpinner.
 */
public class CalendarWidgetSettingsActivity extends AppCompatActivity
    implements BillingHelper.Listener, LoaderManager.LoaderCallbacks<Cursor>, BlurTask.Callback,
    pub.devrel.easypermissions.b_2.a_2, HolidaysCalendarFragment.Listener,
    TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener,
    DialogInterface.OnCancelListener {
  /**
   * Read only by loadSettingsIntoViews, which dumps currentSettings when it is true; nothing in
   * this class sets it.
   */
  private static boolean debugMode;
  /**
   * Shared by every instance in the process; each activity takes the next value when it is
   * constructed (1, 2, 3, ...), so two settings screens alive at once register different loader
   * ids with their loader managers.
   */
  private static AtomicInteger nextLoaderId = new AtomicInteger();

  private static int lastRequestCode = 12;
  final int loaderId = nextLoaderId.incrementAndGet();
  /**
   * Requested with request code 200; onRequestPermissionsResult then starts the blur of the
   * background image when the first result is granted.
   */
  final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
  /**
   * Requested together with request code 100; onRequestPermissionsResult looks only at the first
   * grant result, the read permission, when deciding to start or restart the events loader.
   */
  final String[] calendarPermissions = {
      "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};
  /**
   * Maps a spinner index to a java.util.Calendar day constant: 0 is Monday, 1 Saturday, 2 Sunday.
   * setupWeekStartSpinner, the week-start listener and saveAndFinish all index this array, so its
   * order must match weekStartNames.
   */
  final int[] weekStartValues = new int[] {Calendar.MONDAY, Calendar.SATURDAY, Calendar.SUNDAY};
  protected LinearLayout headerColorPanelGroup;
  protected ColorPanelView headerColorPanel;
  protected LinearLayout headerSpinnerGroup;
  protected LinearLayout todayHighlightColorGroup;
  protected AppCompatSpinner todayHighlightSpinner;
  protected ColorPanelView todayColorPanel;
  protected LinearLayout eventDurationUtcGroup;
  protected SwitchCompat utcCheckbox;
  protected AppCompatSpinner headerSpinner;
  protected AppCompatSpinner durationSpinner;
  protected AppCompatSpinner weekStartSpinner;
  protected LinearLayout typeGroup;
  protected LinearLayout widgetSizeTrackingGroup;
  protected AppCompatSpinner widgetSizeSpinner;
  protected AppCompatSpinner typeSpinner;
  protected LinearLayout colorSchemesGroup;
  protected LinearLayout dayLabelsBgColorGroup;
  protected LinearLayout weekNumberBgColorGroup;
  protected LinearLayout primaryMonthColorGroup;
  protected LinearLayout secondaryMonthColorGroup;
  protected SwitchCompat adjustColorCheckbox;
  protected SwitchCompat drawRoundRectCheckbox;
  protected SwitchCompat drawNonAlldayEventAsRectCheckbox;
  protected SwitchCompat highlightMultiweekEventsCheckbox;
  protected SwitchCompat useArrowEdgeCheckbox;
  protected AppCompatButton upgradeButton;
  protected AppCompatButton calendarsToDisplayButton;
  protected AppCompatButton addHolidaysCalendarButton;
  protected View upgradeButtonDivider;
  protected ImageButton okButton;
  protected ImageButton cancelButton;
  protected LinearLayout useLtrGroup;
  protected LinearLayout useLtrArrowsGroup;
  protected SwitchCompat useLtrCheckbox;
  protected SwitchCompat useLtrArrowCheckbox;
  protected SwitchCompat showWeekNumberCheckbox;
  protected SwitchCompat showLunarDateCheckbox;
  protected SwitchCompat fadeSideMonthsCheckbox;
  protected SwitchCompat showVerticalLineCheckbox;
  protected SwitchCompat showSaturdayCheckbox;
  protected SwitchCompat showSundayCheckbox;
  protected SwitchCompat hideDeclinedEventsCheckbox;
  protected AppCompatSeekBar alphaSeekBar;
  protected TextView alphaValue;
  protected TextView headerRadiusValue;
  protected TextView blurValue;
  protected SeekBar headerSeekBar;
  protected SeekBar blurSeekBar;
  protected SeekBar dateSeekBar;
  protected TextView dateSizeValue;
  protected SwitchCompat startHourCheckbox;
  protected SeekBar titleSeekBar;
  protected TextView titleSizeValue;
  protected ColorPanelView headerTextColorPanel;
  protected ColorPanelView dayOfWeekTextColorPanel;
  protected ColorPanelView dayOfWeekBgColorPanel;
  protected ColorPanelView weekNumberTextColorPanel;
  protected ColorPanelView weekNumberBgColorPanel;
  protected ColorPanelView primaryMonthColorPanel;
  protected ColorPanelView secondaryMonthColorPanel;
  protected ColorPanelView weekdayColorPanel;
  protected ColorPanelView saturdayColorPanel;
  protected ColorPanelView sundayColorPanel;
  protected ColorPanelView holidayColorPanel;
  protected ColorPanelView alldayColorPanel;
  protected ColorPanelView nonAlldayColorPanel;
  protected LinearLayout headerRadiusContainer;
  protected LinearLayout blurContainer;
  protected AppCompatSpinner colorSchemeSpinner;
  protected AppCompatSpinner themeSpinner;
  protected AppCompatSpinner tapSpinner;
  /**
   * Parallel to durationLabels: entry i is the duration in minutes shown by label i.
   * setupDurationSpinner appends Integer.MAX_VALUE as a last entry paired with the custom-duration
   * label.
   */
  protected ArrayList<Integer> durationValues;
  protected ArrayList<String> durationLabels;
  /**
   * Stays -1 until initViews or readIntentExtras reads the id from the launching intent; every
   * per-widget preference key is built from it.
   */
  protected int appWidgetId = -1;
  /**
   * The URI of the most recent query built by onCreateLoader; onLoadFinished compares each
   * result's URI against it to drop stale loads.
   */
  private Uri instancesUri;
  private String timeZoneId = null;
  private StringBuilder timeStringBuilder;
  private Formatter dateFormatter;
  private TimePickerDialog timePickerDialog;
  private int widgetWidth;
  private int widgetHeight = 0;
  private RelativeLayout rootLayout = null;
  private TextView titleText = null;
  private ImageView todayIcon = null;
  private ImageView settingIcon = null;
  private ImageView backgroundImage = null;
  private ImageView skinImage = null;
  private ImageView nextIcon = null;
  private ImageView prevIcon = null;
  private ImageView headerBgImage = null;
  private ImageView footerBgImage = null;
  private WidgetDrawView drawView = null;
  private TabLayout tabLayout;
  private FrameLayout generalTab;
  private FrameLayout themeTab;
  private FrameLayout advancedTab;
  private CalendarRenderer widgetRenderer = null;
  /**
   * Set when a change must reach the widget even if hasSettingsChanged reports none, such as a new
   * color scheme or a granted calendar permission; saveAndFinish then still broadcasts an update.
   */
  private boolean needsRefresh = false;
  /**
   * True between onPause and onResume; the blur callback and the loader restart task do nothing
   * while it is set.
   */
  private boolean isPaused = false;
  private String[] themeNames = null;
  private String[] colorSchemeNames = null;
  private String[] todayHighlightNames = null;
  private String[] weekStartNames = null;
  private String[] themeColorNames = null;
  private String[] widgetSizeNames = null;
  private String[] tapActionNames = null;
  private String defaultVisibilityLabel;
  private SharedPreferences prefs = null;
  protected boolean isTablet = false;
  /**
   * The settings as loaded from WidgetSettingsStore; it is the baseline for hasSettingsChanged and
   * the source for restoring controls.
   */
  private WidgetSettings savedSettings = null;
  /**
   * A clone of savedSettings made at the end of loadSettingsIntoViews; every listener edits it,
   * and the renderer holds the same object, so a change shows on the next preview draw without
   * copying.
   */
  private WidgetSettings currentSettings = null;
  private ComponentName widgetComponent;
  /**
   * True when the intent carried launchedFromWidget; it decides whether a save is forced and how
   * onPause treats an unconfigured widget id.
   */
  private boolean launchedFromWidget = false;
  private boolean isWeekWidget = false;
  /**
   * layoutReady is set by the first global layout pass; initialized guards initializePreview so it
   * runs exactly once, whichever path gets there second.
   */
  private boolean layoutReady = false;
  private boolean initialized = false;
  private String[] weekCountLabels = null;
  private SelectVisibleCalendarsFragment visibleCalendarFragment = null;
  private HolidaysCalendarFragment holidaysCalendarFragment = null;
  private boolean calendarsVisible = false;
  private int previousWidgetType = -1;
  private List<Event> calendarEvents = null;
  /**
   * Cached result of the last blur; getBlurredBitmap returns it and starts a new blur only while
   * it is null.
   */
  private Bitmap backgroundBitmap = null;
  private CursorLoader calendarLoader;
  private Handler handler = null;
  /**
   * Posted by restartLoaderDelayed with a 100 ms delay to re-run the events query with the current
   * settings.
   */
  private final Runnable loaderRestartTask = new Runnable() {
    @Override
    public void run() {
      // This lock is the Runnable object itself, the same one onCreateLoader and onLoadFinished
      // synchronize on, so a restart cannot interleave with building a new query URI or with
      // consuming its results.
      synchronized (this) {
        // Runs only when a loader was created earlier, the screen is not paused and calendar
        // permission is still held; any exception from the restart is dropped, leaving the last
        // loaded events in the preview.
        if (null != calendarLoader) {
          if (isPaused == false) {
            try {
              if (Utils.hasCalendarPermissions(CalendarWidgetSettingsActivity.this)) {
                getSupportLoaderManager().b(CalendarWidgetSettingsActivity.this.loaderId, null,
                    CalendarWidgetSettingsActivity.this);
              }
            } catch (Exception e) {
            }
          }
        }
      }
    }
  };
  /**
   * Separate from handler: this one carries only the debounced blur refresh, so onPause can cancel
   * it without touching loader restarts.
   */
  final Handler uiHandler = new Handler();
  /**
   * Debounced from the blur seek bar: each drag step removes the pending copy and posts a new one
   * 500 ms later, so only the last value of a drag starts a blur.
   */
  Runnable pendingRefresh = new Runnable() {
    @Override
    public void run() {
      // Before the first layout pass the root has no size, and a blur of a zero-sized area would
      // be useless, so the refresh is skipped.
      if (widgetWidth <= 0 || widgetHeight <= 0) {
        return;
      }
      startBlurTask();
    }
  };
  /**
   * The blur in flight, if any; startBlurTask cancels it before starting a new one so an older
   * result cannot arrive after a newer request.
   */
  private BlurTask bitmapTask = null;
  // for In-app Billing (IAB)
  private BillingHelper activityDelegate;

  /**
   * Sets the renderer's event inset, spacing and alpha for the current theme, with sizes given in
   * dp and converted to pixels; for example theme 3 uses a 3 dp inset, 4 dp spacing and alpha 127.
   * Themes 7 and 8 set no alpha, and an unknown theme changes nothing before applyRendererTheme.
   */
  private void applyThemeDimensions() {
    switch (currentSettings.theme) {
      case 0:
        widgetRenderer.setEventInset(0);
        widgetRenderer.setEventAlpha(255);
        break;
      case 1:
        widgetRenderer.setEventInset(0);
        widgetRenderer.setEventAlpha(255);
        widgetRenderer.setEventAlpha(127);
        break;
      case 2:
        widgetRenderer.setEventInset(0);
        widgetRenderer.setEventSpacing(DisplayUtils.dpToPx(this, 3));
        widgetRenderer.setEventAlpha(127);
        break;
      case 3:
        widgetRenderer.setEventInset(DisplayUtils.dpToPx(this, 3));
        widgetRenderer.setEventSpacing(DisplayUtils.dpToPx(this, 4));
        widgetRenderer.setEventAlpha(127);
        break;
      case 4:
        widgetRenderer.setEventInset(DisplayUtils.dpToPx(this, 2.8));
        widgetRenderer.setEventSpacing(DisplayUtils.dpToPx(this, 4));
        widgetRenderer.setEventAlpha(127);
        break;
      case 5:
        widgetRenderer.setEventInset(0);
        widgetRenderer.setEventSpacing(DisplayUtils.dpToPx(this, 6));
        widgetRenderer.setEventAlpha(255);
        break;
      case 6:
        widgetRenderer.setEventInset(0);
        widgetRenderer.setEventSpacing(DisplayUtils.dpToPx(this, 7));
        widgetRenderer.setEventAlpha(255);
        break;
      case 7:
      case 8:
        widgetRenderer.setEventInset(0);
        widgetRenderer.setEventSpacing(DisplayUtils.dpToPx(this, 1));
        break;
      default:
    }
    // Called after the switch so the renderer's mode is set after every dimension change,
    // whichever theme was chosen.
    applyRendererTheme(currentSettings.theme);
  }

  /**
   * The header tint applies only to theme 0, which draws a colored header image; in every theme
   * the arrows, today and settings icons and the title take the header text color.
   */
  private void applyHeaderColors() {
    if (currentSettings.theme == 0) {
      headerBgImage.setColorFilter(currentSettings.headerColor);
    }
    nextIcon.setColorFilter(currentSettings.headerTextColor);
    prevIcon.setColorFilter(currentSettings.headerTextColor);

    todayIcon.setColorFilter(currentSettings.headerTextColor);
    settingIcon.setColorFilter(currentSettings.headerTextColor);
    titleText.setTextColor(currentSettings.headerTextColor);
  }

  /**
   * Restores the background from the stored settings at first display, unlike
   * applyThemeBackground, which resets skins when the user picks a new theme.
   */
  private void applyBackground() {
    // Transparency runs 0 to 255 and alpha is its complement: transparency 0 gives a fully opaque
    // 255, transparency 255 gives alpha 0.
    int alpha = 255 - currentSettings.transparency;
    applySavedColors();
    switch (currentSettings.theme) {
      case 0:
        headerBgImage.setAlpha(alpha);
        colorSchemeSpinner.setTag(savedSettings.colorScheme);
        colorSchemeSpinner.setSelection(savedSettings.colorScheme);
        break;
      case 1:
      case 2:
        // savedSettings.skin holds a drawable resource id, while the spinner needs 0, 1 or 2;
        // getSkinPosition converts it, and getSkinResource turns the position back into a drawable
        // for the image.
        int position = savedSettings.skin;
        // convert the saved skin to a spinner index
        position = getSkinPosition(savedSettings.theme, position);
        headerSpinner.setTag(position);
        headerSpinner.setSelection(position);
        backgroundImage.setImageResource(getSkinResource(position));
        break;
      case 3:
        backgroundImage.setImageResource(R.drawable.darkness);
        backgroundImage.setAlpha(alpha);
        break;
      case 4:
        backgroundImage.setImageResource(R.drawable.brightness);
        backgroundImage.setAlpha(alpha);
        break;
      case 5:
        backgroundImage.setImageResource(R.drawable.modern);
        backgroundImage.setAlpha(alpha);
        break;
      case 6:
        backgroundImage.setImageResource(R.drawable.classic);
        backgroundImage.setAlpha(alpha);
        break;
      case 7:
        backgroundImage.setImageBitmap(getBlurredBitmap());
        skinImage.setImageResource(R.drawable.blur);
        backgroundImage.setAlpha(alpha);
        skinImage.setAlpha(alpha);
        break;
      case 8:
        backgroundImage.setImageBitmap(getBlurredBitmap());
        skinImage.setImageResource(R.drawable.translucent_dark);
        backgroundImage.setAlpha(alpha);
        skinImage.setAlpha(alpha);
        break;
      default:
    }
  }

  /**
   * Runs once, when both the measured layout and the loaded settings exist. The skin spinner
   * adapter is set in updateHeaderSpinner before applyBackground selects a position in it, and
   * updatePreview comes last so it draws with the final dimensions and colors.
   */
  private void initializePreview() {
    boolean debug = debugMode;

    updateThemeViews();

    applyThemeDimensions();

    checkStoragePermission();

    updateHeaderSpinner();

    applyBackground();

    updatePreview();
  }

  /**
   * Panel visibility follows savedSettings.theme, but the colors shown come from currentSettings,
   * which at first display is its clone.
   */
  private void applySavedColors() {
    updateColorPanels(savedSettings.theme);
    applyHeaderColors();
  }

  /**
   * @return true if settings reserved for the premium version are in use
   */
  private boolean hasPremiumSettings() {
    // Only a standalone build checks anything; otherwise the method returns false and nothing is
    // gated at save. A premium theme (3 and above), the start-hour or rectangle options, any event
    // color other than white, multi-week highlighting, or a hidden Saturday or Sunday each counts
    // as paid-only.
    if (Utils.isStandaloneApp(this)) {
      // themes
      if (isPremiumTheme(currentSettings.theme)) return true;
      else if (startHourCheckbox.isChecked()) return true;
      else if (drawNonAlldayEventAsRectCheckbox.isChecked()) return true;
      else if (alldayColorPanel.getColor() != Color.WHITE) return true;
      else if (nonAlldayColorPanel.getColor() != Color.WHITE) return true;
      else if (highlightMultiweekEventsCheckbox.isChecked()) return true;
      else if (showSaturdayCheckbox.isChecked() != true) return true;
      else if (showSundayCheckbox.isChecked() != true) return true;
    }
    return false;
  }

  /**
   * Appends the grid's start and end times in milliseconds to the instances base URI, giving
   * instances/when/<gridStart>/<gridEnd>, so the provider returns only instances that overlap the
   * displayed grid.
   */
  private Uri buildInstancesUri() {
    String timeZone = Utils.getTimeZone(this, null);
    Time time = new Time(timeZone);
    long begin = getStartMillis();
    time.set(begin);

    // Despite its name, end holds the start of the grid: the first day of the month view or of the
    // week containing the start time, per getGridStart.
    long end = getGridStart(begin, currentSettings.weekStartDay, appWidgetId);
    long gridEnd = getGridEnd(end);

    Uri newUri = getInstancesBaseUri();

    Uri result = Uri.withAppendedPath(newUri, Long.toString(end) + "/" + Long.toString(gridEnd));
    return result;
  }

  /**
   * Only when not running as the standalone app, the purchase is announced by broadcast and toast,
   * the upgrade button is hidden, and a theme held in previousWidgetType is put back.
   */
  private void onPremiumPurchased() {
    if (!Utils.isStandaloneApp(this)) {
      Intent broadcast = new Intent();
      broadcast.setAction("com.android.calendar.PREMIUM_VERSION_PURCHASED");
      sendBroadcast(broadcast);
      Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show();
      setUpgradeHidden(true);
      if (this.previousWidgetType != -1) {
        currentSettings.theme = this.previousWidgetType;
      }
      if (upgradeButton != null) upgradeButton.setVisibility(View.GONE);
    }
  }

  /**
   * Recomputes the start day from preferences on every call, so the preview follows a changed
   * timezone or stored start time; renderPreview does nothing until the layout is measured.
   */
  private void updatePreview() {
    WidgetUtils.isDebug();
    String timeZone = Utils.getTimeZone(this, null);
    Time time = new Time(timeZone);
    time.set(getStartMillis());
    renderPreview(this, widgetRenderer, time, this.appWidgetId);
  }

  /**
   * Returns the cached blur if there is one; otherwise it starts a blur and returns null, so the
   * image is cleared until onBlurFinished sets the result.
   */
  private Bitmap getBlurredBitmap() {
    if (backgroundBitmap != null) {
      return backgroundBitmap;
    }
    startBlurTask();
    return null;
  }

  /**
   * Uses the start time stored under "<id>.startTime" when present and the current time when the
   * key holds -1 or is missing, then normalizes it through TimeUtils in the calendar's timezone.
   */
  private long getStartMillis() {
    String timeZone = Utils.getTimeZone(this, null);
    Time time = new Time(timeZone);
    long millis = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);
    if (millis == -1) {
      time.setToNow();
    } else {
      time.set(millis);
    }
    millis = TimeUtils.getNormalizedMillis(time, timeZone);
    return millis;
  }

  /**
   * From API 15 the public CalendarContract instances URI is used; older systems get the
   * provider's URI written out as a literal string.
   */
  @TargetApi(14)
  private Uri getInstancesBaseUri() {
    Uri newUri;
    if (isIceCreamSandwichMr1OrLater()) {
      newUri = CalendarContract.Instances.CONTENT_URI;
    } else {
      newUri = Uri.parse("content://com.android.calendar/instances/when");
    }
    return newUri;
  }

  private int getDefaultWeekCount() {
    return 2;
  }

  /**
   * A six-week grid gets a month-and-year title; shorter grids get a date range from
   * formatWeekRange.
   */
  private String getTitleText() {
    long startMillis = getStartMillis();
    String title = null;
    // standard month time range string
    if (getWeekCount() == 6) {
      int flag = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NO_MONTH_DAY
          | DateUtils.FORMAT_SHOW_YEAR;
      title = Utils.formatDateRange(this, startMillis, startMillis, flag);
    } else {
      Time t = new Time(timeZoneId);
      t.set(startMillis);

      // The builder and formatter are created once and reused; the Formatter appends into the
      // builder, so the builder is cleared before each use.
      if (timeStringBuilder == null) {
        timeStringBuilder = new StringBuilder(50);
      }
      if (dateFormatter == null) {
        dateFormatter = new Formatter(timeStringBuilder, Locale.getDefault());
      }

      timeStringBuilder.setLength(0);
      title = formatWeekRange(t, timeStringBuilder, dateFormatter, appWidgetId);
    }
    return title;
  }

  /**
   * Does nothing without storage permission; onRequestPermissionsResult retries after a grant with
   * code 200.
   */
  private void startBlurTask() {
    if (!hasStoragePermission()) {
      return;
    }
    if (bitmapTask != null) bitmapTask.cancel(true);
    bitmapTask = new BlurTask(this, backgroundImage, this, widgetWidth, widgetHeight);
    int radius = blurSeekBar.getProgress();
    // The blur seek bar can go down to 0, but the task never gets a radius under 5: progress 2
    // becomes radius 5, progress 20 stays 20.
    if (radius < 5) radius = 5;
    bitmapTask.setRadius(radius);
    bitmapTask.execute(new String[0]);
  }

  /**
   * Returns true only when it had to ask, meaning the caller should stop and wait for
   * onRequestPermissionsResult; if both the read and write results equal PERMISSION_GRANTED it
   * asks for nothing and returns false.
   */
  @TargetApi(23)
  private boolean requestCalendarPermissions() {
    boolean showRequestPermissionRationale = false;
    int result = androidx.core.content.b_2.a(this, calendarPermissions[0]);
    int result1 = androidx.core.content.b_2.a(this, calendarPermissions[1]);
    if (result != PackageManager.PERMISSION_GRANTED
        || result1 != PackageManager.PERMISSION_GRANTED) {
      showRequestPermissionRationale = true;
      ActivityCompat.requestPermissions(this, calendarPermissions, 100);
    }
    return showRequestPermissionRationale;
  }

  private boolean hasStoragePermission() {
    return Utils.hasStoragePermission(this);
  }

  /**
   * A width of -1 under "appwidget<id>_explicit_width", or no entry, means no custom size was
   * recorded; any other value enables the third widget-size option.
   */
  private boolean hasExplicitSize() {
    String key = String.format("appwidget%d_explicit_width", appWidgetId);
    int customWidth = prefs.getInt(key, -1);
    return customWidth != -1;
  }

  /**
   * Only the two skinned themes, 1 and 2, use the skin spinner, so only they need its adapter
   * rebuilt.
   */
  private void updateHeaderSpinner() {
    if (currentSettings.theme == 1 || currentSettings.theme == 2) {
      setupSkinSpinner();
    }
  }

  /**
   * API level 15 is the first level that offers CalendarContract and the visible column used by
   * buildSelection.
   */
  public static boolean isIceCreamSandwichMr1OrLater() {
    return Build.VERSION.SDK_INT >= 15;
  }

  /**
   * Returns null while the renderer is not built, which is the case when initViews first sets the
   * title. Otherwise it formats the range from the grid start to the grid end, choosing flags by
   * whether the two ends fall in the same month and year.
   */
  private String formatWeekRange(Time start, StringBuilder stringBuilder, Formatter formatter,
      int refDay) {
    if (widgetRenderer == null) return null;

    int type = currentSettings.weekStartDay;
    long millis = getGridStart(start.toMillis(true), type, refDay);
    long end = getGridEnd(millis);

    int weekday;
    int firstMonth, lastMonth;
    int firstYear, lastYear;

    Time firstDay = new Time(timeZoneId);
    firstDay.set(millis);
    // reset hour/minute/second
    firstDay.second = 0;
    firstDay.minute = 0;
    firstDay.hour = 0;
    // type is a java.util.Calendar day (Sunday 1 to Saturday 7) and Time.weekDay counts from
    // Sunday 0, so type - 1 lines them up. For a Wednesday (3) with a Monday start (2) the offset
    // is 2 and the date moves back two days; for a Sunday (0) with a Saturday start (7) the offset
    // is -6, becomes 1, and moves back to Saturday.
    weekday = firstDay.weekDay - (type - 1);
    // normalize to the beginning of the week
    if (weekday != 0) {
      if (weekday < 0) weekday += 7;
      firstDay.monthDay -= weekday;
      firstDay.normalize(true);
    }
    firstMonth = firstDay.month;
    firstYear = firstDay.year;

    Time lastDay = new Time(timeZoneId);
    lastDay.set(end);

    lastMonth = lastDay.month;
    lastYear = lastDay.year;

    // Same month and year shows plain dates, two months show abbreviated month names, and two
    // years show everything abbreviated; the year test runs last, so it wins when both differ.
    int flag = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
    if (firstMonth != lastMonth) {
      flag = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
    }
    if (firstYear != lastYear) {
      flag = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
    }

    stringBuilder.setLength(0);
    // Formatting goes through the shared formatter, which writes into the builder cleared just
    // above, and the result is turned into a String.
    return DateUtils.formatDateRange(this, formatter, millis, end, flag, timeZoneId).toString();
  }

  /**
   * Builds the WHERE clause for the instances query. With calendars null it keeps calendars
   * flagged visible (selected before API 15); otherwise it keeps the listed ids, so "3,5" gives
   * "calendar_id in (3,5)". When the first argument is true it adds " and selfAttendeeStatus !=2",
   * leaving out rows with status 2.
   */
  private static String buildSelection(boolean showDeclined, String calendars) {
    StringBuilder whereBuilder = new StringBuilder();

    if (showDeclined) {
      if (Build.VERSION.SDK_INT >= 15) {
        // check if calendar is visible
        String calendarsFilter =
            (calendars == null) ? "visible = 1 and " : "calendar_id in (" + calendars + ") and ";
        whereBuilder.append(calendarsFilter);

        whereBuilder.append("selfAttendeeStatus");
        whereBuilder.append(" !=");
        whereBuilder.append(2);
      } else {
        // check if calendar is selected
        String calendarsFilter =
            (calendars == null) ? "selected = 1 and " : "calendar_id in (" + calendars + ") and ";
        whereBuilder.append(calendarsFilter);

        whereBuilder.append("selfAttendeeStatus");
        whereBuilder.append(" !=");
        whereBuilder.append("2");
      }
    } else {
      // Display All
      if (Build.VERSION.SDK_INT >= 15) {
        String calendarsFilter =
            (calendars == null) ? "visible = 1" : "calendar_id in (" + calendars + ")";
        whereBuilder.append(calendarsFilter);
      } else {
        String calendarsFilter =
            (calendars == null) ? "selected = 1" : "calendar_id in (" + calendars + ")";
        whereBuilder.append(calendarsFilter);
      }
    }

    return whereBuilder.toString();
  }

  /**
   * Copies an int array resource into a growable list, so setupDurationSpinner and DurationUtils
   * can add entries to it later.
   */
  private static ArrayList<Integer> loadIntegerArray(Resources resources, int durationResId) {
    int[] mDurationValues = resources.getIntArray(durationResId);
    int len = mDurationValues.length;
    ArrayList<Integer> durationValues = new ArrayList<Integer>(len);

    for (int i = 0; i < len; i++) {
      durationValues.add(mDurationValues[i]);
    }

    return durationValues;
  }

  /**
   * Returns null rather than an empty list when the cursor is null or has no rows, and the
   * renderer receives that null as its event list. Each row becomes a new CalendarEvent filled by
   * EventUtils.
   */
  private List<Event> readEvents(Cursor cursor) {
    if (cursor == null || !cursor.moveToFirst()) {
      return null;
    } else {
      List<Event> results = new ArrayList<Event>();

      cursor.moveToFirst();

      do {
        CalendarEvent calendarEvent = new CalendarEvent();
        EventUtils.fillEvent(calendarEvent, this, cursor);

        results.add(calendarEvent);
      } while (cursor.moveToNext());

      return results;
    }
  }

  /**
   * Draws into the preview only after layout has measured the root; the drawing height leaves out
   * the 32 dp footer, the same amount onGlobalLayout takes off the draw view.
   */
  private void renderPreview(
      Context context, CalendarRenderer renderer, Time startTime, int refWeekDay) {

    if (widgetWidth > 0 && widgetHeight > 0) {
      int width = widgetWidth;
      int height = widgetHeight - DisplayUtils.dpToPx(context, 32);

      int type = currentSettings.weekStartDay;
      long millis = startTime.toMillis(false);
      long timeMillis2 = getGridStart(millis, type, refWeekDay);

      renderer.draw(context, width, height, millis, timeMillis2, getDefaultWeekCount(), refWeekDay);

      drawView.refresh();
    }
  }

  /**
   * 1440 minutes is exactly one day, and only that duration shows the UTC option.
   */
  private void updateUtcGroupVisibility(WidgetSettings settings) {
    if (settings.eventDuration == 1440)
      eventDurationUtcGroup.setVisibility(LinearLayout.VISIBLE);
    else eventDurationUtcGroup.setVisibility(LinearLayout.GONE);
  }

  private boolean isPremium() {
    return Utils.isPremium(this);
  }

  /**
   * Converts the picked time to minutes, 1:30 giving 90, and shows it in the spinner.
   * getDurationPosition also writes the new position into the spinner tag, which is why the
   * dismiss callback that follows keeps this choice.
   */
  private void setCustomDuration(int hourOfDay, int minute) {
    int minutes = hourOfDay * 60 + minute;
    currentSettings.eventDuration = minutes;

    int pos = getDurationPosition(currentSettings.eventDuration);

    // set spinner
    durationSpinner.setSelection(pos);
    durationSpinner.setTag(pos);
    updateUtcGroupVisibility(currentSettings);
  }

  /**
   * Returns a modifiable copy of the label array, because setupDurationSpinner appends the custom
   * label to it.
   */
  private static ArrayList<String> loadStringArray(Resources resources, int durationLabelResId) {
    String[] mDurationLabels = resources.getStringArray(durationLabelResId);
    ArrayList<String> durationLabels = new ArrayList<String>(Arrays.asList(mDurationLabels));

    return durationLabels;
  }

  /**
   * The arrow-edge switch is usable only when both rounded rectangles and multi-week highlighting
   * are on; turning either off disables it but keeps its checked state.
   */
  private void updateArrowEdgeEnabled(WidgetSettings settings) {
    if (settings.drawRoundRect && settings.highlightMultiweekEvents) useArrowEdgeCheckbox.setEnabled(true);
    else useArrowEdgeCheckbox.setEnabled(false);
  }

  /**
   * A screen not opened from an existing widget always counts as changed, so the first
   * configuration is always saved.
   */
  private boolean hasSettingsChanged() {
    if (!launchedFromWidget) {
      return true;
    }
    return !currentSettings.isSameAs(savedSettings);
  }

  /**
   * The purchase flag is stored with a synchronous commit before the UI is updated, so it is
   * written even if the process ends right after.
   */
  private void completePremiumUpgrade() {
    SharedPreferences prefs = WidgetUtils.getPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("premium_upgrade_purchased", true);
    editor.commit();

    onPremiumPurchased();

    Utils.logEvent("premium_upgrade_complete");
  }

  /**
   * Does nothing without calendar permission, in which case onRequestPermissionsResult creates the
   * loader later; the returned loader is kept because loaderRestartTask and the permission
   * callback test whether one exists.
   */
  private void startEventsLoader() {
    if (!Utils.hasCalendarPermissions(this))
      return;
    calendarLoader = (CursorLoader) getSupportLoaderManager().a(loaderId, null, this);
  }

  /**
   * Whatever theme is passed, the renderer is set to light mode.
   */
  private void applyRendererTheme(int theme) {
    widgetRenderer.setDarkMode(false);
  }

  /**
   * Must run after currentSettings exists, since the renderer keeps that object. Stored font sizes
   * are in scaled pixels and are multiplied by scaledDensity; for example a stored title size of
   * 14 with scaledDensity 2 gives 28 px, and with no stored value the dimen resource is used.
   */
  private void initRenderer() {
    widgetRenderer = new CalendarRenderer();
    widgetRenderer.settings = currentSettings;
    widgetRenderer.setUseLtr(savedSettings.useLtr);
    widgetRenderer.alpha = 255 - savedSettings.transparency;

    Resources resources = getResources();
    float scale = resources.getDisplayMetrics().scaledDensity;

    // title size
    String titleFontSizeKey = String.format("appwidget%d_title_size", appWidgetId);
    float width = resources.getDimensionPixelSize(R.dimen.calendar_content_size);
    int titleSize = prefs.getInt(titleFontSizeKey, -1);
    if (titleSize != -1) width = titleSize * scale;
    widgetRenderer.titleSize = width;
    // date size
    width = resources.getDimensionPixelSize(R.dimen.calendar_date_size);
    String dateFontSizeKey = String.format("appwidget%d_date_size", appWidgetId);
    int dateSize = prefs.getInt(dateFontSizeKey, -1);
    if (dateSize != -1) width = dateSize * scale;
    widgetRenderer.dateSize = width;
    drawView.renderer = widgetRenderer;
  }

  /**
   * Header color and the four background colors are shown only for theme 0, the only theme whose
   * groups for them are visible; text, weekday and Saturday panels are refreshed in every theme.
   */
  private void updateColorPanels(int theme) {
    if (theme == 0)
      headerColorPanel.setColor(currentSettings.headerColor);
    headerTextColorPanel.setColor(currentSettings.headerTextColor);
    dayOfWeekTextColorPanel.setColor(currentSettings.dayOfWeekTextColor);
    weekNumberTextColorPanel.setColor(currentSettings.weekNumberTextColor);
    if (theme == 0) {
      dayOfWeekBgColorPanel.setColor(currentSettings.dayOfWeekBgColor);
      weekNumberBgColorPanel.setColor(currentSettings.weekNumberBgColor);
      primaryMonthColorPanel.setColor(currentSettings.primaryMonthColor);
      secondaryMonthColorPanel.setColor(currentSettings.secondaryMonthColor);
    }
    weekdayColorPanel.setColor(currentSettings.weekdayColor);
    saturdayColorPanel.setColor(currentSettings.saturdayColor);
  }

  /**
   * Request code 200 routes the answer to the storage branch of onRequestPermissionsResult.
   */
  private void requestStoragePermission() {
    ActivityCompat.requestPermissions(this, storagePermissions, 200);
  }

  /**
   * Turns a skin spinner position into a drawable for the current theme: 0 blue, 1 green, 2 pink,
   * and any other position blue. Themes other than 1 and 2 return -1.
   */
  private int getSkinResource(int pos) {
    int resId = -1;

    switch (currentSettings.theme) {
      case 1:
        if (pos == 0) resId = R.drawable.colorboard_blue;
        else if (pos == 1) resId = R.drawable.colorboard_green;
        else if (pos == 2) resId = R.drawable.colorboard_pink;
        else resId = R.drawable.colorboard_blue;
        break;
      case 2:
        if (pos == 0) resId = R.drawable.whiteframe_blue;
        else if (pos == 1) resId = R.drawable.whiteframe_green;
        else if (pos == 2) resId = R.drawable.whiteframe_pink;
        else resId = R.drawable.whiteframe_blue;
        break;
    }
    return resId;
  }

  /**
   * Only the blur themes, 7 and 8, read wallpaper-derived images, so only they ask for storage
   * permission.
   */
  private void checkStoragePermission() {
    if (currentSettings.theme == 7 || currentSettings.theme == 8) {
      if (!hasStoragePermission()) {
        requestStoragePermission();
      }
    }
  }

  /**
   * The adapter is rebuilt before selecting position 0 so the selection has items to land on; the
   * tag is set to 0 first so the header spinner's listener treats the selection as already
   * applied.
   */
  private void resetSkin(int theme) {
    setupSkinSpinner();
    int resId = R.drawable.whiteframe_blue;
    headerSpinner.setTag(0);
    headerSpinner.setSelection(0);

    if (theme == 1) resId = R.drawable.colorboard_blue;
    backgroundImage.setImageResource(resId);
  }

  /**
   * Copies every color of the chosen scheme into currentSettings, with Saturday taking the weekday
   * color, then refreshes the panels and header so the controls match.
   */
  private void applyColorScheme() {
    currentSettings.headerColor = ColorSchemes.getHeaderColor(currentSettings.colorScheme);
    currentSettings.dayOfWeekTextColor = ColorSchemes.getDayOfWeekTextColor(currentSettings.colorScheme);
    currentSettings.dayOfWeekBgColor = ColorSchemes.getDayOfWeekBgColor(currentSettings.colorScheme);
    currentSettings.weekNumberTextColor = ColorSchemes.getWeekNumberTextColor(currentSettings.colorScheme);
    currentSettings.weekNumberBgColor = ColorSchemes.getWeekNumberBgColor(currentSettings.colorScheme);
    currentSettings.weekdayColor = ColorSchemes.getWeekdayColor(currentSettings.colorScheme);
    currentSettings.saturdayColor = currentSettings.weekdayColor;
    currentSettings.primaryMonthColor = ColorSchemes.getPrimaryMonthColor(currentSettings.colorScheme);
    currentSettings.secondaryMonthColor = ColorSchemes.getSecondaryMonthColor(currentSettings.colorScheme);

    currentSettings.headerTextColor = ColorSchemes.getHeaderTextColor(currentSettings.colorScheme);

    updateColorPanels(currentSettings.theme);
    applyHeaderColors();
  }

  /**
   * Themes 3 to 8 are premium; 0, 1 and 2 are free.
   */
  private boolean isPremiumTheme(int theme) {
    return theme >= 3;
  }

  /**
   * Theme 0 returns early after applying scheme 0, so it keeps the scheme's background colors.
   * Every other theme sets text colors for contrast with its artwork and then falls through to
   * force all background colors to white.
   */
  private void applyThemeColors() {
    switch (currentSettings.theme) {
      case 0:
        currentSettings.colorScheme = 0;
        colorSchemeSpinner.setTag(currentSettings.colorScheme);
        colorSchemeSpinner.setSelection(currentSettings.colorScheme);
        applyColorScheme();
        return;
      case 1:
        currentSettings.headerTextColor = Color.BLACK;
        currentSettings.dayOfWeekTextColor = Color.BLACK;
        currentSettings.dayOfWeekBgColor = Color.WHITE;
        currentSettings.weekNumberTextColor = Color.BLACK;
        currentSettings.weekNumberBgColor = Color.WHITE;
        currentSettings.weekdayColor = Color.BLACK;
        currentSettings.saturdayColor = Color.BLACK;
        break;
      case 2:
      case 3:
        currentSettings.headerTextColor = Color.WHITE;
        currentSettings.dayOfWeekTextColor = Color.WHITE;
        currentSettings.weekNumberTextColor = Color.WHITE;
        currentSettings.weekdayColor = Color.WHITE;
        currentSettings.saturdayColor = Color.WHITE;
        break;

      case 4:
      case 6:
      case 7:
        currentSettings.headerTextColor = Color.BLACK;
        currentSettings.dayOfWeekTextColor = Color.WHITE;
        currentSettings.weekNumberTextColor = Color.BLACK;
        currentSettings.weekdayColor = Color.BLACK;
        currentSettings.saturdayColor = Color.BLACK;
        break;

      case 5:
        currentSettings.headerTextColor = Color.BLACK;
        currentSettings.dayOfWeekTextColor = Color.BLACK;
        currentSettings.weekNumberTextColor = Color.BLACK;
        currentSettings.weekdayColor = Color.BLACK;
        currentSettings.saturdayColor = Color.BLACK;
        break;

      case 8:
        currentSettings.headerTextColor = Color.WHITE;
        currentSettings.dayOfWeekTextColor = Color.BLACK;
        currentSettings.weekNumberTextColor = Color.WHITE;
        currentSettings.weekdayColor = Color.WHITE;
        currentSettings.saturdayColor = Color.WHITE;
        break;
      default:
    }
    // Only non-zero themes reach this point; their artwork replaces the colored header and month
    // backgrounds, so those colors are reset to white.
    currentSettings.headerColor = Color.WHITE;
    currentSettings.dayOfWeekBgColor = Color.WHITE;
    currentSettings.weekNumberBgColor = Color.WHITE;
    currentSettings.primaryMonthColor = Color.WHITE;
    currentSettings.secondaryMonthColor = Color.WHITE;

    applyHeaderColors();
  }

  /**
   * Before the renderer exists the declined-event filter is left out; the id argument does not
   * change the result.
   */
  private String getSelection(int id) {
    String selection = buildSelection(widgetRenderer != null ? currentSettings.hideDeclinedEvents : false,
        currentSettings.selectedCalendars);
    return selection;
  }

  /**
   * Used on a theme change: skinned themes 1 and 2 go back to their first skin, fixed themes get
   * their artwork, and blur themes 7 and 8 layer the blurred image under a skin overlay, all with
   * the current transparency.
   */
  private void applyThemeBackground() {
    int alpha = 255 - currentSettings.transparency;
    switch (currentSettings.theme) {
      case 0:
        headerBgImage.setAlpha(alpha);
        break;
      case 1:
      case 2:
        resetSkin(currentSettings.theme);
        backgroundImage.setAlpha(alpha);
        break;
      case 3:
        backgroundImage.setImageResource(R.drawable.darkness);
        backgroundImage.setAlpha(alpha);
        break;
      case 4:
        backgroundImage.setImageResource(R.drawable.brightness);
        backgroundImage.setAlpha(alpha);
        break;
      case 5:
        backgroundImage.setImageResource(R.drawable.modern);
        backgroundImage.setAlpha(alpha);
        break;
      case 6:
        backgroundImage.setImageResource(R.drawable.classic);
        backgroundImage.setAlpha(alpha);
        break;
      case 7:
        backgroundImage.setImageBitmap(getBlurredBitmap());
        skinImage.setImageResource(R.drawable.blur);
        backgroundImage.setAlpha(alpha);
        skinImage.setAlpha(alpha);
        break;
      case 8:
        backgroundImage.setImageBitmap(getBlurredBitmap());
        skinImage.setImageResource(R.drawable.translucent_dark);
        backgroundImage.setAlpha(alpha);
        skinImage.setAlpha(alpha);
        break;
      default:
    }
  }

  /**
   * Theme 0 shows the tintable header image and its radius controls; themes 1 to 6 show one
   * background image; themes 7 and 8 add the skin overlay above the background.
   */
  private void updateBackgroundVisibility(int theme) {
    switch (theme) {
      case 0:
        headerBgImage.setVisibility(View.VISIBLE);
        headerRadiusContainer.setVisibility(View.VISIBLE);
        headerSeekBar.setVisibility(View.VISIBLE);
        backgroundImage.setVisibility(View.GONE);
        skinImage.setVisibility(View.GONE);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        backgroundImage.setVisibility(View.VISIBLE);
        headerBgImage.setVisibility(View.GONE);
        headerRadiusContainer.setVisibility(View.GONE);
        headerSeekBar.setVisibility(View.GONE);
        skinImage.setVisibility(View.GONE);
        break;
      case 7:
      case 8:
        backgroundImage.setVisibility(View.VISIBLE);
        skinImage.setVisibility(View.VISIBLE);
        headerBgImage.setVisibility(View.GONE);
        headerRadiusContainer.setVisibility(View.GONE);
        headerSeekBar.setVisibility(View.GONE);
        break;
      default:
    }
  }

  /**
   * Called from onCreate on every launch; nothing here reads or changes widget settings or the
   * preview.
   */
  private void showChangelog() {
    ChangelogBuilder builder = new ChangelogBuilder();
    builder.c(R.xml.changelog);
    builder.c(true);
    builder.b(104);
    builder.a(true);
    builder.a(new DefaultAutoVersionNameFormatter(DefaultAutoVersionNameFormatter.c_2.MajorMinor, "b"));
    builder.a(getString(android.R.string.ok));
    builder.b(true);

    builder.a(this, false);
  }

  /**
   * Blur controls appear only for themes 7 and above, the two blurred-background themes.
   */
  private void updateBlurVisibility(int theme) {
    if (theme >= 7) {
      blurContainer.setVisibility(View.VISIBLE);
      blurSeekBar.setVisibility(View.VISIBLE);
    } else {
      blurContainer.setVisibility(View.GONE);
      blurSeekBar.setVisibility(View.GONE);
    }
  }

  /**
   * Opens a 24-hour picker preset to the current duration. The cancel and dismiss listeners both
   * put durationSpinner back at the position held in its tag.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void showTimePicker() {
    int dur = currentSettings.eventDuration;
    // Minutes are split into hours and minutes: 90 gives 1 and 30, and 1440 gives 24 and 0.
    int hour = (int) (dur / (60));
    int minute = dur % 60;
    timePickerDialog = new TimePickerDialog(this, this, hour, minute, true);
    timePickerDialog.show();
    timePickerDialog.setOnCancelListener(this);
    timePickerDialog.setOnDismissListener(this);
  }

  /**
   * Any theme other than 0 hides the color-scheme and background-color groups, whose colors
   * applyThemeColors overwrites for those themes.
   */
  private void updateColorSchemeGroups(int theme) {
    if (theme > 0) {
      colorSchemesGroup.setVisibility(View.GONE);
      dayLabelsBgColorGroup.setVisibility(View.GONE);
      weekNumberBgColorGroup.setVisibility(View.GONE);
      primaryMonthColorGroup.setVisibility(View.GONE);
      secondaryMonthColorGroup.setVisibility(View.GONE);
    } else {
      colorSchemesGroup.setVisibility(View.VISIBLE);
      dayLabelsBgColorGroup.setVisibility(View.VISIBLE);
      weekNumberBgColorGroup.setVisibility(View.VISIBLE);
      primaryMonthColorGroup.setVisibility(View.VISIBLE);
      secondaryMonthColorGroup.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shown only until the confirmation flag is set, and the flag is committed right after showing,
   * so the notice appears at most once, however the dialog is closed.
   */
  private void showPermissionsNotice() {
    SharedPreferences prefs = WidgetUtils.getPreferences(this);
    boolean noticeConfirmed =
        prefs.getBoolean("preferences_permissions_notice_confirmed", false);
    if (!noticeConfirmed) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.permissions_notice);
      builder.setPositiveButton(
          android.R.string.ok,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
          });

      View layout = getLayoutInflater().inflate(R.layout.permissions_notice, null);
      builder.setView(layout);
      String str = getResources().getString(R.string.permissions_opt_out);
      final SpannableString s = new SpannableString(str);
      ClickableSpan clickableSpan =
          new ClickableSpan() {
            @Override
            public void onClick(View widget) {
              // Opens this app's system details page in a new task; a failure to start it is
              // ignored, so the notice simply stays open.
              Intent intent =
                  new Intent(
                      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                      Uri.fromParts("package", getPackageName(), null));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              try {
                startActivity(intent);
              } catch (Exception e) {
              }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
              super.updateDrawState(ds);
              ds.setUnderlineText(false);
            }
          };
      str = getResources().getString(R.string.settings_app_link);
      // The link text is searched for inside the opt-out sentence; if a translation lacks it,
      // indexOf returns -1 and the sentence is shown without a link.
      int i1 = s.toString().indexOf(str);
      int i2 = i1 + str.length();
      if (i1 >= 0) s.setSpan(clickableSpan, i1, i2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      TextView textView = (TextView) layout.findViewById(R.id.more_textview);
      textView.setText(s);
      textView.setMovementMethod(LinkMovementMethod.getInstance());

      final AlertDialog dialog = builder.create();
      dialog.show();

      SharedPreferences.Editor editor = prefs.edit();
      editor.putBoolean("preferences_permissions_notice_confirmed", true);
      editor.commit();
    }
  }

  /**
   * Theme 0 edits the header color directly, themes 1 and 2 pick a skin instead, and the other
   * themes offer neither.
   */
  private void updateHeaderGroups(int theme) {
    if (theme == 0) {
      headerColorPanelGroup.setVisibility(View.VISIBLE);
      headerSpinnerGroup.setVisibility(View.GONE);
    } else if (theme == 1 || theme == 2) {
      headerColorPanelGroup.setVisibility(View.GONE);
      headerSpinnerGroup.setVisibility(View.VISIBLE);
    } else {
      headerColorPanelGroup.setVisibility(View.GONE);
      headerSpinnerGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Hands the widget id to the size-tracking screen and finishes this one, which runs the
   * finishing branch of onPause.
   */
  private void startSizeTracking() {
    Intent intent = new Intent(this, WidgetSizeTrackActivity.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    startActivity(intent);
    finish();
  }

  private void updateTodayHighlightGroup() {
    // Reads currentSettings, so it reflects an edit in progress rather than the loaded value.
    if (currentSettings.todayHighlightType > 0) {
      todayHighlightColorGroup.setVisibility(LinearLayout.VISIBLE);
    } else {
      todayHighlightColorGroup.setVisibility(LinearLayout.GONE);
    }
  }

  /**
   * Brings every theme-dependent group's visibility in line with currentSettings.theme.
   */
  private void updateThemeViews() {
    updateColorSchemeGroups(currentSettings.theme);

    updateHeaderGroups(currentSettings.theme);

    updateBlurVisibility(currentSettings.theme);

    updateBackgroundVisibility(currentSettings.theme);

    updateTodayHighlightGroup();
  }

  /**
   * Shares the billing path with onUpgradeRequested.
   */
  private void startUpgrade() {
    activityDelegate.purchase();
  }

  /**
   * Spinner position maps to a week count in getWeekCount: positions 0 to 3 are one to four weeks
   * and position 4 is the six-week month grid.
   */
  protected void setupTypeSpinner() {
    if (weekCountLabels == null) {
      weekCountLabels = new String[] {"1 week", "2 weeks", "3 weeks", "4 weeks", "Month"};
    }
    ArrayAdapter<String> durationAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, weekCountLabels);
    durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(durationAdapter);
  }

  /**
   * Looks up every view and sets starting visibility. The widget id is read here as well, so the
   * title can be built before readIntentExtras is relied on, and a global layout listener is
   * registered for the preview's size.
   */
  protected void initViews() {
    final Intent intent = getIntent();

    tabLayout = (TabLayout) findViewById(R.id.tabs);
    generalTab = (FrameLayout) findViewById(R.id.general_tab);
    themeTab = (FrameLayout) findViewById(R.id.theme_tab);
    advancedTab = (FrameLayout) findViewById(R.id.advanced_tab);

    generalTab.setVisibility(View.VISIBLE);
    themeTab.setVisibility(View.GONE);
    advancedTab.setVisibility(View.GONE);

    tabLayout.a(new TabLayout.e() {
      @Override
      public void a(TabLayout.h tab) {

      }

      @Override
      public void b(TabLayout.h tab) {
        // The tab position picks which of the three frames is shown: 0 general, 1 theme, 2
        // advanced; any other value leaves the frames as they are.
        int position = tab.c();
        switch (position) {
          case 0:
            generalTab.setVisibility(View.VISIBLE);
            themeTab.setVisibility(View.GONE);
            advancedTab.setVisibility(View.GONE);
            break;
          case 1:
            generalTab.setVisibility(View.GONE);
            themeTab.setVisibility(View.VISIBLE);
            advancedTab.setVisibility(View.GONE);
            break;
          case 2:
            generalTab.setVisibility(View.GONE);
            themeTab.setVisibility(View.GONE);
            advancedTab.setVisibility(View.VISIBLE);
            break;

        }
      }

      @Override
      public void c(TabLayout.h tab) {

      }
    });

    rootLayout = (RelativeLayout) findViewById(R.id.root);
    titleText = (TextView) findViewById(R.id.title);
    todayIcon = (ImageView) findViewById(R.id.today);
    settingIcon = (ImageView) findViewById(R.id.setting);
    backgroundImage = (ImageView) findViewById(R.id.bg);
    skinImage = (ImageView) findViewById(R.id.skin);
    nextIcon = (ImageView) findViewById(R.id.next);
    prevIcon = (ImageView) findViewById(R.id.prev);
    headerBgImage = (ImageView) findViewById(R.id.headerBg);
    footerBgImage = (ImageView) findViewById(R.id.footerBg);
    footerBgImage.setVisibility(View.GONE);
    drawView = (WidgetDrawView) findViewById(R.id.image);

    // Find the app widget id from the intent
    if (intent != null) appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

    prevIcon.setVisibility(View.VISIBLE);
    nextIcon.setVisibility(View.VISIBLE);

    headerBgImage.setVisibility(View.GONE);
    backgroundImage.setImageResource(R.drawable.darkness);
    backgroundImage.setVisibility(View.GONE);

    titleText.setVisibility(View.VISIBLE);
    todayIcon.setVisibility(View.VISIBLE);
    settingIcon.setVisibility(View.VISIBLE);

    // widgetRenderer does not exist yet, so for grids shorter than six weeks formatWeekRange
    // returns null and the title is empty until the week-start listener sets it.
    titleText.setText(getTitleText());

    headerRadiusContainer = (LinearLayout) findViewById(R.id.headerRadiusContainer);
    useLtrGroup = (LinearLayout) findViewById(R.id.useLtrGroup);
    useLtrArrowsGroup = (LinearLayout) findViewById(R.id.useLtrArrowsGroup);
    blurContainer = (LinearLayout) findViewById(R.id.blurContainer);
    themeSpinner = (AppCompatSpinner) findViewById(R.id.theme_spinner);
    colorSchemeSpinner = (AppCompatSpinner) findViewById(R.id.color_scheme_spinner);
    headerColorPanelGroup = (LinearLayout) findViewById(R.id.header_color_panel_group);
    headerColorPanel = (ColorPanelView) findViewById(R.id.header_color_panel);
    calendarsToDisplayButton = (AppCompatButton) findViewById(R.id.calendars_to_display_button);
    addHolidaysCalendarButton = (AppCompatButton) findViewById(R.id.add_holidays_calendar_button);
    headerSpinnerGroup = (LinearLayout) findViewById(R.id.header_spinner_group);
    typeGroup = (LinearLayout) findViewById(R.id.typeGroup);
    typeSpinner = (AppCompatSpinner) findViewById(R.id.type_spinner);
    todayHighlightColorGroup = (LinearLayout) findViewById(R.id.todayHighlightColorGroup);
    todayHighlightSpinner = (AppCompatSpinner) findViewById(R.id.today_highlight_spinner);
    todayColorPanel = (ColorPanelView) findViewById(R.id.today_color_panel);
    eventDurationUtcGroup = (LinearLayout) findViewById(R.id.eventDurationUTCGroup);
    utcCheckbox = (SwitchCompat) findViewById(R.id.utc_checkbox);
    headerSpinner = (AppCompatSpinner) findViewById(R.id.header_spinner);
    durationSpinner = (AppCompatSpinner) findViewById(R.id.duration_spinner);
    weekStartSpinner = (AppCompatSpinner) findViewById(R.id.week_start_days);
    showWeekNumberCheckbox = (SwitchCompat) findViewById(R.id.show_week_number_checkbox);
    colorSchemesGroup = (LinearLayout) findViewById(R.id.color_schemes_group);
    dayLabelsBgColorGroup = (LinearLayout) findViewById(R.id.dayLabelsBgColorGroup);
    weekNumberBgColorGroup = (LinearLayout) findViewById(R.id.weekNumberBgColorGroup);
    primaryMonthColorGroup = (LinearLayout) findViewById(R.id.primaryMonthColorGroup);
    secondaryMonthColorGroup = (LinearLayout) findViewById(R.id.secondaryMonthColorGroup);

    LinearLayout useArrowEdgeCheckboxGroup =
        (LinearLayout) findViewById(R.id.use_arrow_edge_checkbox_group);

    useLtrCheckbox = (SwitchCompat) findViewById(R.id.use_ltr_checkbox);
    useLtrArrowCheckbox = (SwitchCompat) findViewById(R.id.use_ltr_arrow_checkbox);
    showLunarDateCheckbox = (SwitchCompat) findViewById(R.id.show_lunar_date_checkbox);
    fadeSideMonthsCheckbox = (SwitchCompat) findViewById(R.id.fade_side_months_checkbox);
    showVerticalLineCheckbox = (SwitchCompat) findViewById(R.id.show_vertical_line_checkbox);
    showSaturdayCheckbox = (SwitchCompat) findViewById(R.id.show_saturday_checkbox);
    showSundayCheckbox = (SwitchCompat) findViewById(R.id.show_sunday_checkbox);
    hideDeclinedEventsCheckbox = (SwitchCompat) findViewById(R.id.hide_declined_events_checkbox);
    tapSpinner = (AppCompatSpinner) findViewById(R.id.tap_spinner);
    alphaSeekBar = (AppCompatSeekBar) findViewById(R.id.alphaSeekBar);
    alphaValue = (TextView) findViewById(R.id.alphaValue);
    headerRadiusValue = (TextView) findViewById(R.id.headerRadiusValue);
    blurValue = (TextView) findViewById(R.id.blurValue);
    headerSeekBar = (SeekBar) findViewById(R.id.headerSeekBar);
    blurSeekBar = (SeekBar) findViewById(R.id.blurSeekBar);
    dateSeekBar = (SeekBar) findViewById(R.id.dateSeekBar);
    TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
    dateSizeValue = (TextView) findViewById(R.id.dateSizeValue);
    startHourCheckbox = (SwitchCompat) findViewById(R.id.start_hour_checkbox);
    titleSeekBar = (SeekBar) findViewById(R.id.titleSeekBar);
    titleSizeValue = (TextView) findViewById(R.id.titleSizeValue);
    TextView titleLabel = (TextView) findViewById(R.id.titleLabel);

    headerTextColorPanel = (ColorPanelView) findViewById(R.id.header_text_color_panel);
    dayOfWeekTextColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_text_color_panel);
    dayOfWeekBgColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_bg_color_panel);
    weekNumberTextColorPanel = (ColorPanelView) findViewById(R.id.week_number_text_color_panel);
    weekNumberBgColorPanel = (ColorPanelView) findViewById(R.id.week_number_bg_color_panel);
    primaryMonthColorPanel = (ColorPanelView) findViewById(R.id.primary_month_color_panel);
    secondaryMonthColorPanel = (ColorPanelView) findViewById(R.id.secondary_month_color_panel);

    weekdayColorPanel = (ColorPanelView) findViewById(R.id.weekday_color_panel);
    saturdayColorPanel = (ColorPanelView) findViewById(R.id.saturday_color_panel);
    sundayColorPanel = (ColorPanelView) findViewById(R.id.sunday_color_panel);
    holidayColorPanel = (ColorPanelView) findViewById(R.id.holiday_color_panel);
    alldayColorPanel = (ColorPanelView) findViewById(R.id.allday_color_panel);
    nonAlldayColorPanel = (ColorPanelView) findViewById(R.id.non_allday_color_panel);
    adjustColorCheckbox = (SwitchCompat) findViewById(R.id.adjust_color_checkbox);
    drawRoundRectCheckbox = (SwitchCompat) findViewById(R.id.draw_round_rect_checkbox);
    drawNonAlldayEventAsRectCheckbox =
        (SwitchCompat) findViewById(R.id.draw_nonallday_event_as_rect_checkbox);
    highlightMultiweekEventsCheckbox =
        (SwitchCompat) findViewById(R.id.highlight_multiweek_events_checkbox);
    useArrowEdgeCheckbox = (SwitchCompat) findViewById(R.id.use_arrow_edge_checkbox);
    upgradeButtonDivider = findViewById(R.id.upgrade_button_divider);
    upgradeButton = (AppCompatButton) findViewById(R.id.upgrade);

    okButton = (ImageButton) findViewById(R.id.ok);
    cancelButton = (ImageButton) findViewById(R.id.cancel);
    LinearLayout tapSpinnerGroup = (LinearLayout) findViewById(R.id.tapSpinnerGroup);
    widgetSizeTrackingGroup = (LinearLayout) findViewById(R.id.widgetSizeTrackingGroup);
    widgetSizeSpinner = (AppCompatSpinner) findViewById(R.id.widget_size_spinner);

    // Below API 10 the widget-size options are hidden.
    if (Build.VERSION.SDK_INT < 10) {
      widgetSizeTrackingGroup.setVisibility(LinearLayout.GONE);
    }

    if (isPremium()) {
      setUpgradeHidden(true);
    } else {
      upgradeButton.setVisibility(View.VISIBLE);
      upgradeButtonDivider.setVisibility(View.VISIBLE);
    }

    if (Build.VERSION.SDK_INT < 15) calendarsToDisplayButton.setVisibility(View.GONE);

    // Provider classes whose names contain "Week" have a fixed row count, so the grid-type choice
    // is hidden and getWeekCount reads the count from the class name.
    if (widgetComponent != null) {
      String className = widgetComponent.getClassName();
      if (className.contains("Week")) {
        isWeekWidget = true;
        typeGroup.setVisibility(View.GONE);
      }
    }

    // Layout gives the root its real size; the draw view is sized to that size minus the 32 dp
    // footer that renderPreview also takes off.
    rootLayout.getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                widgetWidth = rootLayout.getWidth();
                widgetHeight = rootLayout.getHeight();

                int footerHeight = DisplayUtils.dpToPx(CalendarWidgetSettingsActivity.this, 32);
                int width = widgetWidth;
                int height = widgetHeight - footerHeight;

                drawView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

                // The listener is removed after its first pass so later layouts do not resize the
                // preview again; API 16 renamed the removal method, hence the two calls.
                if (Build.VERSION.SDK_INT < 16)
                  rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                layoutReady = true;
                boolean debug = WidgetUtils.DEBUG;
                // setupSpinners runs inside onCreate, before the first layout pass, so this
                // listener normally starts the preview; setupSpinners also checks layoutReady, and
                // initialized keeps the start to one run.
                if (!initialized) {
                  initialized = true;
                  initializePreview();
                }
              }
            });

    // The LTR switches matter only when the system layout is right-to-left, which can be tested
    // from API 17.
    if (Build.VERSION.SDK_INT >= 17) {
      Configuration config = getResources().getConfiguration();
      if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
        useLtrGroup.setVisibility(View.VISIBLE);
        useLtrArrowsGroup.setVisibility(View.VISIBLE);
      } else {
        useLtrGroup.setVisibility(View.GONE);
        useLtrArrowsGroup.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Day names come from TimeUtils in the same order as weekStartValues. A saved day that matches
   * none of the three values leaves the spinner at index 0, Monday.
   */
  protected void setupWeekStartSpinner() {
    if (weekStartNames == null) {
      weekStartNames = new String[3];
      for (int i = 0; i < 3; i++) {
        weekStartNames[i] = TimeUtils.getDayOfWeekName(weekStartValues[i], false);
      }
    }

    ArrayAdapter<String> weekStartAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, weekStartNames);
    weekStartAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    weekStartSpinner.setAdapter(weekStartAdapter);

    for (int i = 0; i < 3; i++) {
      if (weekStartValues[i] == savedSettings.weekStartDay) {
        weekStartSpinner.setSelection(i);
        break;
      }
    }
  }

  /**
   * Without a stored explicit size only the first two options are offered, so the third option can
   * appear only when hasExplicitSize is true; loadSettingsIntoViews then selects it.
   */
  protected void setupWidgetSizeSpinner() {
    widgetSizeNames = getResources().getStringArray(R.array.widget_size_option);
    ArrayAdapter<String> sizeAdapter = null;
    if (hasExplicitSize()) {
      sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, widgetSizeNames);
    } else {
      String[] sizeOptions = new String[2];
      for (int i = 0; i < sizeOptions.length; i++) {
        sizeOptions[i] = widgetSizeNames[i];
      }
      sizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizeOptions);
    }
    sizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    widgetSizeSpinner.setAdapter(sizeAdapter);
  }

  /**
   * Stops if permission had to be requested, and again if it is still missing. An existing
   * fragment is found by tag and reused, and it is shown only when not already added, so repeated
   * taps do not stack dialogs.
   */
  public void showHolidaysCalendarDialog() {
    if (requestCalendarPermissions()) {
      return;
    }

    if (!Utils.hasCalendarPermissions(this))
      return;

    final FragmentManager manager = getSupportFragmentManager();
    holidaysCalendarFragment =
        (HolidaysCalendarFragment) manager.findFragmentByTag("holidaysCalendarFragment");
    if (holidaysCalendarFragment == null) {
      holidaysCalendarFragment = new HolidaysCalendarFragment(R.layout.edit_segment);
    }
    holidaysCalendarFragment.setListener(this);
    manager.b();
    if (holidaysCalendarFragment != null && !holidaysCalendarFragment.isAdded()) {
      holidaysCalendarFragment.show(manager, "holidaysCalendarFragment");
    }
  }

  /**
   * Works like the holidays dialog but passes the current calendar selection in before showing;
   * the choice comes back through onCalendarsSelected.
   */
  public void showVisibleCalendarsDialog() {
    if (requestCalendarPermissions()) {
      return;
    }

    if (!Utils.hasCalendarPermissions(this))
      return;

    final FragmentManager manager = getSupportFragmentManager();
    visibleCalendarFragment =
        (SelectVisibleCalendarsFragment) manager.findFragmentByTag("visibleCalendarFragment");
    if (visibleCalendarFragment == null) {
      visibleCalendarFragment =
          new SelectVisibleCalendarsFragment(R.layout.select_calendar_adapter_layout, true);
    }

    manager.b();
    if (visibleCalendarFragment != null && !visibleCalendarFragment.isAdded()) {
      visibleCalendarFragment.setSelectedCalendars(currentSettings.selectedCalendars);
      visibleCalendarFragment.show(manager, "visibleCalendarFragment");
    }
  }

  /**
   * Inverse of getSkinResource: a stored drawable id becomes spinner position 0, 1 or 2 for its
   * theme, and an unknown id or another theme gives 0.
   */
  protected int getSkinPosition(int theme, int skinId) {
    int position = 0;
    if (theme == 1) {
      if (skinId == R.drawable.colorboard_blue) {
        position = 0;
      } else if (skinId == R.drawable.colorboard_green) {
        position = 1;
      } else if (skinId == R.drawable.colorboard_pink) {
        position = 2;
      }
    } else if (theme == 2) {
      if (skinId == R.drawable.whiteframe_blue) {
        position = 0;
      } else if (skinId == R.drawable.whiteframe_green) {
        position = 1;
      } else if (skinId == R.drawable.whiteframe_pink) {
        position = 2;
      }
    }
    return position;
  }

  /**
   * The grid covers weekCount whole weeks minus one second; a six-week grid ends 42 days after its
   * start less 1000 ms, so it never reaches the next day.
   */
  protected long getGridEnd(long begin) {
    int weekCount = getWeekCount();
    long gridEnd = begin + weekCount * 7 * DateUtils.DAY_IN_MILLIS - 1000;

    return gridEnd;
  }

  /**
   * refWeekDay is used only to build the preference key; the callers pass the widget id, giving
   * "appwidget<id>_type". No stored type (-1) or type 4, the month grid, snaps to the start of the
   * month grid; any other type snaps to the start of the week.
   */
  protected long getGridStart(long millis, int weekStart, int refWeekDay) {
    String timeZone = Utils.getTimeZone(this, null);
    String key = String.format("appwidget%d_type", refWeekDay);
    int weekCount = prefs.getInt(key, -1);
    if (weekCount == -1 || weekCount == 4) {
      millis = TimeUtils.getMonthStartMillis(millis, weekStart, timeZone);
    } else {
      millis = TimeUtils.getWeekStartMillis(millis, weekStart, timeZone);
    }
    return millis;
  }

  @Override
  public void onUpgradeRequested() {
    activityDelegate.purchase();
  }

  @Override
  public void a(int requestCode, List<String> perms) {}

  /**
   * The panel that opened the picker is matched by identity to the settings field it edits, so
   * each panel needs its own branch. The header color also tints the header image, and the header
   * text color is pushed to the icons and title.
   */
  protected void showColorPicker(ColorPanelView colorView) {
    if (defaultVisibilityLabel == null) {
      defaultVisibilityLabel = getResources().getStringArray(R.array.visibility)[0];
    }

    int color = colorView.getColor();
    afzkl.development.colorpickerview.a.a_2 dialog =
        new afzkl.development.colorpickerview.a.a_2(this, color);
    dialog.setTitle(R.string.select_color_label);
    final ColorPanelView panel = colorView;
    final afzkl.development.colorpickerview.a.a_2 safeDialog = dialog;

    dialog.setButton(
        DialogInterface.BUTTON_POSITIVE,
        getString(android.R.string.ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            int selectedColor = safeDialog.a();
            panel.setColor(selectedColor);
            if (panel == headerColorPanel) {
              currentSettings.headerColor = selectedColor;
              headerBgImage.setColorFilter(selectedColor);
            } else if (panel == headerTextColorPanel) {
              currentSettings.headerTextColor = selectedColor;
              applyHeaderColors();
            } else if (panel == dayOfWeekTextColorPanel) {
              currentSettings.dayOfWeekTextColor = selectedColor;
            } else if (panel == dayOfWeekBgColorPanel) {
              currentSettings.dayOfWeekBgColor = selectedColor;
            } else if (panel == weekNumberTextColorPanel) {
              currentSettings.weekNumberTextColor = selectedColor;
            } else if (panel == weekNumberBgColorPanel) {
              currentSettings.weekNumberBgColor = selectedColor;
            } else if (panel == primaryMonthColorPanel) {
              currentSettings.primaryMonthColor = selectedColor;
            } else if (panel == secondaryMonthColorPanel) {
              currentSettings.secondaryMonthColor = selectedColor;
            } else if (panel == weekdayColorPanel) {
              currentSettings.weekdayColor = selectedColor;
            } else if (panel == sundayColorPanel) {
              currentSettings.sundayColor = selectedColor;
            } else if (panel == saturdayColorPanel) {
              currentSettings.saturdayColor = selectedColor;
            } else if (panel == holidayColorPanel) {
              currentSettings.holidayColor = selectedColor;
            } else if (panel == todayColorPanel) {
              currentSettings.todayColor = selectedColor;
            }

            // Redraws after any accepted color; colors not drawn by the renderer just keep the
            // preview as it was.
            updatePreview();
          }
        });

    dialog.setButton(
        DialogInterface.BUTTON_NEGATIVE,
        getString(android.R.string.cancel),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {}
        });

    dialog.show();
  }

  /**
   * A result that arrives after pause is dropped without caching; a later getBlurredBitmap call
   * will blur again.
   */
  @Override
  public void onBlurFinished(Bitmap b) {
    if (isPaused) return;

    backgroundBitmap = b;
    // The image is set only while the background view is shown, but the bitmap is cached either
    // way for a later switch to a blur theme.
    if (backgroundImage.getVisibility() == View.VISIBLE) backgroundImage.setImageBitmap(b);

    updatePreview();
  }

  /**
   * The first result fixes instancesUri when onCreateLoader has not; after that a result whose URI
   * differs from the latest query is stale and is dropped. Parsing and the renderer update hold
   * the same lock as onCreateLoader.
   */
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    synchronized (loaderRestartTask) {
      CursorLoader eventsLoader = (CursorLoader) loader;

      Uri currentUri = null;
      if (instancesUri == null) {
        instancesUri = eventsLoader.getUri();
        currentUri = instancesUri;
      } else {
        currentUri = eventsLoader.getUri();
      }

      if (currentUri.compareTo(instancesUri) != 0) {
        return;
      }

      calendarEvents = readEvents(data);
      widgetRenderer.setEvents(calendarEvents);

      updatePreview();
    }
  }

  /**
   * The string goes directly into the calendar_id list in buildSelection when the loader is
   * rebuilt.
   */
  public void onCalendarsSelected(String selectedCalendars) {
    currentSettings.selectedCalendars = selectedCalendars;
    restartLoaderDelayed();
  }

  /**
   * When visible is true the upgrade button and its divider are hidden, and shown otherwise.
   */
  @Override
  public void onUpgradeStatusChanged(boolean visible) {
    if (WidgetUtils.isDebug()) {
      String.valueOf(visible);
    }

    calendarsVisible = visible;
    setUpgradeHidden(calendarsVisible);
  }

  @Override
  public void b(int requestCode, List<String> perms) {}

  @Override
  public void onPurchaseFinished(boolean access) {
    if (access) {
      completePremiumUpgrade();
    }
  }

  /**
   * DurationUtils gets the lists first so the duration can be added to them if needed; a duration
   * still absent falls back to position 0. The position is also stored as the spinner tag that the
   * dialog callbacks restore.
   */
  protected int getDurationPosition(int duration) {
    DurationUtils.addCustomDuration(this, durationValues, durationLabels, duration);
    int pos = durationValues.indexOf(duration);
    if (pos < 0) {
      pos = 0;
    }
    durationSpinner.setTag(pos);
    return pos;
  }

  public void onCalendarsAccessResult(boolean access) {
    if (access) {
      showVisibleCalendarsDialog();
    }
  }

  /**
   * Reads the skin spinner only for themes 1 and 2 and returns the matching drawable id, which
   * saveAndFinish stores as the skin; other themes store -1.
   */
  protected int getSelectedSkin(int widgetType) {
    int resId = -1;

    if (widgetType != 0 && widgetType <= 2) {
      int pos = headerSpinner.getSelectedItemPosition();
      if (widgetType == 1) {
        if (pos == 0) resId = R.drawable.colorboard_blue;
        else if (pos == 1) resId = R.drawable.colorboard_green;
        else if (pos == 2) resId = R.drawable.colorboard_pink;
        else resId = R.drawable.colorboard_blue;
      } else if (currentSettings.theme == 2) {
        if (pos == 0) resId = R.drawable.whiteframe_blue;
        else if (pos == 1) resId = R.drawable.whiteframe_green;
        else if (pos == 2) resId = R.drawable.whiteframe_pink;
        else resId = R.drawable.whiteframe_blue;
      }
    }

    return resId;
  }

  /**
   * true hides the upgrade button and its divider, false shows both.
   */
  public void setUpgradeHidden(boolean value) {
    if (value) {
      upgradeButton.setVisibility(View.GONE);
      upgradeButtonDivider.setVisibility(View.GONE);
    } else {
      upgradeButton.setVisibility(View.VISIBLE);
      upgradeButtonDivider.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Edits the all-day color when isBackground is true and the timed-event color otherwise. For
   * non-premium users an upgrade dialog is shown first, and the picker still opens after it.
   */
  protected void showEventColorPicker(boolean isBackground) {
    if (!isPremium()) {
      UpgradeHelper.showUpgradeDialog(this, true, R.string.want_to_upgrade);
    }

    if (defaultVisibilityLabel == null) {
      defaultVisibilityLabel = getResources().getStringArray(R.array.visibility)[0];
    }

    int color = isBackground ? currentSettings.alldayEventColor : currentSettings.nonAlldayEventColor;
    final afzkl.development.colorpickerview.a.a_2 colorDialog =
        new afzkl.development.colorpickerview.a.a_2(this, color);
    colorDialog.setTitle(R.string.select_color_label);
    final boolean background = isBackground;
    final DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (background) {
              currentSettings.alldayEventColor = colorDialog.a();
              alldayColorPanel.setColor(currentSettings.alldayEventColor);
            } else {
              currentSettings.nonAlldayEventColor = colorDialog.a();
              nonAlldayColorPanel.setColor(currentSettings.nonAlldayEventColor);
            }
            updatePreview();
          }
        };
    colorDialog.setButton(
        DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), onClickListener);
    final DialogInterface.OnClickListener negativeOnClickListener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {}
        };
    colorDialog.setButton(
        DialogInterface.BUTTON_NEGATIVE,
        getString(android.R.string.cancel),
        negativeOnClickListener);
    // The neutral button, labelled with the first entry of the visibility array, resets the color
    // to -1, the same int as Color.WHITE (0xFFFFFFFF), which hasPremiumSettings treats as the
    // default.
    colorDialog.setButton(
        DialogInterface.BUTTON_NEUTRAL,
        defaultVisibilityLabel,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (background) {
              currentSettings.alldayEventColor = -1;
              alldayColorPanel.setColor(currentSettings.alldayEventColor);
            } else {
              currentSettings.nonAlldayEventColor = -1;
              nonAlldayColorPanel.setColor(currentSettings.nonAlldayEventColor);
            }
          }
        });
    colorDialog.show();
  }

  /**
   * Copies every control into currentSettings, saves when something changed, refreshes the widget
   * and closes. A non-premium user with paid-only choices gets the upgrade dialog instead and
   * stays on the screen with the result still RESULT_CANCELED.
   */
  public void saveAndFinish() {
    boolean premium = isPremium();
    boolean paidOnlySettings = hasPremiumSettings();

    if (!premium && paidOnlySettings) {
      UpgradeHelper.showUpgradeDialog(this, true, R.string.want_to_upgrade_before_finish);
      return;
    }

    int sizeIndex = widgetSizeSpinner.getSelectedItemPosition();

    final Intent resultValue = new Intent();

    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // Setting RESULT_OK with the widget id confirms the placement to the host.
    setResult(RESULT_OK, resultValue);

    // actual saving
    currentSettings.useLtr = useLtrCheckbox.isChecked();
    currentSettings.useLtrArrows = useLtrArrowCheckbox.isChecked();
    currentSettings.type = typeSpinner.getSelectedItemPosition();
    currentSettings.colorScheme = colorSchemeSpinner.getSelectedItemPosition();

    currentSettings.headerRadius = headerSeekBar.getProgress();
    // Progress is a percentage and the stored value runs 0 to 255; integer arithmetic makes 50%
    // give 12750 / 100 = 127.
    currentSettings.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);

    currentSettings.showWeekNumber = showWeekNumberCheckbox.isChecked();
    currentSettings.showLunarDate = showLunarDateCheckbox.isChecked();
    currentSettings.showVerticalLine = showVerticalLineCheckbox.isChecked();
    currentSettings.hideDeclinedEvents = hideDeclinedEventsCheckbox.isChecked();
    currentSettings.skin = getSelectedSkin(currentSettings.theme);

    // These labels are written only from seek-bar progress and stored integers, so they parse as
    // plain numbers.
    currentSettings.dateSize = Integer.parseInt(dateSizeValue.getText().toString());
    currentSettings.titleSize = Integer.parseInt(titleSizeValue.getText().toString());
    currentSettings.blurRadius = Integer.parseInt(blurValue.getText().toString());

    currentSettings.tapAction = tapSpinner.getSelectedItemPosition();

    currentSettings.startHour = (startHourCheckbox.isChecked() ? 1 : 0);

    // The spinner index goes through weekStartValues, so index 1 stores Calendar.SATURDAY.
    currentSettings.weekStartDay = weekStartValues[weekStartSpinner.getSelectedItemPosition()];
    currentSettings.weekdayColor = weekdayColorPanel.getColor();
    currentSettings.saturdayColor = saturdayColorPanel.getColor();
    currentSettings.sundayColor = sundayColorPanel.getColor();
    if (holidayColorPanel != null) currentSettings.holidayColor = holidayColorPanel.getColor();

    currentSettings.adjustColor = adjustColorCheckbox.isChecked();
    currentSettings.drawRoundRect = drawRoundRectCheckbox.isChecked();
    currentSettings.drawNonAlldayEventAsRect = drawNonAlldayEventAsRectCheckbox.isChecked();

    currentSettings.useUtc = utcCheckbox.isChecked();
    currentSettings.todayHighlightType = todayHighlightSpinner.getSelectedItemPosition();
    currentSettings.todayColor = todayColorPanel.getColor();
    currentSettings.fadeSideMonths = fadeSideMonthsCheckbox.isChecked();
    currentSettings.highlightMultiweekEvents = highlightMultiweekEventsCheckbox.isChecked();

    // A real change is saved with the chosen size index and the widget refreshed.
    if (hasSettingsChanged()) {
      WidgetSettingsStore.save(this, currentSettings, appWidgetId, isWeekWidget, sizeIndex);

      // refresh widget
      updateWidget();
    } else if (sizeIndex == 0 && hasExplicitSize()) {
      // Choosing the first size option while a custom size is stored clears both explicit
      // dimensions to -1, so the widget stops using them.
      String keyWidth = String.format("appwidget%d_explicit_width", appWidgetId);
      String keyHeight = String.format("appwidget%d_explicit_height", appWidgetId);

      SharedPreferences.Editor editor = prefs.edit();

      editor.putInt(keyWidth, -1);
      editor.putInt(keyHeight, -1);
      editor.commit();

      updateWidget();
    } else if (needsRefresh) {
      // Forces a refresh for changes the comparison does not report.
      updateWidget();
    }

    // Size option 1 hands over to the size-tracking screen, which also finishes this one; any
    // other option closes directly.
    if (sizeIndex == 1) {
      startSizeTracking();
    } else {
      finish();
    }
  }

  /**
   * Leaves the RESULT_CANCELED set in onCreate, so a new widget is not confirmed.
   */
  public void cancel() {
    finish();
  }

  /**
   * A stored type wins: type 4 means six weeks and any other type n means n + 1 weeks, so type 1
   * gives 2. With no stored type a month widget shows six weeks, and a week widget reads "1Week",
   * "2Week" or "3Week" from its provider class name, falling back to 2.
   */
  protected int getWeekCount() {
    int weekCount = 1;
    String key = String.format("appwidget%d_type", appWidgetId);
    int savedWeekCount = Utils.getSharedPreferences(this).getInt(key, -1);
    if (savedWeekCount != -1) {
      if (savedWeekCount == 4) {
        weekCount = 6;
      } else {
        weekCount = savedWeekCount + 1;
      }
    } else if (!isWeekWidget && savedWeekCount == -1) {
      weekCount = 6;
    } else if (isWeekWidget) {
      String str = widgetComponent.getClassName();
      if (str.contains("1Week")) {
        weekCount = 1;
      } else if (str.contains("2Week")) {
        weekCount = 2;
      } else if (str.contains("3Week")) {
        weekCount = 3;
      } else {
        weekCount = getDefaultWeekCount();
      }
    } else {
      weekCount = getDefaultWeekCount();
    }
    return weekCount;
  }

  protected String getCustomDurationLabel() {
    return getResources().getString(R.string.edit_custom_notification);
  }

  /**
   * Uses INVALID_APPWIDGET_ID as the default, which onCreate tests; the id is written back into
   * the intent, and the provider component is looked up so week widgets and updateWidget can tell
   * which provider they belong to.
   */
  protected void readIntentExtras() {
    // Find the app widget id from the intent
    Intent intent = getIntent();

    if (intent != null && intent.getExtras() != null) {
      appWidgetId = intent.getExtras()
          .getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

      launchedFromWidget = intent.getBooleanExtra("launchedFromWidget", false);

      widgetComponent = Utils.getWidgetProvider(this, appWidgetId);
    }
  }

  /**
   * Colors are recalculated and drawn at once, and the flag makes saveAndFinish refresh the
   * widget.
   */
  protected void onColorSchemeChanged() {
    applyColorScheme();

    updatePreview();

    needsRefresh = true;
  }

  /**
   * Order matters: visibility first, then background, then colors, which must be written into
   * currentSettings before updateColorPanels shows them, then dimensions, the storage request for
   * blur themes, and finally the redraw.
   */
  protected void onThemeChanged() {
    updateThemeViews();

    applyThemeBackground();

    applyThemeColors();

    updateColorPanels(currentSettings.theme);

    applyThemeDimensions();

    checkStoragePermission();

    updatePreview();
  }

  /**
   * Adapters are set before loadSettingsIntoViews selects saved positions in them; the week-start
   * and duration spinners follow because they read savedSettings, and listeners are attached last
   * so restoring values does not fire them.
   */
  protected void setupSpinners() {
    setupThemeSpinner();
    setupColorSchemeSpinner();
    setupTypeSpinner();
    setupTodayHighlightSpinner();
    setupTapSpinner();
    setupSeekBars();
    setupWidgetSizeSpinner();
    savedSettings = WidgetSettingsStore.load(this, appWidgetId);

    loadSettingsIntoViews();

    setupWeekStartSpinner();

    setupDurationSpinner();

    setupListeners();

    boolean debug = WidgetUtils.DEBUG;
    // Starts the preview here only if the layout pass already ran; otherwise the layout listener
    // starts it.
    if (layoutReady) {
      if (debug) {
        new Object() {}.getClass().getEnclosingMethod().getName();
      }
      if (!initialized) {
        initialized = true;
        initializePreview();
      }
    }
  }

  /**
   * Uses the Handler created in onCreate; loaderRestartTask checks pause state and permission when
   * it runs 100 ms later.
   */
  public void restartLoaderDelayed() {
    handler.postDelayed(loaderRestartTask, 100L);
  }

  /**
   * Billing gets the result before the framework handles it.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    activityDelegate.handleActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
    int code = lastRequestCode;
  }

  /**
   * Puts the duration spinner back on the position in its tag, which is the previous one on
   * cancel, or the newly set one after onTimeSet.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    durationSpinner.setSelection((Integer) durationSpinner.getTag());
  }

  /**
   * Order matters here: RESULT_CANCELED is set before anything can finish the screen, the widget
   * id is read before initPreferences builds keys from it, preferences are opened before initViews
   * builds the title from them, and views exist before setupSpinners fills them.
   */
  @SuppressLint("WrongConstant")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activityDelegate = new BillingHelper(this, this);

    if (Utils.useSystemNightMode()) {
      AppCompatDelegate.setDefaultNightMode(-1);
    } else {
      AppCompatDelegate.setDefaultNightMode(3);
    }
    if (WidgetUtils.isDebug()) {
      AppCompatDelegate.l();
    }

    showPermissionsNotice();

    requestCalendarPermissions();

    showChangelog();

    // Reload current timezone
    timeZoneId = Utils.getTimeZone(this, null);

    handler = new Handler();

    Utils.initialize(this);

    setResult(RESULT_CANCELED);
    setTitle(R.string.widget_settings_title);

    setContentView(R.layout.widget_settings_activity_layout_tab);

    UpgradeHelper.init(this);

    isTablet = Utils.getConfigBool(this, R.bool.tablet_config);

    // Find the appWidgetId from the intent
    readIntentExtras();

    initPreferences();
    // make sure we have a valid appWidgetId
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();

    requestCalendarPermissions();

    initViews();

    setupSpinners();
  }

  /**
   * The query URI is rebuilt under the shared lock each time a loader is created, so
   * onLoadFinished can spot results from an older grid or filter. Rows are sorted by start, then
   * longest first for equal starts, then by title.
   */
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    synchronized (loaderRestartTask) {
      instancesUri = buildInstancesUri();
      String selection = getSelection(appWidgetId);
      AsyncTaskLoader<Cursor> loader =
          new CursorLoader(
              this,
              instancesUri,
              EventUtils.getProjection(),
              selection,
              null,
              "begin ASC, end DESC, title ASC");
      // A content change within 500 ms of the last delivery is held back, so bursts of provider
      // updates cause fewer redraws.
      loader.setUpdateThrottle(500L);

      return loader;
    }
  }

  /**
   * Releases the billing helper after the activity is torn down.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();

    activityDelegate.release();
  }

  /**
   * Dismissal also follows a successful onTimeSet, which has already moved the tag, so the new
   * choice is kept.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    durationSpinner.setSelection((Integer) durationSpinner.getTag());
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /**
   * Pausing stops the pending blur refresh, so no blur starts while the screen is hidden.
   */
  @Override
  public void onPause() {
    super.onPause();
    isPaused = true;

    if (uiHandler != null) {
      try {
        uiHandler.removeCallbacks(pendingRefresh);
      } catch (Exception e) {
      }
    }

    // Only when leaving for good: a new widget never marked configured and not opened from a
    // widget has its id deleted through an AppWidgetHost, while one opened from a widget is marked
    // configured.
    if (isFinishing()) {
      String key = String.format("appwidget%d_configured", appWidgetId);
      SharedPreferences prefs = this.prefs;
      boolean configured = prefs.getBoolean(key, false);
      if (!configured && !launchedFromWidget) {
        AppWidgetHost host = new AppWidgetHost(this, 0x1);
        host.deleteAppWidgetId(appWidgetId);
      } else if (launchedFromWidget && !configured) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
      }
    }
  }

  /**
   * Code 100 with the read permission granted creates the loader if it does not exist yet and
   * restarts it otherwise, and flags a widget refresh. Code 200 with storage granted starts the
   * blur by asking for the background bitmap.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 100
        && grantResults != null
        && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      needsRefresh = true;
      if (calendarLoader == null) {
        calendarLoader = (CursorLoader) getSupportLoaderManager().a(loaderId, null, this);
      } else {
        restartLoaderDelayed();
      }
    } else if (requestCode == 200
        && grantResults != null
        && grantResults.length > 0
        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      backgroundImage.setImageBitmap(getBlurredBitmap());
    }
  }

  /**
   * Clearing the flag lets the blur callback and loader restarts act again; billing resumes
   * afterwards.
   */
  @Override
  public void onResume() {
    super.onResume();
    isPaused = false;

    activityDelegate.resume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }


  /**
   * Runs before the dialog's dismiss callback, so the tag is updated before it is restored.
   */
  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    setCustomDuration(hourOfDay, minute);
  }

  /**
   * Fills every control from savedSettings while no listeners are attached yet, then clones it
   * into currentSettings, builds the renderer and starts the loader; the renderer must exist
   * before the first load result arrives.
   */
  protected void loadSettingsIntoViews() {
    useLtrCheckbox.setChecked(savedSettings.useLtr);
    // In an RTL layout the LTR-arrows option is shown only when full LTR is off; if it is saved
    // on, just the header is laid out left to right.
    if (!savedSettings.useLtr) {
      if (Build.VERSION.SDK_INT >= 17) {
        Configuration config = getResources().getConfiguration();
        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
          useLtrArrowsGroup.setVisibility(View.VISIBLE);
          useLtrArrowCheckbox.setChecked(savedSettings.useLtrArrows);
          if (savedSettings.useLtrArrows) {
            View widgetHeader = findViewById(R.id.widget_header);
            widgetHeader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
          }
        }
      }
    } else {
      if (Build.VERSION.SDK_INT >= 17) {
        rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        useLtrArrowsGroup.setVisibility(View.GONE);
      }
    }

    showSaturdayCheckbox.setChecked(savedSettings.showSaturday);
    showSundayCheckbox.setChecked(savedSettings.showSunday);

    themeSpinner.setTag(savedSettings.theme);
    themeSpinner.setSelection(savedSettings.theme);
    colorSchemeSpinner.setTag(savedSettings.colorScheme);
    colorSchemeSpinner.setSelection(savedSettings.colorScheme);
    // convert saved setting to spinner index value before setting
    headerSpinner.setTag(
        getSkinPosition(savedSettings.theme, savedSettings.skin));
    headerSpinner.setSelection(
        getSkinPosition(
            savedSettings.theme,
            savedSettings.skin));

    if (savedSettings.theme == 0) {
      headerColorPanel.setColor(savedSettings.headerColor);
      headerBgImage.setColorFilter(savedSettings.headerColor);
      headerBgImage.setImageResource(
          WidgetSettingsStore.getHeaderDrawable(savedSettings.headerRadius));
    }

    headerRadiusValue.setText(String.valueOf(savedSettings.headerRadius));
    headerSeekBar.setProgress(savedSettings.headerRadius);

    headerColorPanel.setTag(savedSettings.headerColor);
    headerColorPanel.setColor(savedSettings.headerColor);

    dayOfWeekTextColorPanel.setTag(savedSettings.dayOfWeekBgColor);
    dayOfWeekTextColorPanel.setColor(savedSettings.dayOfWeekTextColor);

    dayOfWeekBgColorPanel.setTag(savedSettings.dayOfWeekBgColor);
    dayOfWeekBgColorPanel.setColor(savedSettings.dayOfWeekBgColor);

    weekNumberTextColorPanel.setTag(savedSettings.weekNumberTextColor);
    weekNumberTextColorPanel.setColor(savedSettings.weekNumberTextColor);

    weekNumberBgColorPanel.setTag(savedSettings.weekNumberBgColor);
    weekNumberBgColorPanel.setColor(savedSettings.weekNumberBgColor);

    primaryMonthColorPanel.setTag(savedSettings.primaryMonthColor);
    primaryMonthColorPanel.setColor(savedSettings.primaryMonthColor);

    secondaryMonthColorPanel.setTag(savedSettings.secondaryMonthColor);
    secondaryMonthColorPanel.setColor(savedSettings.secondaryMonthColor);
    typeSpinner.setSelection(savedSettings.type);

    // Stored transparency becomes a percentage rounded up: 127 gives 127 * 100 / 255 = 49.8, shown
    // as 50%, which saveAndFinish turns back into 127.
    int alphaValue = 0;
    double ratio = (double) savedSettings.transparency;
    ratio *= 100;
    ratio /= 255;
    alphaValue = (int) Math.ceil(ratio);
    alphaSeekBar.setProgress(alphaValue);
    this.alphaValue.setText(Integer.toString(alphaValue) + "%");

    blurValue.setText(Integer.toString(savedSettings.blurRadius));
    blurSeekBar.setProgress(savedSettings.blurRadius);
    dateSeekBar.setProgress(savedSettings.dateSize);
    dateSizeValue.setText(Integer.toString(savedSettings.dateSize));

    updateBlurVisibility(savedSettings.theme);
    titleSeekBar.setProgress(savedSettings.titleSize);
    titleSizeValue.setText(Integer.toString(savedSettings.titleSize));
    tapSpinner.setTag(savedSettings.tapAction);
    tapSpinner.setSelection(savedSettings.tapAction);

    alldayColorPanel.setColor(savedSettings.alldayEventColor);
    nonAlldayColorPanel.setColor(savedSettings.nonAlldayEventColor);

    weekdayColorPanel.setColor(savedSettings.weekdayColor);
    saturdayColorPanel.setColor(savedSettings.saturdayColor);
    sundayColorPanel.setColor(savedSettings.sundayColor);
    holidayColorPanel.setColor(savedSettings.holidayColor);

    startHourCheckbox.setChecked(savedSettings.startHour == 1 ? true : false);

    showWeekNumberCheckbox.setChecked(savedSettings.showWeekNumber);
    showLunarDateCheckbox.setChecked(savedSettings.showLunarDate);
    showVerticalLineCheckbox.setChecked(savedSettings.showVerticalLine);
    hideDeclinedEventsCheckbox.setChecked(savedSettings.hideDeclinedEvents);
    adjustColorCheckbox.setChecked(savedSettings.adjustColor);
    drawRoundRectCheckbox.setChecked(savedSettings.drawRoundRect);
    drawNonAlldayEventAsRectCheckbox.setChecked(savedSettings.drawNonAlldayEventAsRect);
    utcCheckbox.setChecked(savedSettings.useUtc);
    todayHighlightSpinner.setSelection(savedSettings.todayHighlightType);
    todayColorPanel.setColor(savedSettings.todayColor);
    fadeSideMonthsCheckbox.setChecked(savedSettings.fadeSideMonths);
    highlightMultiweekEventsCheckbox.setChecked(savedSettings.highlightMultiweekEvents);

    useArrowEdgeCheckbox.setChecked(savedSettings.useArrowEdge);

    updateArrowEdgeEnabled(savedSettings);

    // Cloning after the controls are filled keeps savedSettings as the unedited baseline for
    // hasSettingsChanged.
    currentSettings = savedSettings.clone();

    // Index 2, the explicit-size option, exists only when hasExplicitSize is true, the same test
    // setupWidgetSizeSpinner used.
    if (hasExplicitSize()) {
      widgetSizeSpinner.setSelection(2);
    }

    if (debugMode) {
      currentSettings.dump();
    }

    initRenderer();

    startEventsLoader();
  }

  /**
   * Most listeners write into currentSettings and redraw the preview. Spinners that restore saved
   * values keep the last applied position in their tag, because a spinner reports its first
   * selection after layout, and reapplying a theme or scheme then would overwrite the loaded
   * colors.
   */
  protected void setupListeners() {
    // Full LTR switches the whole preview and makes the separate arrows option irrelevant, so that
    // group is hidden while it is on.
    useLtrCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetRenderer.setUseLtr(isChecked);
            updatePreview();
            if (Build.VERSION.SDK_INT >= 17) {
              if (isChecked) {
                rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                useLtrArrowsGroup.setVisibility(View.GONE);
              } else {
                rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                useLtrArrowsGroup.setVisibility(View.VISIBLE);
              }
            }
          }
        });

    useLtrArrowCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (Build.VERSION.SDK_INT >= 17) {
              View widgetHeader = findViewById(R.id.widget_header);
              if (isChecked) {
                widgetHeader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
              } else {
                widgetHeader.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
              }
            }
          }
        });

    // The day is shown or hidden in the preview at once; for non-premium users hiding it also
    // shows the upgrade dialog, and saveAndFinish blocks the save later.
    showSaturdayCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.showSaturday = isChecked;
            updatePreview();
            if (!isPremium()) {
              if (!isChecked) UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
            }
          }
        });

    showSundayCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.showSunday = isChecked;
            updatePreview();
            if (!isPremium()) {
              if (!isChecked) UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
            }
          }
        });

    themeSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Only a position different from the tag is a real user change; the initial callback
            // with the restored theme does nothing.
            if (themeSpinner.getTag() != null
                && (int) themeSpinner.getTag() != pos) {
              currentSettings.theme = pos;
              if (!isPremium() && isPremiumTheme(currentSettings.theme)) {
                UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
              }
              onThemeChanged();
              themeSpinner.setTag(pos);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });

    // Same tag guard as the theme spinner; only a real change recalculates the scheme colors.
    colorSchemeSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (colorSchemeSpinner.getTag() != null
                && (int) colorSchemeSpinner.getTag() != pos) {
              currentSettings.colorScheme = pos;
              onColorSchemeChanged();
              colorSchemeSpinner.setTag(pos);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });

    // The event alpha goes back to 255 for skins, then the background takes the drawable for the
    // new position.
    headerSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            if (headerSpinner.getTag() != null
                && (int) headerSpinner.getTag() != position) {
              widgetRenderer.setEventAlpha(255);

              int resId = CalendarWidgetSettingsActivity.this.getSkinResource(position);
              backgroundImage
                  .setImageResource(resId);

              updatePreview();
              headerSpinner.setTag(position);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });

    // No tag guard here: the initial callback writes back the restored type, which equals the
    // saved one.
    todayHighlightSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            todayHighlightColorGroup.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            currentSettings.todayHighlightType = position;
            updatePreview();
            todayHighlightSpinner.setTag(position);
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });

    calendarsToDisplayButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showVisibleCalendarsDialog();
          }
        });

    if (addHolidaysCalendarButton != null)
      addHolidaysCalendarButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showHolidaysCalendarDialog();
            }
          });

    // A new week start moves the grid, so the title, the preview and the events query are all
    // refreshed.
    weekStartSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> arg0, View v, int pos, long arg3) {
            currentSettings.weekStartDay = weekStartValues[pos];
            titleText.setText(getTitleText());
            updatePreview();
            restartLoaderDelayed();
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });

    showWeekNumberCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.showWeekNumber = isChecked;
            updatePreview();
          }
        });

    showLunarDateCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.showLunarDate = isChecked;
            updatePreview();
          }
        });

    showVerticalLineCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.showVerticalLine = isChecked;
            updatePreview();
          }
        });

    fadeSideMonthsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.fadeSideMonths = isChecked;
            updatePreview();
          }
        });

    // The declined-event filter is part of the SQL selection, so only a new query can apply it.
    hideDeclinedEventsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.hideDeclinedEvents = isChecked;
            restartLoaderDelayed();
          }
        });

    // The label follows every change, including restoring; the settings and images change only for
    // user drags. Theme 0 fades the header image, others the background, and themes 7 and 8 also
    // the skin overlay.
    alphaSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            alphaValue.setText(Integer.toString(progressValue) + "%");

            if (fromUser) {
              currentSettings.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);
              int alpha = 255 - currentSettings.transparency;
              if (currentSettings.theme == 0) headerBgImage.setAlpha(alpha);
              else backgroundImage.setAlpha(alpha);

              if (currentSettings.theme >= 7) skinImage.setAlpha(alpha);

              widgetRenderer.alpha = alpha;
              updatePreview();
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

    // Programmatic progress only updates the label; a user drag also gives the renderer the new
    // size and redraws.
    dateSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            dateSizeValue.setText(Integer.toString(progressValue));

            if (fromUser) {
              if (widgetRenderer != null) {
                widgetRenderer.setDateSize(progressValue);
                updatePreview();
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

    // The radius seek bar runs 0 to 7, and each value picks a header drawable through
    // WidgetSettingsStore; the image changes even when the value is set while restoring.
    headerSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            headerRadiusValue.setText(String.valueOf(progressValue));
            headerBgImage.setImageResource(
                WidgetSettingsStore.getHeaderDrawable(progressValue));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

    // Each drag step resets the 500 ms timer, so the costly blur runs once after the user stops.
    blurSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            blurValue.setText(Integer.toString(progressValue));

            if (fromUser) {
              uiHandler.removeCallbacks(pendingRefresh);
              uiHandler.postDelayed(pendingRefresh, 500);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

    // Works like the date-size seek bar, for the title font.
    titleSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
            titleSizeValue.setText(Integer.toString(progressValue));

            if (fromUser) {
              widgetRenderer.setTitleSize(progressValue);
              updatePreview();
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

    // Every color panel opens the shared picker with itself as the target; the event color panels
    // instead use showEventColorPicker.
    headerTextColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(headerTextColorPanel);
          }
        });

    dayOfWeekTextColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(dayOfWeekTextColorPanel);
          }
        });

    dayOfWeekBgColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(dayOfWeekBgColorPanel);
          }
        });

    weekNumberTextColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(weekNumberTextColorPanel);
          }
        });

    weekNumberBgColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(weekNumberBgColorPanel);
          }
        });

    primaryMonthColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(primaryMonthColorPanel);
          }
        });

    secondaryMonthColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(secondaryMonthColorPanel);
          }
        });

    alldayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showEventColorPicker(true);
          }
        });

    nonAlldayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showEventColorPicker(false);
          }
        });

    headerColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(headerColorPanel);
          }
        });

    todayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(todayColorPanel);
          }
        });

    sundayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(sundayColorPanel);
          }
        });

    saturdayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(saturdayColorPanel);
          }
        });

    if (holidayColorPanel != null)
      holidayColorPanel.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showColorPicker(holidayColorPanel);
            }
          });

    weekdayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(weekdayColorPanel);
          }
        });

    // Non-premium users see the upgrade dialog when switching this on, but the choice is still
    // applied to the preview.
    startHourCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isPremium() && isChecked) {
              UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
            }

            if (widgetRenderer != null) {
              currentSettings.startHour = (isChecked ? 1 : 0);
              updatePreview();
            }
          }
        });

    adjustColorCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (widgetRenderer != null) {
              currentSettings.adjustColor = isChecked;
              updatePreview();
            }
          }
        });

    // Changing rounded rectangles also decides whether the arrow-edge switch is usable.
    drawRoundRectCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (widgetRenderer != null) {
              currentSettings.drawRoundRect = isChecked;
              updateArrowEdgeEnabled(currentSettings);
              updatePreview();
            }
          }
        });

    drawNonAlldayEventAsRectCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isPremium() && isChecked) {
              UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
            }

            if (widgetRenderer != null) {
              currentSettings.drawNonAlldayEventAsRect = isChecked;
              updatePreview();
            }
          }
        });

    // Multi-week highlighting is the other condition for the arrow-edge switch, so its state is
    // rechecked here.
    highlightMultiweekEventsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isPremium() && isChecked) {
              UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
            }
            currentSettings.highlightMultiweekEvents = isChecked;
            updateArrowEdgeEnabled(currentSettings);
            updatePreview();
          }
        });

    useArrowEdgeCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            currentSettings.useArrowEdge = isChecked;
            updatePreview();
          }
        });

    if (upgradeButton != null) upgradeButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startUpgrade();
          }
        });

    // OK saves and closes; cancel closes without saving.
    okButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            saveAndFinish();
          }
        });

    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            cancel();
          }
        });
  }

  /**
   * The broadcast is aimed at the provider class matching the widget's component; if none matches,
   * or no component was found, it goes out with only the action and the widget id.
   */
  protected void updateWidget() {
    Intent intent = new Intent();
    if (widgetComponent != null) {
      String className = widgetComponent.getClassName();
      if (className.equals(CalendarMonthWidgetProvider4to4.class.getName())) {
        intent.setClass(this, CalendarMonthWidgetProvider4to4.class);
      } else if (className.equals(CalendarMonthWidgetProvider4to5.class.getName())) {
        intent.setClass(this, CalendarMonthWidgetProvider4to5.class);
      } else if (className.equals(CalendarMonthWidgetProvider5to5.class.getName())) {
        intent.setClass(this, CalendarMonthWidgetProvider5to5.class);
      } else if (className.equals(CalendarMonthWidgetProvider3to3.class.getName())) {
        intent.setClass(this, CalendarMonthWidgetProvider3to3.class);
      } else if (className.equals(CalendarMonthWidgetProvider5to6.class.getName())) {
        intent.setClass(this, CalendarMonthWidgetProvider5to6.class);
      } else if (className.equals(CalendarMonthWidgetProvider6to4.class.getName())) {
        intent.setClass(this, CalendarMonthWidgetProvider6to4.class);
      }
      else if (className.equals(Calendar1WeekWidgetProvider4to1.class.getName())) {
        intent.setClass(this, Calendar1WeekWidgetProvider4to1.class);
      } else if (className.equals(Calendar2WeekWidgetProvider4to2.class.getName())) {
        intent.setClass(this, Calendar2WeekWidgetProvider4to2.class);
      } else if (className.equals(Calendar3WeekWidgetProvider4to3.class.getName())) {
        intent.setClass(this, Calendar3WeekWidgetProvider4to3.class);
      }
    }

    intent.setAction("com.example.vera.calendarplus.widgets.APPWIDGET_UPDATE");

    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

    sendBroadcast(intent);
  }

  /**
   * The position chosen here is stored as todayHighlightType, where 0 hides the today-color group.
   */
  protected void setupTodayHighlightSpinner() {
    todayHighlightNames = getResources().getStringArray(R.array.today_highlight_type);

    ArrayAdapter<String> highlightAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, todayHighlightNames);
    highlightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    todayHighlightSpinner.setAdapter(highlightAdapter);
  }

  protected void setupColorSchemeSpinner() {
    colorSchemeNames = getResources().getStringArray(R.array.color_schemes);

    ArrayAdapter<String> schemeAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, colorSchemeNames);
    schemeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    colorSchemeSpinner.setAdapter(schemeAdapter);
  }

  /**
   * Loads the resource lists once, then appends the custom entry as the last position with
   * Integer.MAX_VALUE as its value. Selecting that position opens the time picker for premium
   * users; for others it returns to the tagged position and shows the upgrade dialog.
   */
  protected void setupDurationSpinner() {
    if (durationValues == null) {
      durationValues = loadIntegerArray(getResources(), R.array.duration_minutes_values);
      durationLabels = loadStringArray(getResources(), R.array.duration_minutes_labels);
    }

    // Appended on every call, so the custom entry is always the last position, which the listener
    // tests with size() - 1.
    durationValues.add(Integer.MAX_VALUE);
    durationLabels.add(getCustomDurationLabel());

    ArrayAdapter<String> durationAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, durationLabels);
    durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    durationSpinner.setAdapter(durationAdapter);
    int pos = getDurationPosition(savedSettings.eventDuration);
    durationSpinner.setTag(pos);
    durationSpinner.setSelection(pos);

    durationSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == durationValues.size() - 1) {
              if (!isPremium()) {
                int pos = 0;
                if (parent != null && parent.getTag() != null) {
                  pos = (int) ((Integer) ((AppCompatSpinner) parent).getTag());
                }
                ((AppCompatSpinner) parent).setSelection(pos);
                UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
                return;
              }
              showTimePicker();
            } else {
              // A regular choice stores its minutes and becomes the new tagged position, so a
              // later cancelled picker returns here.
              currentSettings.eventDuration = durationValues.get(position);
              ((AppCompatSpinner) parent).setTag(position);
              updateUtcGroupVisibility(currentSettings);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });

    // Sets the UTC group from the saved duration, before any user choice.
    updateUtcGroupVisibility(savedSettings);
  }

  /**
   * The labels are read once and reused each time the skin spinner gets a new adapter.
   */
  protected void setupSkinSpinner() {
    if (themeColorNames == null) {
      themeColorNames = getResources().getStringArray(R.array.theme_colors);
    }

    ArrayAdapter<String> themeAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, themeColorNames);
    themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    headerSpinner.setAdapter(themeAdapter);
  }

  /**
   * Opens the shared preferences used throughout and marks this widget's settings as initialized
   * with a synchronous commit.
   */
  protected void initPreferences() {
    prefs = Utils.getSharedPreferences(this);

    String key = String.format("appwidget%d_settings_initalized", appWidgetId);

    SharedPreferences.Editor editor = prefs.edit();

    editor.putBoolean(key, true);
    editor.commit();
  }

  /**
   * Font-size seek bars go to 32 on tablets and 22 elsewhere; blur goes to 50 and header radius to
   * 7.
   */
  protected void setupSeekBars() {
    if (isTablet) {
      dateSeekBar.setMax(32);
      titleSeekBar.setMax(32);
    } else {
      dateSeekBar.setMax(22);
      titleSeekBar.setMax(22);
    }

    blurSeekBar.setMax(50);
    headerSeekBar.setMax(7);
  }

  /**
   * Non-premium users can keep only the first action; choosing another snaps back to 0 and shows
   * the upgrade dialog, and the adapter also shows the first label in the closed spinner.
   */
  protected void setupTapSpinner() {
    if (tapActionNames == null) {
      tapActionNames = getResources().getStringArray(R.array.tap_actions);
    }

    ArrayAdapter<String> tapAdapter =
        new PremiumSpinnerAdapter<String>(this, android.R.layout.simple_spinner_item, tapActionNames);
    tapAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    tapSpinner.setAdapter(tapAdapter);
    tapSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Only an accepted choice updates the tag; saveAndFinish reads the selected position,
            // not the tag.
            if (!isPremium() && pos > 0) {
              ((AppCompatSpinner) parent).setSelection(0);
              UpgradeHelper.showUpgradeDialog(CalendarWidgetSettingsActivity.this, true, R.string.want_to_upgrade);
            } else {
              ((AppCompatSpinner) parent).setTag(pos);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> arg0) {}
        });
  }

  /**
   * The spinner position is the theme number used by every theme switch in this class.
   */
  protected void setupThemeSpinner() {
    themeNames = getResources().getStringArray(R.array.themes);
    ArrayAdapter<String> themeAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, themeNames);
    themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    themeSpinner.setAdapter(themeAdapter);
  }

  /**
   * Inner class so it can ask the activity for premium state. For non-premium users the closed
   * spinner always shows the first label, whichever item is selected.
   */
  public class PremiumSpinnerAdapter<T> extends ArrayAdapter<String> {
    public PremiumSpinnerAdapter(Context context, int resource, String[] objects) {
      super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      // Only the closed view is changed; the drop-down list still shows every action.
      if (!isPremium() && position > 0) {
        ((TextView) view).setText((String) getItem(0));
      }
      return view;
    }
  }
}
