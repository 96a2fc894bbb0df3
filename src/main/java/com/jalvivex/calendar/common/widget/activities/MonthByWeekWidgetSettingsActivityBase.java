/*
 * Drives the settings screen for one calendar home-screen widget, editing a working copy of its
 * stored settings while a live preview redraws. onCreate reads the widget id from the intent,
 * binds views and calls loadSettings, which builds spinner adapters, pushes the settings into the
 * controls and then registers listeners. Every listener writes into the shared widgetSettings
 * object and usually calls redrawPreview, which gives the measured preview size and the start date
 * to a WidgetDrawer painted by a WidgetDrawView. Events arrive through the LoaderManager callbacks
 * for an instances URI covering the shown weeks, and a BackgroundImageTask returns a bitmap for
 * the photo themes through onBitmapLoaded. finishConfiguration and the preset actions write the
 * working copy back, either under the widget id or under a preset id, and may broadcast an update
 * to the widget provider.
 */
package com.jalvivex.calendar.common.widget.activities;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.o_2;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.WidgetDrawView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import colorpicker.ColorPickerDialogFragment;
import dialog.PermissionNoticeDialog;
import drawing.WidgetDrawer;
import log.DebugLog;
import model.CalendarEvent;
import premium.PremiumUtils;
import print.PdfPrinter;
import pub.devrel.easypermissions.EasyPermissions;
import settings.WidgetSettings;
import time.DateUtils2;
import time.ThemeHelper;
import time.TimeUtils;
import util.CalendarUris;
import util.CalendarUtils;
import util.ColorUtils;
import util.DialogUtils;
import util.DimensionUtils;
import util.DurationPickerUtils;
import util.FeatureFlags;
import widget.BackgroundImageTask;
import widget.WidgetSettingsLoader;

/**
 * The activity is its own loader callback, background-image listener and permission callback, so
 * every asynchronous result lands back on this instance. Preview work is gated by two flags:
 * layoutReady is set once the root layout has been measured, and initialized makes sure the first
 * full refreshAll runs only once. Theme indexes 0 to 8 drive most of the branching below: 0 uses a
 * tinted header strip and color schemes, 1 and 2 use a header spinner choosing among three
 * drawable colors, 3 to 6 use fixed background drawables, and 7 and 8 lay a skin over a loaded
 * bitmap.
 */
public class MonthByWeekWidgetSettingsActivityBase extends AppCompatActivity
    implements LoaderManager.LoaderCallbacks, BackgroundImageTask.Listener,
        EasyPermissions.PermissionCallbacks {

  /**
   * Tag passed to DebugLog.log when debug logging is enabled.
   */
  private static String logTag = "호출";
  /**
   * Shared across all instances in the process; each new activity takes the next value as its
   * loaderId, so two instances alive at once never use the same loader id.
   */
  private static AtomicInteger instanceCounter = new AtomicInteger();

  protected TabLayout tabLayout;
  /**
   * Exactly one of the three tab frames is visible at a time; bindViews starts on the general
   * frame and the tab listener swaps visibility.
   */
  private FrameLayout generalTab;
  private FrameLayout themeTab;
  private FrameLayout advancedTab;
  private AppBarLayout appBar;
  private Toolbar toolbar;
  /**
   * Resolved from textColorPrimary in onCreate and used to tint the close icon and every menu
   * icon.
   */
  private int iconColor;
  /**
   * Kept from onCreateOptionsMenu so updatePresetMenu can show or hide preset items later; it
   * stays null until the menu exists, and updatePresetMenu returns early in that case.
   */
  private Menu optionsMenu;

  /**
   * Row containers whose visibility follows the selected theme or other switches; the refresh
   * methods toggle them rather than the individual controls inside.
   */
  protected LinearLayout weekNumberStandardGroup;
  protected LinearLayout useLtrGroup;
  protected LinearLayout useLtrArrowsGroup;
  protected LinearLayout defaultBackgroundColorPanelGroup;
  protected LinearLayout blurContainer;
  protected LinearLayout headerRadiusContainer;
  protected LinearLayout headerColorPanelGroup;
  protected LinearLayout colorSchemesGroup;
  protected LinearLayout dayLabelsBgColorGroup;
  protected LinearLayout weekNumberBgColorGroup;
  protected LinearLayout primaryMonthColorGroup;
  protected LinearLayout secondaryMonthColorGroup;
  protected LinearLayout useArrowEdgeCheckboxGroup;
  protected LinearLayout headerSpinnerGroup;
  protected LinearLayout typeGroup;
  protected LinearLayout todayHighlightColorGroup;
  protected LinearLayout tapSpinnerGroup;
  protected LinearLayout widgetSizeTrackingGroup;
  protected LinearLayout startHourGroup;
  protected LinearLayout endHourGroup;

  /**
   * Several of these spinners keep their last accepted position as an Integer tag. A listener
   * compares the tag with the new position to tell a real user change from a programmatic
   * setSelection, and the duration spinner uses the tag to revert a rejected choice.
   */
  protected AppCompatSpinner themeSpinner;
  protected AppCompatSpinner colorSchemeSpinner;
  protected AppCompatSpinner eventColorHighlightSpinner;
  protected AppCompatSpinner typeSpinner;
  protected AppCompatSpinner todayHighlightSpinner;
  protected AppCompatSpinner headerSpinner;
  protected AppCompatSpinner durationSpinner;
  protected AppCompatSpinner weekStartDaysSpinner;
  protected AppCompatSpinner weekNumberStandardSpinner;
  protected AppCompatSpinner dayOfWeekAlignmentSpinner;
  protected AppCompatSpinner wordwrapSpinner;
  protected AppCompatSpinner tapSpinner;
  protected AppCompatSpinner emptyCellTapSpinner;
  protected AppCompatSpinner widgetSizeSpinner;

  protected SwitchCompat useLtrCheckbox;
  protected SwitchCompat useLtrArrowCheckbox;
  protected SwitchCompat showWeekNumberCheckbox;
  protected SwitchCompat autoAdvancingCheckbox;
  protected SwitchCompat showLunarDateCheckbox;
  protected SwitchCompat dimPastEventsCheckbox;
  protected SwitchCompat useDoubleHeaderCheckbox;
  protected SwitchCompat fadeSideMonthsCheckbox;
  protected SwitchCompat showVerticalLineCheckbox;
  protected SwitchCompat showSaturdayCheckbox;
  protected SwitchCompat showSundayCheckbox;
  protected SwitchCompat hideDeclinedEventsCheckbox;
  protected SwitchCompat startHourCheckbox;
  protected SwitchCompat adjustAlldayTextColorCheckbox;
  protected SwitchCompat drawRoundRectCheckbox;
  protected SwitchCompat drawNonalldayEventAsRectCheckbox;
  protected SwitchCompat highlightMultiweekEventsCheckbox;
  protected SwitchCompat highlightTodayDayOfWeekCheckbox;
  protected SwitchCompat useArrowEdgeCheckbox;
  protected SwitchCompat showVisibleHoursOnlyCheckbox;

  /**
   * Maximum values come from setupSeekBarMaxes; alphaSeekBar runs 0 to 100 percent, which is
   * converted to a 0 to 255 transparency.
   */
  protected AppCompatSeekBar alphaSeekBar;
  protected AppCompatSeekBar blurSeekBar;
  protected AppCompatSeekBar headerSeekBar;
  protected AppCompatSeekBar dateSeekBar;
  protected AppCompatSeekBar titleSeekBar;
  protected TextView headerRadiusValue;
  protected TextView blurValue;
  protected TextView alphaValue;
  protected TextView dateLabel;
  protected TextView dateSizeValue;
  protected TextView titleSizeValue;
  protected TextView titleLabel;
  protected TextView startHourTextView;
  protected TextView endHourTextView;

  /**
   * Integer.MIN_VALUE stored in a panel or setting means "use the default color"; the three
   * default* panels are fan-out shortcuts that copy one pick into a group of related panels.
   */
  protected ColorPanelView headerColorPanel;
  protected ColorPanelView todayColorPanel;
  protected ColorPanelView defaultBackgroundColorPanel;
  protected ColorPanelView defaultLabelColorPanel;
  protected ColorPanelView defaultDateColorPanel;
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
  protected ColorPanelView lineColorPanel;

  protected AppCompatButton calendarsToDisplayButton;
  protected View upgradeButtonDivider;
  protected AppCompatButton upgradeButton;

  /**
   * Created lazily on the first print request and reused afterwards.
   */
  protected PdfPrinter pdfPrinter;
  /**
   * Class name of the widget's provider as reported by AppWidgetManager, or null when the id is
   * unknown. It decides isWeekWidget, supplies the week count for week widgets and is the target
   * class of the update broadcast.
   */
  protected String providerClassName;
  /**
   * Set from the root layout's measured size in the global layout listener; both widgetWidth and
   * widgetHeight stay 0 until then, which keeps drawWidgetPreview and previewRunnable from doing
   * anything.
   */
  private int widgetWidth;
  /**
   * Non-null once initCalendarLoader or a granted calendar permission has registered the loader;
   * reloadRunnable only goes back to the loader manager when this field is set.
   */
  private k0.b_2 calendarLoader;
  /**
   * The instances URI built by onCreateLoader; onCalendarLoadFinished accepts a result only when
   * the Uri obtained from the finished loader compares equal to it, so results from an older range
   * are dropped.
   */
  private Uri cursorUri;
  /**
   * Created lazily by getTitleText; the Formatter writes into this builder, which is cleared
   * before each use because Formatter only appends.
   */
  private StringBuilder timeStringBuilder;
  private Formatter timeFormatter;
  /**
   * Hold only the hour and minute of the visible-hours range; applySettingsToViews creates them,
   * so the hour pickers and the onStartHourSet and onEndHourSet checks depend on it having run
   * first.
   */
  protected Time startTime;
  protected Time endTime;
  /**
   * Premium-only error text loaded in onCreate and shown as an inline error on gated controls.
   */
  private String errorMessage;
  protected String defaultLabel;
  /**
   * Parallel lists: durationLabels[i] is shown for durationValues[i] minutes. The last entry is
   * the Integer.MAX_VALUE sentinel added in setupDurationSpinner, and getDurationIndex may insert
   * custom entries before it.
   */
  protected ArrayList durationValues;
  protected ArrayList durationLabels;

  /**
   * Starts at -1; readIntent stores the extra with default 0, bindViews re-reads it with default
   * -1, and onCreate finishes the activity when the id is 0.
   */
  protected int appWidgetId = -1;
  protected boolean showDoubleHeader = true;
  /**
   * Stays true until the user confirms a pick on the today color panel; while it is true and the
   * header radius is hidden, collectSettingsFromViews resets todayColor to the default marker.
   */
  protected boolean todayColorDefault = true;
  /**
   * Time zone id from CalendarUtils, read once in onCreate and used for title formatting and for
   * the month checks in isSameMonthAfterOffset.
   */
  private String timeZoneId = null;
  private int widgetHeight = 0;
  private RelativeLayout rootLayout = null;
  private TextView titleView = null;
  private ImageView todayView = null;
  private ImageView settingView = null;
  private ImageView bgView = null;
  private ImageView skinView = null;
  private ImageView nextView = null;
  private ImageView prevView = null;
  private ImageView headerBgView = null;
  private WidgetDrawView widgetDrawView = null;
  private WidgetDrawer widgetDrawer = null;
  /**
   * Set when the color scheme changes or calendar permission is granted; finishConfiguration then
   * broadcasts a widget update even when the settings themselves are not saved.
   */
  private boolean pendingReload = false;
  /**
   * True when the intent carried launchedFromWidget; it makes saving conditional on a change and
   * changes what onPause does with an unconfigured widget.
   */
  private boolean launchedFromWidget = false;
  private String[] themeNames = null;
  private String[] colorSchemeNames = null;
  private String[] todayHighlightTypes = null;
  private String[] weekStartLabels = null;
  private String[] themeColorNames = null;
  private String[] widgetSizeOptions = null;
  private String[] tapActionNames = null;
  private String[] emptyCellTapActionNames = null;
  private String[] wordwrapLabels = null;
  /**
   * Preferences holding the per-widget keys, which all follow the pattern appwidget<id>_<name>,
   * for example appwidget42_type for widget 42.
   */
  protected SharedPreferences widgetPrefs = null;
  protected boolean isTablet = false;
  /**
   * originalSettings is the copy loaded from preferences and is left untouched; widgetSettings is
   * its clone and receives every edit, so isSameAs between them tells whether anything changed.
   */
  protected WidgetSettings originalSettings = null;
  protected WidgetSettings widgetSettings = null;
  /**
   * True when the provider class name contains "Week"; such widgets hide the type row and take
   * their week count from the class name.
   */
  private boolean isWeekWidget = false;
  /**
   * layoutReady and initialized together gate the first refreshAll, which needs both loaded
   * settings and a measured root; whichever of loadSettings and the global layout listener sees
   * both conditions first runs it.
   */
  private boolean layoutReady = false;
  private boolean initialized = false;
  /**
   * Requested with code 200; onRequestPermissionsResult answers a grant by retrying the background
   * bitmap.
   */
  final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
  protected boolean hasPremium = false;
  private o_2 upgradeHandler = null;
  /**
   * Requested together with code 100; requestCalendarPermission checks index 0 and index 1
   * separately and asks for both if either is missing.
   */
  final String[] calendarPermissions = {
    "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"
  };
  /**
   * Set in bindViews for right-to-left locales and passed to DurationPickerUtils when custom
   * duration labels are built.
   */
  protected boolean isRtl = false;
  private String[] typeNames = null;
  /**
   * Maps a week-start spinner position to the stored weekStartDay value: position 0 gives 2,
   * position 1 gives 7 and position 2 gives 1. The same table is used to build labels, select the
   * spinner and read it back.
   */
  final int[] weekCountValues = {2, 7, 1};
  /**
   * 0 means no preset is loaded. The first preset ever created gets Integer.MIN_VALUE and later
   * ones count up from the last id, so a real preset reaches 0 only after that many creations.
   */
  protected int currentPresetId = 0;
  /**
   * Set in onPause and cleared in onResume; reloadRunnable and onBitmapLoaded do nothing while it
   * is true.
   */
  private boolean paused = false;
  private boolean loaderDone = false;
  /**
   * Most recent list read from the calendar cursor; null when the cursor was null or empty.
   */
  private List eventList = null;
  /**
   * Cached result of the last BackgroundImageTask; getBackgroundBitmap starts a new task while it
   * is still null.
   */
  private Bitmap backgroundBitmap = null;
  /**
   * Unique per instance because of instanceCounter; used for every loader manager call in this
   * class.
   */
  final int loaderId = instanceCounter.incrementAndGet();
  /**
   * Created in onCreate; scheduleBackgroundRefresh posts reloadRunnable to it, so that method
   * cannot be used before onCreate has run.
   */
  private Handler uiHandler = null;
  /**
   * Posted with a 100 ms delay by scheduleBackgroundRefresh to re-query events after the selected
   * calendars, the declined-event filter or permissions change.
   */
  private final Runnable reloadRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Inside this anonymous class "this" is the Runnable itself, the same object
          // onCreateLoader and onCalendarLoadFinished lock on, so reloading, loader creation and
          // result handling never interleave.
          synchronized (this) {
            if (calendarLoader != null) {
              if (!paused) {
                try {
                  // Access is checked again because it can be revoked while the activity lives;
                  // any exception from the loader manager is swallowed, leaving the previous
                  // events on screen.
                  if (CalendarUtils.hasCalendarAccess(MonthByWeekWidgetSettingsActivityBase.this)) {
                    getSupportLoaderManager()
                        .e(loaderId, null, MonthByWeekWidgetSettingsActivityBase.this);
                  }
                } catch (Exception e) {
                  // ignore
                }
              }
              return;
            }
          }
        }
      };
  /**
   * Debounce handler for the blur seek bar, separate from uiHandler so onPause can drop only
   * pending blur work.
   */
  final Handler previewHandler = new Handler();
  /**
   * Runs 500 ms after the last blur change and starts a new background task, but only once the
   * preview has a measured size, since the task needs widgetWidth and widgetHeight.
   */
  Runnable previewRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (widgetWidth > 0 && widgetHeight > 0) {
            startCalendarLoad();
          }
        }
      };
  /**
   * At most one task is live; startCalendarLoad cancels the previous one before creating a new
   * one.
   */
  private BackgroundImageTask previewTask = null;

  /**
   * isNewCalendarProvider returns true, so the result is CalendarContract.Instances.CONTENT_URI,
   * to which buildInstancesUri appends "<start>/<end>".
   */
  private Uri getContentUri() {
    if (isNewCalendarProvider()) return CalendarContract.Instances.CONTENT_URI;
    else return Uri.parse("content://com.android.calendar/instances/when");
  }

  /**
   * Derives all header, label and background colors from the current colorScheme index through
   * ColorUtils, copies the weekday color into saturdayColor, then pushes the values to the panels
   * and icon tints. The fields must be written before applyColorPanels and updateColorFilters,
   * which read them back.
   */
  private void applyColorsFromSettings() {
    WidgetSettings s = widgetSettings;

    s.headerColor = ColorUtils.getHeaderColor(s.colorScheme);

    s.dayOfWeekTextColor = ColorUtils.getDayOfWeekTextColor(s.colorScheme);
    s.dayOfWeekBgColor = ColorUtils.getDayOfWeekBgColor(s.colorScheme);

    s.weekNumberTextColor = ColorUtils.getWeekNumberTextColor(s.colorScheme);
    s.weekNumberBgColor = ColorUtils.getWeekNumberBgColor(s.colorScheme);

    s.weekdayColor = ColorUtils.getWeekdayColor(s.colorScheme);
    s.saturdayColor = s.weekdayColor;

    s.primaryMonthColor = ColorUtils.getPrimaryMonthColor(s.colorScheme);
    s.secondaryMonthColor = ColorUtils.getSecondaryMonthColor(s.colorScheme);

    s.headerTextColor = ColorUtils.getHeaderTextColor(s.colorScheme);
    applyColorPanels(s.theme);
    updateColorFilters();
  }

  /**
   * Resets colors when the theme changes. Theme 0 returns early after choosing scheme 0 and
   * deriving scheme colors, so it never reaches the white tail. Themes 1 to 8 set text colors per
   * case and then fall through to the shared tail, which paints header and all background colors
   * white; an unknown theme gets only that tail. For example theme 2 ends with white header text,
   * labels and dates on white backgrounds.
   */
  private void resetColorsForTheme() {
    WidgetSettings s = widgetSettings;
    switch (s.theme) {
      case 0:
        s.colorScheme = 0;
        // The tag is set to the new position before setSelection so the color scheme listener sees
        // no change and does not run onColorSchemeChanged a second time.
        colorSchemeSpinner.setTag(Integer.valueOf(0));
        colorSchemeSpinner.setSelection(widgetSettings.colorScheme);
        applyColorsFromSettings();
        return;
      case 1:
        s.headerTextColor = -16777216; // Color.BLACK;
        s.dayOfWeekTextColor = -16777216; // Color.BLACK;
        s.dayOfWeekBgColor = -1; // Color.WHITE;

        s.weekNumberTextColor = -16777216; // Color.BLACK;
        s.weekNumberBgColor = -1; // Color.WHITE;

        s.weekdayColor = -16777216; // Color.BLACK;
        s.saturdayColor = -16777216; // Color.BLACK;
        break;
      case 2:
      case 3:
        s.headerTextColor = -1; // Color.WHITE;
        s.dayOfWeekTextColor = -1; // Color.WHITE;

        s.weekNumberTextColor = -1; // Color.WHITE;

        s.weekdayColor = -1; // Color.WHITE;
        s.saturdayColor = -1; // Color.WHITE;
        break;
      case 4:
      case 6:
      case 7:
        s.headerTextColor = -16777216; // Color.BLACK;
        s.dayOfWeekTextColor = -1; // Color.WHITE;

        s.weekNumberTextColor = -16777216; // Color.BLACK;

        s.weekdayColor = -16777216; // Color.BLACK;
        s.saturdayColor = -16777216; // Color.BLACK;
        break;
      case 5:
        s.headerTextColor = -16777216; // Color.BLACK;
        s.dayOfWeekTextColor = -16777216; // Color.BLACK;

        s.weekNumberTextColor = -16777216; // Color.BLACK;

        s.weekdayColor = -16777216; // Color.BLACK;
        s.saturdayColor = -16777216; // Color.BLACK;
        break;
      case 8:
        s.headerTextColor = -1; // Color.WHITE;
        s.dayOfWeekTextColor = -16777216; // Color.BLACK;

        s.weekNumberTextColor = -1; // Color.WHITE;

        s.weekdayColor = -1; // Color.WHITE;
        s.saturdayColor = -1; // Color.WHITE;
        break;
      default:
        break;
    }

    // Shared by every theme except 0; the tinted header strip and scheme backgrounds exist only
    // for theme 0, so the stored values are neutral white.
    s.headerColor = -1; // Color.WHITE;

    s.dayOfWeekBgColor = -1; // Color.WHITE;

    s.weekNumberBgColor = -1; // Color.WHITE;

    s.primaryMonthColor = -1; // Color.WHITE;
    s.secondaryMonthColor = -1; // Color.WHITE;

    updateColorFilters();
  }

  /**
   * Starts a BackgroundImageTask sized to the preview when hasCalendarPermission, which checks
   * storage access, succeeds; otherwise it requests the storage permission, and a grant retries
   * through onRequestPermissionsResult.
   */
  private void startCalendarLoad() {
    if (hasCalendarPermission()) {
      // Cancelling first means only the newest blur radius or size can reach onBitmapLoaded.
      if (previewTask != null) {
        previewTask.cancel(true);
      }
      previewTask = new BackgroundImageTask(this, bgView, this, widgetWidth, widgetHeight);
      // The blur radius is clamped to at least 5: seek bar progress 0 to 4 all give radius 5,
      // while 30 stays 30.
      int blurRadiusProgress = blurSeekBar.getProgress();
      if (blurRadiusProgress < 5) {
        blurRadiusProgress = 5;
      }
      previewTask.setBlurRadius(blurRadiusProgress);
      previewTask.execute(new String[0]);
    } else requestStoragePermission();
  }

  /**
   * Applies the theme's background drawable and decides which view carries the opacity, computed
   * as 255 - transparency; a transparency of 64 gives alpha 191. Theme 0 fades the header strip,
   * themes 1 to 6 fade bgView, and themes 7 and 8 fade both the bitmap and the skin drawn over it.
   * An unknown theme returns without changing any alpha.
   */
  private void updateBackgroundImage() {
    int alpha = 255 - widgetSettings.transparency;
    int theme = widgetSettings.theme;
    ImageView imageView;
    switch (theme) {
      case 0:
        imageView = headerBgView;
        break;
      case 1:
      case 2:
        setColorboardBackground(theme);
        imageView = bgView;
        break;
      case 3:
        if (widgetSettings.useDoubleHeader) bgView.setImageResource(R.drawable.darkness_double_line);
        else bgView.setImageResource(R.drawable.darkness);
        imageView = bgView;
        break;
      case 4:
        if (widgetSettings.useDoubleHeader) bgView.setImageResource(R.drawable.brightness_double_line);
        else bgView.setImageResource(R.drawable.brightness);
        imageView = bgView;
        break;
      case 5:
        if (widgetSettings.useDoubleHeader) bgView.setImageResource(R.drawable.modern_double_line);
        else bgView.setImageResource(R.drawable.modern);
        imageView = bgView;
        break;
      case 6:
        if (widgetSettings.useDoubleHeader) bgView.setImageResource(R.drawable.classic_double_line);
        else bgView.setImageResource(R.drawable.classic);
        imageView = bgView;
        break;
      case 7:
        // getBackgroundBitmap may return null and start loading; onBitmapLoaded fills bgView later
        // if it is still visible.
        bgView.setImageBitmap(getBackgroundBitmap());

        if (widgetSettings.useDoubleHeader) skinView.setImageResource(R.drawable.translucent_double_line);
        else skinView.setImageResource(R.drawable.translucent);

        bgView.setAlpha(alpha);
        imageView = skinView;
        break;
      case 8:
        bgView.setImageBitmap(getBackgroundBitmap());

        if (widgetSettings.useDoubleHeader) skinView.setImageResource(R.drawable.translucent_dark_double_line);
        else skinView.setImageResource(R.drawable.translucent_dark);

        bgView.setAlpha(alpha);
        imageView = skinView;
        break;
      default:
        return;
    }
    imageView.setAlpha(alpha);
  }

  /**
   * Installs the header color adapter and selects position 0 with a matching tag so the header
   * listener ignores the change. The blue drawable is shown, colorboard for theme 1 and whiteframe
   * otherwise, in its double-line form when the double header is on.
   */
  private void setColorboardBackground(int theme) {
    setColorboardSpinnerAdapter();
    headerSpinner.setTag(Integer.valueOf(0));
    headerSpinner.setSelection(0);

    if (theme == 1) {
      if (widgetSettings.useDoubleHeader) bgView.setImageResource(R.drawable.colorboard_blue_double_line);
      else bgView.setImageResource(R.drawable.colorboard_blue);
    } else {
      if (widgetSettings.useDoubleHeader) bgView.setImageResource(R.drawable.whiteframe_blue_double_line);
      else bgView.setImageResource(R.drawable.whiteframe_blue);
    }
  }

  /**
   * The selected view is null until the spinner has laid out an item, so the error is skipped in
   * that case. The cast relies on simple_spinner_item, the layout every adapter here uses, being a
   * TextView.
   */
  private void setSpinnerError(AppCompatSpinner view, String error) {
    TextView selectedView = (TextView) view.getSelectedView();
    if (selectedView != null) {
      selectedView.setError(error);
    }
  }

  /**
   * Returns CalendarUtils.hasStorageAccess; this result gates the background bitmap task and the
   * permission check made for themes 7 and 8.
   */
  private boolean hasCalendarPermission() {
    return CalendarUtils.hasStorageAccess(this);
  }

  private void onThemeChanged(int theme) {}

  /**
   * True when a size was stored under appwidget<id>_explicit_width; -1, which is also the fallback
   * when the key is missing, means no explicit size.
   */
  private boolean hasExplicitWidth() {
    String key = String.format("appwidget%d_explicit_width", Integer.valueOf(appWidgetId));
    return widgetPrefs.getInt(key, -1) != -1;
  }

  /**
   * Sets the drawer's frame inset, cell padding and grid alpha for the theme, converting dp to
   * pixels; theme 4 uses an exact 2.8 dp inset. Themes 0 and 1 leave the cell padding as it was,
   * and themes 7 and 8 leave the grid alpha as it was. Themes 1 to 4 end with grid alpha 127,
   * while 0, 5 and 6 end with 255.
   */
  private void applyWidgetPaint() {
    switch (widgetSettings.theme) {
      case 0:
        widgetDrawer.setFrameInset(0);
        widgetDrawer.setGridAlpha(255);
        break;
      case 1:
        widgetDrawer.setFrameInset(0);
        widgetDrawer.setGridAlpha(255);
        widgetDrawer.setGridAlpha(127);
        break;
      case 2:
        widgetDrawer.setFrameInset(0);
        widgetDrawer.setCellPadding(DimensionUtils.dpToPx(this, 3));
        widgetDrawer.setGridAlpha(127);
        break;
      case 3:
        widgetDrawer.setFrameInset(DimensionUtils.dpToPx(this, 3));
        widgetDrawer.setCellPadding(DimensionUtils.dpToPx(this, 4));
        widgetDrawer.setGridAlpha(127);
        break;
      case 4:
        widgetDrawer.setFrameInset(DimensionUtils.dpToPxExact(this, 2.8));
        widgetDrawer.setCellPadding(DimensionUtils.dpToPx(this, 4));
        widgetDrawer.setGridAlpha(127);
        break;
      case 5:
        widgetDrawer.setFrameInset(0);
        widgetDrawer.setCellPadding(DimensionUtils.dpToPx(this, 6));
        widgetDrawer.setGridAlpha(255);
        break;
      case 6:
        widgetDrawer.setFrameInset(0);
        widgetDrawer.setCellPadding(DimensionUtils.dpToPx(this, 7));
        widgetDrawer.setGridAlpha(255);
        break;
      case 7:
      case 8:
        widgetDrawer.setFrameInset(0);
        widgetDrawer.setCellPadding(DimensionUtils.dpToPx(this, 1));
        break;
      default:
        break;
    }

    onThemeChanged(widgetSettings.theme);
  }

  /**
   * Only themes 1 and 2 use the header color spinner, so only they need its adapter installed
   * before a selection is made.
   */
  private void updateHeaderFromTheme() {
    int theme = widgetSettings.theme;
    if (theme == 1 || theme == 2) {
      setColorboardSpinnerAdapter();
    }
  }

  /**
   * The header strip is tinted only for theme 0; the arrow, today and settings icons and the title
   * always take headerTextColor, so all header text stays one color.
   */
  private void updateColorFilters() {
    if (widgetSettings.theme == 0) {
      headerBgView.setColorFilter(widgetSettings.headerColor);
    }
    nextView.setColorFilter(widgetSettings.headerTextColor);
    prevView.setColorFilter(widgetSettings.headerTextColor);
    todayView.setColorFilter(widgetSettings.headerTextColor);
    settingView.setColorFilter(widgetSettings.headerTextColor);

    titleView.setTextColor(widgetSettings.headerTextColor);
  }

  /**
   * Fixed to true, which selects CalendarContract's instances URI and the "visible" column in
   * buildCalendarSelection.
   */
  public static boolean isNewCalendarProvider() {
    return true;
  }

  /**
   * Header and background panels are written only for theme 0, because
   * updateColorSchemesVisibility hides those rows for every other theme; text and date panels are
   * always written.
   */
  private void applyColorPanels(int theme) {
    if (theme == 0) headerColorPanel.setColor(widgetSettings.headerColor);

    headerTextColorPanel.setColor(widgetSettings.headerTextColor);
    dayOfWeekTextColorPanel.setColor(widgetSettings.dayOfWeekTextColor);
    weekNumberTextColorPanel.setColor(widgetSettings.weekNumberTextColor);

    if (theme == 0) {
      dayOfWeekBgColorPanel.setColor(widgetSettings.dayOfWeekBgColor);
      weekNumberBgColorPanel.setColor(widgetSettings.weekNumberBgColor);

      primaryMonthColorPanel.setColor(widgetSettings.primaryMonthColor);
      secondaryMonthColorPanel.setColor(widgetSettings.secondaryMonthColor);
    }

    weekdayColorPanel.setColor(widgetSettings.weekdayColor);
    saturdayColorPanel.setColor(widgetSettings.saturdayColor);
  }

  /**
   * Restores the background view of the saved theme. Theme 0 fades the header strip and selects
   * the stored scheme with a matching tag. Themes 3 to 8 load their drawable or bitmap and fade
   * bgView. Themes 1 and 2 map the saved headerBackgroundRes back to a spinner index and show the
   * matching drawable.
   */
  private void applyThemeBackground() {
    int alpha = 255 - widgetSettings.transparency;
    applyColors();
    int theme = widgetSettings.theme;
    if (theme == 0) {
      headerBgView.setAlpha(alpha);
      int colorScheme = widgetSettings.colorScheme;
      colorSchemeSpinner.setTag(Integer.valueOf(colorScheme));
      colorSchemeSpinner.setSelection(colorScheme);
    } else if (theme != 1 && theme != 2) {
      applyBackgroundImage(theme);
      bgView.setAlpha(alpha);
    } else {
      int index = getColorIndexForDrawable(theme, widgetSettings.headerBackgroundRes);
      headerSpinner.setTag(Integer.valueOf(index));
      headerSpinner.setSelection(index);
      bgView.setImageResource(getBackgroundDrawableRes(index));
    }
  }

  /** Settings are always saved when not opened from the widget itself, otherwise only if changed. */
  private boolean shouldSaveSettings() {
    // A widget opened for configuration is always saved, whereas one opened from the widget itself
    // is only rewritten when the working copy differs from what was loaded.
    if (!launchedFromWidget) {
      return true;
    }
    return !widgetSettings.isSameAs(originalSettings);
  }

  /**
   * Full refresh run on first initialization and after a preset loads. Visibility is set first,
   * then the drawer paint. updateHeaderFromTheme must install the header adapter before
   * applyThemeBackground selects a position in it, and the preview redraw comes last so it sees
   * every change.
   */
  private void refreshAll() {
    refreshViews();
    applyWidgetPaint();
    checkCalendarPermission();
    updateHeaderFromTheme();
    applyThemeBackground();
    redrawPreview();
  }

  private void applyColors() {
    applyColorPanels(widgetSettings.theme);
    updateColorFilters();
  }

  /**
   * Builds the short-layout title as a date range. It returns null until the drawer exists, so the
   * title set in bindViews can be null. The range runs from the grid start to getEndOfWeekMillis.
   * calc walks the normalized start back to the week start: if toWeekDayIndex gives 1 and
   * weekStart is 7, diff is 1 - 6 = -5, wrapped to 2, so calc moves back two days. calc and end
   * only choose the flags; the formatted range always uses startMillis.
   */
  private String formatDateRangeText(Calendar c, StringBuilder b, Formatter f, int widgetId) {
    if (widgetDrawer == null) return null;

    int weekStart = widgetSettings.weekStartDay;
    long startMillis = getInstanceStartMillis(c.getTimeInMillis(), weekStart, widgetId);

    long endMillis = getEndOfWeekMillis(startMillis);

    Calendar start = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    start.setTimeInMillis(startMillis);
    Calendar calc = DateUtils2.normalizeDay(start);
    int diff = CalendarUtils.toWeekDayIndex(calc.get(Calendar.DAY_OF_WEEK)) - (weekStart - 1);
    if (diff != 0) {
      if (diff < 0) {
        diff += 7;
      }
      calc.set(Calendar.DATE, calc.get(Calendar.DATE) - diff);
    }

    Calendar end = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    end.setTimeInMillis(endMillis);

    // Months are abbreviated when the range crosses a month and everything is abbreviated when it
    // crosses a year; the year itself is never shown.
    int flags =
        (calc.get(Calendar.MONTH) != end.get(Calendar.MONTH))
            ? DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
            : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;

    if (calc.get(Calendar.YEAR) != end.get(Calendar.YEAR)) {
      flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
    }

    // The caller's builder backs the Formatter, which appends, so it is cleared before formatting.
    b.setLength(0);
    return DateUtils.formatDateRange(this, f, startMillis, endMillis, flags, timeZoneId).toString();
  }

  /**
   * Boxes an int array resource into a resizable list, which setupDurationSpinner needs because it
   * appends the sentinel entry.
   */
  public static ArrayList getIntArrayList(Resources res, int resId) {
    int[] array = res.getIntArray(resId);
    int length = array.length;
    ArrayList list = new ArrayList<>(length);
    for (int i = 0; i < length; ++i) {
      list.add(Integer.valueOf(array[i]));
    }
    return list;
  }

  /**
   * Builds the WHERE clause for the instances query. With no chosen calendars it keeps visible
   * ones; otherwise the string is pasted verbatim into an "in" list. Hiding declined events
   * appends a status test, so hideDeclined true with "3,5" gives "calendar_id in (3,5) and
   * selfAttendeeStatus !=2". The selected/visible split only matters when isNewCalendarProvider is
   * false.
   */
  private static String buildCalendarSelection(boolean hideDeclined, String selectedCalendars) {
    StringBuilder sb = new StringBuilder();

    if (hideDeclined) {
      if (isNewCalendarProvider()) {
        sb.append(
            selectedCalendars == null
                ? "visible = 1 and "
                : "calendar_id in (" + selectedCalendars + ") and ");
        sb.append("selfAttendeeStatus");
        sb.append(" !=");
        sb.append(2);
      } else {
        sb.append(
            selectedCalendars == null
                ? "selected = 1 and "
                : "calendar_id in (" + selectedCalendars + ") and ");
        sb.append("selfAttendeeStatus");
        sb.append(" !=");
        sb.append("2");
      }
    } else {
      String select;
      if (isNewCalendarProvider()) {
        if (selectedCalendars == null) select = "visible = 1";
        else select = "calendar_id in (" + selectedCalendars + ")";
      } else if (selectedCalendars == null) {
        select = "selected = 1";
      } else {
        select = "calendar_id in (" + selectedCalendars + ")";
      }
      sb.append(select);
    }

    return sb.toString();
  }

  /**
   * Arrays.asList is fixed-size, so the result is copied into an ArrayList that
   * setupDurationSpinner can append to.
   */
  public static ArrayList getStringArrayList(Resources res, int resId) {
    String[] array = res.getStringArray(resId);
    return new ArrayList<>(Arrays.asList(array));
  }

  /**
   * Returns null, not an empty list, for a null or empty cursor, and that null is what the drawer
   * receives. Each row becomes a CalendarEvent filled by CalendarUris.fillEvent, in the loader's
   * sort order.
   */
  private List readCalendarCursor(Cursor cursor) {
    if (cursor != null && cursor.moveToFirst()) {
      List events = new ArrayList<>();

      cursor.moveToFirst();
      do {
        CalendarEvent event = new CalendarEvent();
        CalendarUris.fillEvent(event, this, cursor);
        events.add(event);
      } while (cursor.moveToNext());

      return events;
    }
    return null;
  }

  /**
   * Query range for the preview: from the grid start of the stored or current date to the end of
   * the last shown week, appended to the instances URI as "<start>/<end>" in milliseconds. For 5
   * weeks, end is start + 3,023,999,000.
   */
  private Uri buildInstancesUri() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(this, null)));
    long startMillis = getStartTimeMillis();

    c.setTimeInMillis(startMillis);
    long start = getInstanceStartMillis(startMillis, widgetSettings.weekStartDay, appWidgetId);

    long end = getEndOfWeekMillis(start);

    return Uri.withAppendedPath(getContentUri(), Long.toString(start) + "/" + end);
  }

  /**
   * Looks the picker up by the tag showColorPicker uses, so only one color dialog can be open;
   * onCreate also calls this after recreation, when the old dialog would otherwise come back.
   */
  private void dismissColorPicker(FragmentManager fm) {
    DialogFragment dialog = (ColorPickerDialogFragment) fm.findFragmentByTag("ColorPickerDialogFragment");
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Theme 0 shows the header strip and, unless the feature flag hides it, the header radius
   * control. Themes 1 to 6 show only the background image and hide the skin at the end of the
   * method. Themes 7 and 8 return early with both background and skin visible. An unknown theme
   * changes nothing.
   */
  private void updateHeaderVisibility(int theme) {
    switch (theme) {
      case 0:
        headerBgView.setVisibility(View.VISIBLE);

        if (!FeatureFlags.isHeaderRadiusHidden()) {
          headerRadiusContainer.setVisibility(View.VISIBLE);
          headerSeekBar.setVisibility(View.VISIBLE);
        }
        bgView.setVisibility(View.GONE);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
        bgView.setVisibility(View.VISIBLE);
        headerBgView.setVisibility(View.GONE);
        headerRadiusContainer.setVisibility(View.GONE);
        headerSeekBar.setVisibility(View.GONE);
        break;
      case 7:
      case 8:
        bgView.setVisibility(View.VISIBLE);
        skinView.setVisibility(View.VISIBLE);
        headerBgView.setVisibility(View.GONE);
        headerRadiusContainer.setVisibility(View.GONE);
        headerSeekBar.setVisibility(View.GONE);
        return;
      default:
        return;
    }
    skinView.setVisibility(View.GONE);
  }

  /**
   * Does nothing until the root has a measured size. The drawing height leaves room for the
   * header: 48 dp with the double header, 32 dp otherwise, so a 600 px root at density 2 with a
   * single header gives 536 px. The preview uses getWeekCountForPreview rows, while month mode and
   * the week count follow the full getWeekCount. Refresh errors are ignored so an editing change
   * cannot crash the screen.
   */
  private void drawWidgetPreview(Context c, WidgetDrawer drawer, Calendar cal, int widgetId) {
    int width = widgetWidth;
    if (width > 0) {
      int height = widgetHeight;
      if (height > 0) {
        int drawHeight =
            height - DimensionUtils.dpToPx(c, useDoubleHeaderCheckbox.isChecked() ? 48 : 32);
        int weekStart = widgetSettings.weekStartDay;
        long startMillis = getInstanceStartMillis(cal.getTimeInMillis(), weekStart, widgetId);
        drawer.prepare(
            c,
            width,
            drawHeight,
            cal.getTimeInMillis(),
            startMillis,
            getWeekCountForPreview(),
            widgetId);
        drawer.setMonthMode(getWeekCount() >= 5);
        drawer.setWeekCount(getWeekCount());
        try {
          widgetDrawView.refresh();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * Only the photo themes, 7 and 8, have a blurred background, so the blur row is hidden for every
   * other theme.
   */
  private void updateBlurVisibility(int theme) {
    int visibility = theme >= 7 ? View.VISIBLE : View.GONE;

    blurContainer.setVisibility(visibility);
    blurSeekBar.setVisibility(visibility);
  }

  /**
   * Skipped until initialized, so the setChecked and setSelection calls in applySettingsToViews
   * that fire listeners before the first refresh cannot draw early. The reference date is the
   * widget's stored start time, or now.
   */
  private void redrawPreview() {
    if (!initialized) return;

    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(this, null)));
    cal.setTimeInMillis(getStartTimeMillis());
    drawWidgetPreview(this, widgetDrawer, cal, appWidgetId);
  }

  /**
   * Registers the loader only with calendar access; without it the preview has no events until
   * onRequestPermissionsResult registers it after a grant.
   */
  private void initCalendarLoader() {
    if (CalendarUtils.hasCalendarAccess(this))
      calendarLoader = (k0.b_2) getSupportLoaderManager().c(loaderId, null, this);
  }

  private void updateDefaultColorGroupVisibility(int theme) {
    int visibility = (theme == 0) ? View.VISIBLE : View.GONE;

    defaultBackgroundColorPanelGroup.setVisibility(visibility);
  }

  /**
   * Reads the week count from the provider class name: a name containing "2Week" gives 2. Any
   * other name gives -1, and callers then fall back to the month logic.
   */
  private int getWeeksFromType() {
    if (providerClassName.contains("1Week")) return 1;
    if (providerClassName.contains("2Week")) return 2;
    if (providerClassName.contains("3Week")) return 3;
    return -1;
  }

  /**
   * Replaces the drawer each time settings are applied. The drawer holds a reference to
   * widgetSettings, not a copy, so later edits reach it without further calls. A stored title size
   * is multiplied by scaledDensity, so 14 at scale 2.0 becomes 28 px; -1 falls back to the
   * dimension resource. The date size follows the same rule.
   */
  private void initDrawer() {
    WidgetDrawer drawer = new WidgetDrawer();
    widgetDrawer = drawer;
    drawer.setUseLtr((drawer.settings = widgetSettings).useLtr);
    widgetDrawer.alpha = 255 - widgetSettings.transparency;

    Resources res = getResources();
    float density = res.getDisplayMetrics().scaledDensity;

    String titleSizeKey = String.format("appwidget%d_title_size", Integer.valueOf(appWidgetId));
    float defaultTitleSize = res.getDimensionPixelSize(R.dimen.calendar_content_size);
    int titleValue = widgetPrefs.getInt(titleSizeKey, -1);
    float titleSize = titleValue != -1 ? titleValue * density : defaultTitleSize;
    widgetDrawer.titleTextSize = titleSize;
    widgetDrawer.dateTextSize = res.getDimensionPixelSize(R.dimen.calendar_date_size);

    String dateSizeKey = String.format("appwidget%d_date_size", Integer.valueOf(appWidgetId));
    int dateValue = widgetPrefs.getInt(dateSizeKey, -1);
    if (dateValue != -1) widgetDrawer.dateTextSize = dateValue * density;

    widgetDrawView.setCoordinator(widgetDrawer);
  }

  /**
   * Color scheme, background and month color rows are shown only for theme 0; any higher theme
   * hides them.
   */
  private void updateColorSchemesVisibility(int theme) {
    int visibility = theme > 0 ? View.GONE : View.VISIBLE;

    colorSchemesGroup.setVisibility(visibility);
    dayLabelsBgColorGroup.setVisibility(visibility);
    weekNumberBgColorGroup.setVisibility(visibility);
    primaryMonthColorGroup.setVisibility(visibility);
    secondaryMonthColorGroup.setVisibility(visibility);
  }

  /**
   * Returns the cached bitmap, or null after starting a load; callers set that null image for now
   * and onBitmapLoaded supplies the real one.
   */
  private Bitmap getBackgroundBitmap() {
    if (backgroundBitmap != null) {
      return backgroundBitmap;
    }
    startCalendarLoad();
    return null;
  }

  /**
   * Theme 0 edits a single header color, themes 1 and 2 choose from the header drawable spinner,
   * and every other theme gets neither row.
   */
  private void updateHeaderSpinnerVisibility(int theme) {
    if (theme == 0) {
      headerColorPanelGroup.setVisibility(View.VISIBLE);
      headerSpinnerGroup.setVisibility(View.GONE);
    } else {
      if (theme != 1 && theme != 2) {
        headerSpinnerGroup.setVisibility(View.GONE);
      } else {
        headerSpinnerGroup.setVisibility(View.VISIBLE);
      }
      headerColorPanelGroup.setVisibility(View.GONE);
    }
  }

  /**
   * The declined-event filter is honoured only once a drawer exists; before that the selection
   * always includes declined events.
   */
  private String getCalendarSelection(int widgetId) {
    return buildCalendarSelection(
        widgetDrawer != null ? widgetSettings.hideDeclinedEvents : false,
        widgetSettings.selectedCalendars);
  }

  private void updateTodayHighlightVisibility() {
    int visibility = widgetSettings.todayHighlightType > 0 ? View.VISIBLE : View.GONE;

    todayHighlightColorGroup.setVisibility(visibility);
  }

  /**
   * Request code 200 is what onRequestPermissionsResult matches to retry the background bitmap.
   */
  private void requestStoragePermission() {
    ActivityCompat.requestPermissions(this, storagePermissions, 200);
  }

  /**
   * The arrow-edge switch depends on both rounded rectangles and multi-week highlighting, so it is
   * enabled only when both settings are on.
   */
  private void updateUpgradeButton(WidgetSettings settings) {
    if (settings.drawRoundRect && settings.highlightMultiweekEvents) {
      useArrowEdgeCheckbox.setEnabled(true);
    } else {
      useArrowEdgeCheckbox.setEnabled(false);
    }
  }

  /**
   * Themes 7 and 8 need the background bitmap, so storage access is requested as soon as one of
   * them is shown without it.
   */
  private void checkCalendarPermission() {
    int theme = widgetSettings.theme;
    if ((theme == 7 || theme == 8) && !hasCalendarPermission()) {
      requestStoragePermission();
    }
  }

  /**
   * Recomputes every visibility that depends on the theme, the week number switch and the today
   * highlight type, without touching colors or images.
   */
  private void refreshViews() {
    updatePreviewVisibility();
    updateColorSchemesVisibility(widgetSettings.theme);
    updateHeaderSpinnerVisibility(widgetSettings.theme);
    updateBlurVisibility(widgetSettings.theme);
    updateHeaderVisibility(widgetSettings.theme);
    updateDefaultColorGroupVisibility(widgetSettings.theme);
    updateTodayHighlightVisibility();
  }

  /**
   * The week number standard row is meaningful only while week numbers are shown.
   */
  private void updatePreviewVisibility() {
    weekNumberStandardGroup.setVisibility(widgetSettings.showWeekNumber ? View.VISIBLE : View.GONE);
  }

  /**
   * Null when AppWidgetManager has no info for the id, for example an id of 0; callers then skip
   * class-based detection.
   */
  private String getProviderClassName() {
    AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(appWidgetId);
    if (info != null) {
      return info.provider.getClassName();
    }
    return null;
  }

  /**
   * Stores the picked duration in minutes, so 1 h 30 becomes 90, lets getDurationIndex add a
   * custom entry when needed, and selects that entry with a matching tag before notifying
   * onTypeSettingsChanged.
   */
  private void setDurationFromPicker(int hour, int minute) {
    int index = getDurationIndex(widgetSettings.eventDuration = hour * 60 + minute);

    durationSpinner.setSelection(index);
    durationSpinner.setTag(Integer.valueOf(index));

    onTypeSettingsChanged(widgetSettings);
  }

  /**
   * Load is shown whenever any preset names are stored; save and delete act on the loaded preset,
   * so they appear only while currentPresetId is not 0.
   */
  private void updatePresetMenu() {
    if (optionsMenu == null) return;

    if (getPresetPrefs().getString("month_widget_preset_names", null) != null)
      optionsMenu.findItem(R.id.load).setVisible(true);
    else optionsMenu.findItem(R.id.load).setVisible(false);
    if (currentPresetId != 0) {
      optionsMenu.findItem(R.id.save_current_preset).setVisible(true);
      optionsMenu.findItem(R.id.delete_current_preset).setVisible(true);
    } else {
      optionsMenu.findItem(R.id.save_current_preset).setVisible(false);
      optionsMenu.findItem(R.id.delete_current_preset).setVisible(false);
    }
  }

  /**
   * Drawable for a header spinner position: theme 1 uses the colorboard set and theme 2 the
   * whiteframe set, position 0 blue, 1 green, 2 pink, and any other position blue. Each has a
   * double-line variant chosen by useDoubleHeader. Other themes get -1.
   */
  private int getBackgroundDrawableRes(int position) {
    WidgetSettings s = widgetSettings;
    int theme = s.theme;
    if (theme != 1) {
      if (theme != 2) {
        return -1;
      }
      if (position == 0) {
        return s.useDoubleHeader ? R.drawable.whiteframe_blue_double_line : R.drawable.whiteframe_blue;
      }
      if (position == 1) {
        return s.useDoubleHeader ? R.drawable.whiteframe_green_double_line : R.drawable.whiteframe_green;
      }
      if (position == 2) {
        return s.useDoubleHeader ? R.drawable.whiteframe_pink_double_line : R.drawable.whiteframe_pink;
      }
      return s.useDoubleHeader ? R.drawable.whiteframe_blue_double_line : R.drawable.whiteframe_blue;
    }
    if (position == 0) {
      return s.useDoubleHeader ? R.drawable.colorboard_blue_double_line : R.drawable.colorboard_blue;
    }
    if (position == 1) {
      return s.useDoubleHeader ? R.drawable.colorboard_green_double_line : R.drawable.colorboard_green;
    }
    if (position == 2) {
      return s.useDoubleHeader ? R.drawable.colorboard_pink_double_line : R.drawable.colorboard_pink;
    }
    return s.useDoubleHeader ? R.drawable.colorboard_blue_double_line : R.drawable.colorboard_blue;
  }

  /**
   * The widget's shown date is stored under "<id>.startTime", for example "42.startTime"; -1 means
   * the widget follows the current time.
   */
  private long getStartTimeMillis() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtils.getTimeZone(this, null)));
    long startMillis = widgetPrefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1L);
    c.setTimeInMillis(startMillis == -1L ? System.currentTimeMillis() : startMillis);
    return c.getTimeInMillis();
  }

  /**
   * Month layouts of 5 or more weeks format a single date from the start time with a fixed flag
   * set, while shorter layouts format the week range through formatDateRangeText. The builder and
   * its Formatter are created once with the default locale and cleared before each title.
   */
  protected String getTitleText() {
    long millis = getStartTimeMillis();

    String title;

    if (getWeekCount() >= 5) {
      title = CalendarUtils.formatDateRange(this, millis, millis, 262180);
    } else {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
      cal.setTimeInMillis(millis);

      if (timeStringBuilder == null) timeStringBuilder = new StringBuilder(50);
      if (timeFormatter == null) {
        timeFormatter = new Formatter(timeStringBuilder, Locale.getDefault());
      }
      timeStringBuilder.setLength(0);

      title = formatDateRangeText(cal, timeStringBuilder, timeFormatter, appWidgetId);
    }
    return title;
  }

  /** Returns true when a permission request had to be made. */
  protected boolean requestCalendarPermission() {
    // Both read and write calendar permissions must already be granted to skip the request;
    // request code 100 is matched in onRequestPermissionsResult, which starts or refreshes the
    // loader.
    if (ContextCompat.checkSelfPermission(this, calendarPermissions[0]) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, calendarPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    ActivityCompat.requestPermissions(this, calendarPermissions, 100);
    return true;
  }

  protected void setupDurationSpinner() {
    // The base lists are loaded once; the duration listener treats the position size() - 1 as the
    // custom-picker entry.
    if (durationValues == null) {
      durationValues = getIntArrayList(getResources(), R.array.duration_minutes_values);
      durationLabels = getStringArrayList(getResources(), R.array.duration_minutes_labels);
    }

    // last entry opens the custom duration picker
    durationValues.add(Integer.valueOf(Integer.MAX_VALUE));
    durationLabels.add(getEditNotificationLabel());

    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, durationLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    durationSpinner.setAdapter(adapter);
  }

  /**
   * Tap action for empty cells. The listener always stores the position. When isPremiumLocked is
   * false, any position above 0 shows the error and calls onUpgradeRequired while 0 clears the
   * error; when it is true, the position becomes the tag.
   */
  protected void setupEmptyCellSpinner() {
    if (emptyCellTapActionNames == null) {
      emptyCellTapActionNames = getEmptyCellTapActions();
    }

    ArrayAdapter adapter =
        new SpinnerArrayAdapter(this, android.R.layout.simple_spinner_item, emptyCellTapActionNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    emptyCellTapSpinner.setAdapter(adapter);
    emptyCellTapSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            widgetSettings.emptyCellTapAction = position;
            if (!isPremiumLocked()) {
              if (position > 0) {
                setSpinnerError(emptyCellTapSpinner, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else {
                setSpinnerError(emptyCellTapSpinner, null);
              }
            } else ((AppCompatSpinner) parent).setTag(Integer.valueOf(position));
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
  }

  /**
   * The widget id is written back into the intent extras with a default of 0, so later getIntent
   * reads, such as the one in bindViews, see the same value. The provider class name can only be
   * looked up once the id is known.
   */
  protected void readIntent() {
    Intent intent = getIntent();
    if (intent != null && intent.getExtras() != null) {
      intent.putExtra(
          AppWidgetManager.EXTRA_APPWIDGET_ID,
          appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
      launchedFromWidget = intent.getBooleanExtra("launchedFromWidget", false);
      providerClassName = getProviderClassName();
    }
  }

  /**
   * The error is shown on the first child of the panel's parent, which the layout is expected to
   * provide as the row's TextView label.
   */
  protected void setPanelError(ColorPanelView panel, String error) {
    TextView label = (TextView) ((ViewGroup) panel.getParent()).getChildAt(0);
    if (label != null) {
      label.setError(error);
    }
  }

  /**
   * Loads the preset at a dialog position: names and ids share indexes, and the id is parsed from
   * its stored text. Settings are reloaded from the preset preferences, and events are re-queried
   * only when the selected calendars differ from those before the load. Views, previews and the
   * menu are then refreshed before the confirmation toast.
   */
  protected void loadPresetAt(String[] names, String[] ids, String previousCalendars, int index) {
    currentPresetId = Integer.parseInt(ids[index]);
    String name = names[index];
    if (!TextUtils.equals(
        (widgetSettings = WidgetSettingsLoader.load(this, getPresetPrefs(), currentPresetId))
            .selectedCalendars,
        previousCalendars)) {
      scheduleBackgroundRefresh();
    }
    applySettingsToViews(widgetSettings);

    refreshAll();

    updatePresetMenu();
    String message = String.format(getResources().getString(R.string.preset_loaded), name);

    getSupportActionBar().v(name);

    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    onPresetChanged();
  }

  /**
   * Color scheme edits set pendingReload, so finishConfiguration broadcasts an update even on the
   * path that does not save.
   */
  protected void onColorSchemeChanged() {
    applyColorsFromSettings();
    redrawPreview();
    pendingReload = true;
  }

  /**
   * Same label lookup as setPanelError: the first child of the switch's parent row gets the error.
   */
  protected void setSwitchError(SwitchCompat view, String error) {
    TextView label = (TextView) ((ViewGroup) view.getParent()).getChildAt(0);
    if (label != null) {
      label.setError(error);
    }
  }

  /**
   * Theme switch sequence: visibility, then the background image, then resetColorsForTheme so the
   * panels show the new theme's colors, then drawer paint and the permission check, and finally
   * the redraw.
   */
  protected void onThemeSelected() {
    refreshViews();
    updateBackgroundImage();
    resetColorsForTheme();
    applyColorPanels(widgetSettings.theme);
    applyWidgetPaint();
    checkCalendarPermission();
    redrawPreview();
  }

  /**
   * Replacing the adapter clears the header spinner selection, so callers set the position and its
   * tag afterwards.
   */
  protected void setColorboardSpinnerAdapter() {
    if (themeColorNames == null) themeColorNames = getResources().getStringArray(R.array.theme_colors);

    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themeColorNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    headerSpinner.setAdapter(adapter);
  }

  /**
   * Marks the widget id as having opened this screen; it is written in onCreate right after the
   * intent is read.
   */
  protected void markSettingsInitialized() {
    String key = String.format("appwidget%d_settings_initalized", Integer.valueOf(appWidgetId));
    SharedPreferences.Editor editor = widgetPrefs.edit();
    editor.putBoolean(key, true);
    editor.apply();
  }

  /**
   * Text sizes may go up to 40 on tablets and 30 elsewhere; blur runs 0 to 50, and the header
   * radius 0 to 7 indexes WidgetSettingsLoader.getHeaderBackground.
   */
  protected void setupSeekBarMaxes() {
    int maxSize = isTablet ? 40 : 30;
    dateSeekBar.setMax(maxSize);
    titleSeekBar.setMax(maxSize);

    blurSeekBar.setMax(50);
    headerSeekBar.setMax(7);
  }

  /**
   * Switches the preview header between single and double height: 48 dp or 32 dp, a 20 sp normal
   * title or a 14 sp bold one, with the settings and today icons hidden in the double form. Theme
   * 1 and 2 backgrounds come from the header spinner; other themes reload their own single or
   * double variant. applySettingsToViews passes redraw false because the drawer is rebuilt right
   * after.
   */
  protected void updateHeaderLayout(boolean doubleHeader, boolean redraw) {
    ConstraintLayout header = (ConstraintLayout) findViewById(R.id.widget_header);
    int headerHeight = DimensionUtils.dpToPx(this, doubleHeader ? 48 : 32);
    header.setLayoutParams(new LinearLayout.LayoutParams(-1, headerHeight));
    int textSize = doubleHeader ? 20 : 14;
    int buttonVisibility = doubleHeader ? View.GONE : View.VISIBLE;
    int titleMargin = DimensionUtils.dpToPx(this, 16);
    int arrowMargin = DimensionUtils.dpToPx(this, 8);
    ConstraintSet set = new ConstraintSet();
    set.p(header);
    // anchor sides: 6 = start, 7 = end
    if (doubleHeader) {
      set.n(R.id.title, 7);
      set.n(R.id.next, 6);
      set.s(R.id.title, 6, R.id.widget_header, 6, titleMargin);
      set.s(R.id.next, 7, R.id.widget_header, 7, arrowMargin);
      set.s(R.id.prev, 7, R.id.next, 6, arrowMargin);
    } else {
      set.n(R.id.next, 7);
      set.s(R.id.title, 6, R.id.widget_header, 6, 0);
      set.s(R.id.title, 7, R.id.widget_header, 7, 0);
      set.s(R.id.prev, 7, R.id.title, 6, 0);
      set.s(R.id.next, 6, R.id.title, 7, 0);
    }
    set.i(header);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    titleView.setTypeface(null, !doubleHeader ? Typeface.BOLD : Typeface.NORMAL);
    settingView.setVisibility(buttonVisibility);
    todayView.setVisibility(buttonVisibility);
    int backgroundRes = getBackgroundResForTheme(widgetSettings.theme);
    if (backgroundRes != -1) {
      bgView.setImageResource(backgroundRes);
    } else {
      applyBackgroundImage(widgetSettings.theme);
    }
    if (redraw) {
      redrawPreview();
    }
  }

  /**
   * originalSettings keeps the loaded values and widgetSettings gets a clone for editing. Adapters
   * are installed before applySettingsToViews because setSelection needs them. setupListeners runs
   * after that, so the switch and seek bar listeners it adds do not see the initial values. The
   * first refreshAll happens here only if the layout was already measured; otherwise the global
   * layout listener runs it.
   */
  protected void loadSettings() {
    widgetSettings =
        (originalSettings = WidgetSettingsLoader.load(this, widgetPrefs, appWidgetId)).clone();

    setupThemeSpinner();
    setupColorSchemeSpinner();
    setupTypeSpinner();
    setupTodayHighlightSpinner();
    setupWordWrapSpinner();
    setupFlipSpinner();
    setupEmptyCellSpinner();
    setupSeekBarMaxes();
    setupWidgetSizeSpinner();
    setupWeekStartSpinner();
    setupWeekAlignmentSpinner();
    setupWeekNumberSpinner();
    setupDurationSpinner();
    migrateColorSettings();
    applySettingsToViews(originalSettings);
    setupListeners();

    DebugLog.isEnabled();
    if (layoutReady) {
      if (DebugLog.isEnabled()) {
        DebugLog.log(logTag, "initialize");
        // The anonymous class's enclosing method is loadSettings, so its name is logged without
        // being typed out.
        DebugLog.log(logTag, new Object() {}.getClass().getEnclosingMethod().getName());
      }
      if (!initialized) {
        initialized = true;
        refreshAll();
      }
    }
  }

  /**
   * Tap action for event cells, gated the same way as the empty-cell spinner: any position above 0
   * is flagged while isPremiumLocked is false.
   */
  protected void setupFlipSpinner() {
    if (tapActionNames == null) {
      tapActionNames = getResources().getStringArray(R.array.tap_actions);
    }

    ArrayAdapter adapter =
        new SpinnerArrayAdapter(this, android.R.layout.simple_spinner_item, tapActionNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    tapSpinner.setAdapter(adapter);
    tapSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            widgetSettings.tapAction = position;
            if (!isPremiumLocked()) {
              if (position > 0) {
                setSpinnerError(tapSpinner, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else {
                setSpinnerError(tapSpinner, null);
              }
            } else ((AppCompatSpinner) parent).setTag(Integer.valueOf(position));
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
  }

  /**
   * The theme names array is in theme index order, so the spinner position is the theme value.
   */
  protected void setupThemeSpinner() {
    themeNames = getResources().getStringArray(R.array.themes);

    ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themeNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    themeSpinner.setAdapter(adapter);
  }

  /** Hides the upgrade button and its divider when the argument is true. */
  public void setPreviewVisible(boolean hideUpgrade) {
    // Both views are looked up by id and may be missing from a layout, so nothing changes unless
    // both exist.
    if (upgradeButton != null && upgradeButtonDivider != null) {
      int visibility = hideUpgrade ? View.GONE : View.VISIBLE;
      upgradeButton.setVisibility(visibility);
      upgradeButtonDivider.setVisibility(visibility);
    }
  }

  /**
   * Empty here; the gated controls call it whenever they flag a premium-only choice, passing this
   * activity and true.
   */
  protected void onUpgradeRequired(Activity activity, boolean privatePref) {}

  protected void setupTypeSpinner() {
    if (typeNames == null) {
      typeNames = getResources().getStringArray(R.array.type_list);
    }

    ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    typeSpinner.setAdapter(adapter);
  }

  /**
   * Saving is allowed when isPremiumLocked is true or when nothing premium is in use; for example
   * theme 3 with isPremiumLocked false blocks both saving and finishing.
   */
  protected boolean canSave() {
    boolean locked = isPremiumLocked();
    boolean hasNonDefault = hasNonDefaultStyling();
    return locked || !hasNonDefault;
  }

  /**
   * Empty here; finishConfiguration calls it with the before-finish message when canSave fails.
   */
  protected void showUpgradePrompt(Activity activity, boolean privatePref, int msgId) {}

  /**
   * Binds every view and sets the default header state. The tab listener switches frames by the
   * int it reads from the tab: 0 general, 1 theme, 2 advanced; other values leave the frames as
   * they are. The title is set here before settings load, so a short layout's title can still be
   * null at this point.
   */
  protected void bindViews() {
    Intent intent = getIntent();

    tabLayout = (TabLayout) findViewById(R.id.tabs);
    generalTab = (FrameLayout) findViewById(R.id.general_tab);
    themeTab = (FrameLayout) findViewById(R.id.theme_tab);
    advancedTab = (FrameLayout) findViewById(R.id.advanced_tab);

    generalTab.setVisibility(View.VISIBLE);
    themeTab.setVisibility(View.GONE);
    advancedTab.setVisibility(View.GONE);

    tabLayout.h(
        new TabLayout.d_2() {
          @Override
          public void a(TabLayout.Tab tab) {}

          @Override
          public void b(TabLayout.Tab tab) {}

          @Override
          public void c(TabLayout.Tab tab) {
            int position = tab.g();
            if (position != 0) {
              if (position != 1) {
                if (position != 2) {
                  return;
                }
                generalTab.setVisibility(View.GONE);
                themeTab.setVisibility(View.GONE);
                advancedTab.setVisibility(View.VISIBLE);
                return;
              }
              generalTab.setVisibility(View.GONE);
              themeTab.setVisibility(View.VISIBLE);
            } else {
              generalTab.setVisibility(View.VISIBLE);
              themeTab.setVisibility(View.GONE);
            }
            advancedTab.setVisibility(View.GONE);
          }
        });

    rootLayout = (RelativeLayout) findViewById(R.id.root);

    titleView = (TextView) findViewById(R.id.title);
    todayView = (ImageView) findViewById(R.id.today);
    settingView = (ImageView) findViewById(R.id.setting);
    bgView = (ImageView) findViewById(R.id.bg);
    skinView = (ImageView) findViewById(R.id.skin);
    nextView = (ImageView) findViewById(R.id.next);
    prevView = (ImageView) findViewById(R.id.prev);
    headerBgView = (ImageView) findViewById(R.id.headerBg);
    widgetDrawView = (WidgetDrawView) findViewById(R.id.image);

    // The id is read again, this time with default -1; readIntent has already stored the resolved
    // value in the intent.
    if (intent != null) appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

    prevView.setVisibility(View.VISIBLE);
    nextView.setVisibility(View.VISIBLE);
    headerBgView.setVisibility(View.GONE);
    bgView.setVisibility(View.GONE);
    titleView.setVisibility(View.VISIBLE);
    todayView.setVisibility(View.VISIBLE);
    settingView.setVisibility(View.VISIBLE);

    titleView.setText(getTitleText());

    headerRadiusContainer = (LinearLayout) findViewById(R.id.headerRadiusContainer);
    weekNumberStandardGroup = (LinearLayout) findViewById(R.id.weekNumberStandardGroup);
    useLtrGroup = (LinearLayout) findViewById(R.id.useLtrGroup);
    useLtrArrowsGroup = (LinearLayout) findViewById(R.id.useLtrArrowsGroup);
    defaultBackgroundColorPanelGroup =
        (LinearLayout) findViewById(R.id.default_background_color_panel_group);
    blurContainer = (LinearLayout) findViewById(R.id.blurContainer);

    themeSpinner = (AppCompatSpinner) findViewById(R.id.theme_spinner);
    colorSchemeSpinner = (AppCompatSpinner) findViewById(R.id.color_scheme_spinner);
    headerColorPanelGroup = (LinearLayout) findViewById(R.id.header_color_panel_group);
    headerColorPanel = (ColorPanelView) findViewById(R.id.header_color_panel);
    calendarsToDisplayButton = (AppCompatButton) findViewById(R.id.calendars_to_display_button);
    headerSpinnerGroup = (LinearLayout) findViewById(R.id.header_spinner_group);
    typeGroup = (LinearLayout) findViewById(R.id.typeGroup);
    typeSpinner = (AppCompatSpinner) findViewById(R.id.type_spinner);

    todayHighlightColorGroup = (LinearLayout) findViewById(R.id.todayHighlightColorGroup);
    colorSchemeSpinner = (AppCompatSpinner) findViewById(R.id.color_scheme_spinner);
    eventColorHighlightSpinner = (AppCompatSpinner) findViewById(R.id.event_color_highlight_spinner);
    todayHighlightSpinner = (AppCompatSpinner) findViewById(R.id.today_highlight_spinner);
    todayColorPanel = (ColorPanelView) findViewById(R.id.today_color_panel);

    headerSpinner = (AppCompatSpinner) findViewById(R.id.header_spinner);
    durationSpinner = (AppCompatSpinner) findViewById(R.id.duration_spinner);
    weekStartDaysSpinner = (AppCompatSpinner) findViewById(R.id.week_start_days);
    weekNumberStandardSpinner = (AppCompatSpinner) findViewById(R.id.week_number_standard_spinner);
    dayOfWeekAlignmentSpinner = (AppCompatSpinner) findViewById(R.id.day_of_week_alignment_spinner);
    wordwrapSpinner = (AppCompatSpinner) findViewById(R.id.wordwrap_spinner);

    showWeekNumberCheckbox = (SwitchCompat) findViewById(R.id.show_week_number_checkbox);
    colorSchemesGroup = (LinearLayout) findViewById(R.id.color_schemes_group);
    dayLabelsBgColorGroup = (LinearLayout) findViewById(R.id.dayLabelsBgColorGroup);
    weekNumberBgColorGroup = (LinearLayout) findViewById(R.id.weekNumberBgColorGroup);
    primaryMonthColorGroup = (LinearLayout) findViewById(R.id.primaryMonthColorGroup);
    secondaryMonthColorGroup = (LinearLayout) findViewById(R.id.secondaryMonthColorGroup);
    useArrowEdgeCheckboxGroup = (LinearLayout) findViewById(R.id.use_arrow_edge_checkbox_group);

    useLtrCheckbox = (SwitchCompat) findViewById(R.id.use_ltr_checkbox);
    useLtrArrowCheckbox = (SwitchCompat) findViewById(R.id.use_ltr_arrow_checkbox);
    autoAdvancingCheckbox = (SwitchCompat) findViewById(R.id.auto_advancing_checkbox);
    showLunarDateCheckbox = (SwitchCompat) findViewById(R.id.show_lunar_date_checkbox);
    dimPastEventsCheckbox = (SwitchCompat) findViewById(R.id.dim_past_events_checkbox);
    useDoubleHeaderCheckbox = (SwitchCompat) findViewById(R.id.use_double_header_checkbox);
    fadeSideMonthsCheckbox = (SwitchCompat) findViewById(R.id.fade_side_months_checkbox);
    showVerticalLineCheckbox = (SwitchCompat) findViewById(R.id.show_vertical_line_checkbox);
    showSaturdayCheckbox = (SwitchCompat) findViewById(R.id.show_saturday_checkbox);
    showSundayCheckbox = (SwitchCompat) findViewById(R.id.show_sunday_checkbox);
    hideDeclinedEventsCheckbox = (SwitchCompat) findViewById(R.id.hide_declined_events_checkbox);

    tapSpinner = (AppCompatSpinner) findViewById(R.id.tap_spinner);
    emptyCellTapSpinner = (AppCompatSpinner) findViewById(R.id.empty_cell_tap_spinner);
    alphaSeekBar = (AppCompatSeekBar) findViewById(R.id.alphaSeekBar);
    alphaValue = (TextView) findViewById(R.id.alphaValue);
    headerRadiusValue = (TextView) findViewById(R.id.headerRadiusValue);
    blurValue = (TextView) findViewById(R.id.blurValue);
    headerSeekBar = (AppCompatSeekBar) findViewById(R.id.headerSeekBar);
    blurSeekBar = (AppCompatSeekBar) findViewById(R.id.blurSeekBar);
    dateSeekBar = (AppCompatSeekBar) findViewById(R.id.dateSeekBar);
    dateLabel = (TextView) findViewById(R.id.dateLabel);
    dateSizeValue = (TextView) findViewById(R.id.dateSizeValue);
    startHourCheckbox = (SwitchCompat) findViewById(R.id.start_hour_checkbox);
    titleSeekBar = (AppCompatSeekBar) findViewById(R.id.titleSeekBar);
    titleSizeValue = (TextView) findViewById(R.id.titleSizeValue);
    titleLabel = (TextView) findViewById(R.id.titleLabel);

    defaultBackgroundColorPanel = (ColorPanelView) findViewById(R.id.default_background_color_panel);
    defaultLabelColorPanel = (ColorPanelView) findViewById(R.id.default_label_color_panel);
    defaultDateColorPanel = (ColorPanelView) findViewById(R.id.default_date_color_panel);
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
    lineColorPanel = (ColorPanelView) findViewById(R.id.line_color_panel);

    adjustAlldayTextColorCheckbox = (SwitchCompat) findViewById(R.id.adjust_adllday_text_color_checkbox);
    drawRoundRectCheckbox = (SwitchCompat) findViewById(R.id.draw_round_rect_checkbox);
    drawNonalldayEventAsRectCheckbox =
        (SwitchCompat) findViewById(R.id.draw_nonallday_event_as_rect_checkbox);
    highlightMultiweekEventsCheckbox =
        (SwitchCompat) findViewById(R.id.highlight_multiweek_events_checkbox);
    highlightTodayDayOfWeekCheckbox =
        (SwitchCompat) findViewById(R.id.highlight_today_day_of_week_checkbox);
    useArrowEdgeCheckbox = (SwitchCompat) findViewById(R.id.use_arrow_edge_checkbox);

    upgradeButtonDivider = findViewById(R.id.upgrade_button_divider);
    upgradeButton = (AppCompatButton) findViewById(R.id.upgrade);
    tapSpinnerGroup = (LinearLayout) findViewById(R.id.tapSpinnerGroup);
    widgetSizeTrackingGroup = (LinearLayout) findViewById(R.id.widgetSizeTrackingGroup);
    widgetSizeSpinner = (AppCompatSpinner) findViewById(R.id.widget_size_spinner);
    showVisibleHoursOnlyCheckbox =
        (SwitchCompat) findViewById(R.id.show_visible_hours_only_checkbox);
    startHourGroup = (LinearLayout) findViewById(R.id.start_hour_group);
    endHourGroup = (LinearLayout) findViewById(R.id.end_hour_group);
    startHourTextView = (TextView) findViewById(R.id.start_hour_textview);
    endHourTextView = (TextView) findViewById(R.id.end_hour_textview);

    // The header radius controls stay hidden whenever the feature flag says so, and
    // updateHeaderVisibility also checks the flag before showing them.
    if (FeatureFlags.isHeaderRadiusHidden()) {
      headerRadiusContainer.setVisibility(View.GONE);
      headerSeekBar.setVisibility(View.GONE);
    }

    // When isPremiumLocked is true the upgrade button and its divider are hidden; otherwise both
    // are shown.
    if (isPremiumLocked()) setPreviewVisible(true);
    else {
      upgradeButton.setVisibility(View.VISIBLE);
      upgradeButtonDivider.setVisibility(View.VISIBLE);
    }

    // Week widgets have a fixed length, so the type row, which picks a month or week layout, is
    // hidden.
    if (providerClassName != null && providerClassName.contains("Week")) {
      isWeekWidget = true;

      typeGroup.setVisibility(View.GONE);
    }

    // Captures the root's size on the first layout pass and removes itself, so later layout passes
    // do not change widgetWidth and widgetHeight. If loadSettings has not yet run the first
    // refresh, it runs here.
    rootLayout
        .getViewTreeObserver()
        .addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                widgetWidth = rootLayout.getWidth();
                widgetHeight = rootLayout.getHeight();
                DimensionUtils.dpToPx(MonthByWeekWidgetSettingsActivityBase.this, 32);

                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutReady = true;

                DebugLog.isEnabled();

                if (!initialized) {
                  initialized = true;
                  refreshAll();
                }
              }
            });

    // The left-to-right override options only matter in a right-to-left locale, so both rows are
    // shown there and hidden otherwise.
    if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      isRtl = true;
      useLtrGroup.setVisibility(View.VISIBLE);
      useLtrArrowsGroup.setVisibility(View.VISIBLE);
    } else {
      useLtrGroup.setVisibility(View.GONE);
      useLtrArrowsGroup.setVisibility(View.GONE);
    }
  }

  protected boolean is24HourFormat() {
    return DateFormat.is24HourFormat(this);
  }

  /**
   * The listener writes the standard straight into widgetSettings and redraws.
   */
  protected void setupWeekNumberSpinner() {
    String[] weekNumberStandards = getResources().getStringArray(R.array.week_number_standard);
    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, weekNumberStandards);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    weekNumberStandardSpinner.setAdapter(adapter);

    weekNumberStandardSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            widgetSettings.weekNumberStandard = position;
            redrawPreview();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
  }

  /**
   * Follows the system night mode where the feature flag allows it, and the battery-saver mode
   * otherwise.
   */
  protected void applyNightMode() {
    AppCompatDelegate.setDefaultNightMode(
        FeatureFlags.supportsSystemNightMode()
            ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            : AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
  }

  /**
   * Labels are built once, in the same order as weekCountValues, so position i always stands for
   * weekCountValues[i].
   */
  protected void setupWeekStartSpinner() {
    if (weekStartLabels == null) {
      weekStartLabels = new String[3];
      for (int i = 0; i < 3; i++) {
        weekStartLabels[i] = TimeUtils.getDayOfWeekLabel(weekCountValues[i], false);
      }
    }

    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, weekStartLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    weekStartDaysSpinner.setAdapter(adapter);
  }

  /**
   * Passes the app bar and bottom container to CalendarUtils.applyBottomInsets.
   */
  protected void addBottomAd() {
    LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
    CalendarUtils.applyBottomInsets(this, appBar, bottomContainer);
  }

  /**
   * True when the system opened the screen to configure a newly placed widget; confirmDiscard then
   * always asks before leaving.
   */
  protected boolean isWidgetConfigureAction() {
    return TextUtils.equals(getIntent().getAction(), AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
  }

  /**
   * Without an explicit width only the first two size options are offered. applySettingsToViews
   * selects position 2 only when an explicit width exists, so that position always has an entry
   * when it is chosen. finishConfiguration treats position 0 as "clear explicit size" and position
   * 1 as "preview".
   */
  protected void setupWidgetSizeSpinner() {
    widgetSizeOptions = getResources().getStringArray(R.array.widget_size_option);
    ArrayAdapter adapter;
    if (hasExplicitWidth()) {
      adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, widgetSizeOptions);
    } else {
      // without an explicit size only the first two options apply
      String[] limited = new String[2];
      for (int i = 0; i < 2; i++) limited[i] = widgetSizeOptions[i];
      adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, limited);
    }
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    widgetSizeSpinner.setAdapter(adapter);
  }

  /**
   * Loads the theme's background without touching alpha or the header spinner; themes 0, 1 and 2
   * are left to their own code paths. Themes 7 and 8 put the cached or pending bitmap in bgView
   * and the skin drawable on top.
   */
  protected void applyBackgroundImage(int theme) {
    switch (theme) {
      case 3:
        if (widgetSettings.useDoubleHeader) {
          bgView.setImageResource(R.drawable.darkness_double_line);
        } else {
          bgView.setImageResource(R.drawable.darkness);
        }
        break;
      case 4:
        if (widgetSettings.useDoubleHeader) {
          bgView.setImageResource(R.drawable.brightness_double_line);
        } else {
          bgView.setImageResource(R.drawable.brightness);
        }
        break;
      case 5:
        if (widgetSettings.useDoubleHeader) {
          bgView.setImageResource(R.drawable.modern_double_line);
        } else {
          bgView.setImageResource(R.drawable.modern);
        }
        break;
      case 6:
        if (widgetSettings.useDoubleHeader) {
          bgView.setImageResource(R.drawable.classic_double_line);
        } else {
          bgView.setImageResource(R.drawable.classic);
        }
        break;
      case 7:
        bgView.setImageBitmap(getBackgroundBitmap());

        if (widgetSettings.useDoubleHeader) {
          skinView.setImageResource(R.drawable.translucent_double_line);
        } else {
          skinView.setImageResource(R.drawable.translucent);
        }
        break;
      case 8:
        bgView.setImageBitmap(getBackgroundBitmap());

        if (widgetSettings.useDoubleHeader) {
          skinView.setImageResource(R.drawable.translucent_dark_double_line);
        } else {
          skinView.setImageResource(R.drawable.translucent_dark);
        }
        break;
      default:
        return;
    }
  }

  /** Check if a theme type requires premium features */
  protected boolean isPremiumTheme(int theme) {
    // Themes 0, 1 and 2 are the only free ones; any index of 3 or more counts as premium styling
    // in hasNonDefaultStyling.
    return theme >= 3;
  }

  /**
   * The listener stores the wrap mode and redraws without any premium check.
   */
  protected void setupWordWrapSpinner() {
    if (wordwrapLabels == null) {
      wordwrapLabels = getResources().getStringArray(R.array.preferences_wordwrap_labels);
    }

    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, wordwrapLabels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    wordwrapSpinner.setAdapter(adapter);
    wordwrapSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            widgetSettings.wordwrap = position;
            redrawPreview();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });
  }

  /**
   * True when CalendarUtils reports premium or the widget qualified through reward ads; the gated
   * controls show their errors only when this returns false.
   */
  protected boolean isPremiumLocked() {
    if (CalendarUtils.isPremium(this)) return true;

    return hasRewardAds();
  }

  /**
   * The notice is shown until preferences_permissions_notice_confirmed has been stored as true.
   */
  protected boolean shouldShowPermissionNotice() {
    return !widgetPrefs.getBoolean("preferences_permissions_notice_confirmed", false);
  }

  /**
   * Pushes a settings object into every control. Spinner tags are set before selections so
   * listeners see no change. Transparency becomes a rounded-up percentage: 128 gives ceil(50.2) =
   * 51%. A weekStartDay missing from weekCountValues leaves the spinner unchanged. The three
   * default panels always show the default marker because they hold no color of their own. The
   * drawer and the loader are rebuilt at the end, after the header layout.
   */
  protected void applySettingsToViews(WidgetSettings ws) {
    useLtrCheckbox.setChecked(ws.useLtr);
    if (ws.useLtr) {
      if (FeatureFlags.supportsLayoutDirection()) {
        rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        useLtrArrowsGroup.setVisibility(View.GONE);
      }
    } else if (FeatureFlags.supportsLayoutDirection()
        && getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
      useLtrArrowsGroup.setVisibility(View.VISIBLE);
      useLtrArrowCheckbox.setChecked(ws.useLtrArrows);
      if (ws.useLtrArrows) {
        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
      }
    }

    showSaturdayCheckbox.setChecked(ws.showSaturday);
    showSundayCheckbox.setChecked(ws.showSunday);
    themeSpinner.setTag(Integer.valueOf(ws.theme));
    themeSpinner.setSelection(ws.theme);

    colorSchemeSpinner.setTag(Integer.valueOf(ws.colorScheme));
    colorSchemeSpinner.setSelection(ws.colorScheme);
    headerSpinner.setTag(Integer.valueOf(getColorIndexForDrawable(ws.theme, ws.headerBackgroundRes)));
    headerSpinner.setSelection(getColorIndexForDrawable(ws.theme, ws.headerBackgroundRes));
    eventColorHighlightSpinner.setSelection(ws.eventColorHighlight);
    wordwrapSpinner.setTag(Integer.valueOf(ws.wordwrap));
    wordwrapSpinner.setSelection(ws.wordwrap);

    if (ws.theme == 0) {
      headerColorPanel.setColor(ws.headerColor);
      headerBgView.setColorFilter(ws.headerColor);
      headerBgView.setImageResource(WidgetSettingsLoader.getHeaderBackground(ws.headerRadius));
    }

    headerRadiusValue.setText(String.valueOf(ws.headerRadius));
    headerColorPanel.setTag(Integer.valueOf(ws.headerColor));
    headerColorPanel.setColor(ws.headerColor);
    dayOfWeekTextColorPanel.setTag(Integer.valueOf(ws.dayOfWeekBgColor));
    dayOfWeekTextColorPanel.setColor(ws.dayOfWeekTextColor);
    dayOfWeekBgColorPanel.setTag(Integer.valueOf(ws.dayOfWeekBgColor));
    dayOfWeekBgColorPanel.setColor(ws.dayOfWeekBgColor);
    weekNumberTextColorPanel.setTag(Integer.valueOf(ws.weekNumberTextColor));
    weekNumberTextColorPanel.setColor(ws.weekNumberTextColor);
    weekNumberBgColorPanel.setTag(Integer.valueOf(ws.weekNumberBgColor));
    weekNumberBgColorPanel.setColor(ws.weekNumberBgColor);
    primaryMonthColorPanel.setTag(Integer.valueOf(ws.primaryMonthColor));
    primaryMonthColorPanel.setColor(ws.primaryMonthColor);
    secondaryMonthColorPanel.setTag(Integer.valueOf(ws.secondaryMonthColor));
    secondaryMonthColorPanel.setColor(ws.secondaryMonthColor);

    typeSpinner.setSelection(ws.type);
    int alpha = (int) Math.ceil((double) ws.transparency * 100.0 / 255.0);
    alphaSeekBar.setProgress(alpha);
    alphaValue.setText(Integer.toString(alpha) + "%");
    blurValue.setText(Integer.toString(ws.blur));

    blurSeekBar.setProgress(ws.blur);
    dateSeekBar.setProgress(ws.dateSize);
    dateSizeValue.setText(Integer.toString(ws.dateSize));
    updateBlurVisibility(ws.theme);

    titleSeekBar.setProgress(ws.titleSize);
    titleSizeValue.setText(Integer.toString(ws.titleSize));

    // Finds the position whose table value equals the stored day; position 1 is chosen for a
    // stored 7.
    for (int i = 0; i < 3; i++) {
      if (weekCountValues[i] == ws.weekStartDay) {
        weekStartDaysSpinner.setSelection(i);
        break;
      }
    }

    dayOfWeekAlignmentSpinner.setSelection(ws.dayOfWeekAlignment);

    weekNumberStandardSpinner.setSelection(ws.weekNumberStandard);

    int durationIndex = getDurationIndex(ws.eventDuration);
    durationSpinner.setTag(Integer.valueOf(durationIndex));
    durationSpinner.setSelection(durationIndex);

    tapSpinner.setTag(Integer.valueOf(ws.tapAction));
    tapSpinner.setSelection(ws.tapAction);

    emptyCellTapSpinner.setTag(Integer.valueOf(ws.emptyCellTapAction));
    emptyCellTapSpinner.setSelection(ws.emptyCellTapAction);

    defaultBackgroundColorPanel.setColor(Integer.MIN_VALUE);
    defaultLabelColorPanel.setColor(Integer.MIN_VALUE);
    defaultDateColorPanel.setColor(Integer.MIN_VALUE);

    alldayColorPanel.setColor(ws.alldayColor);
    nonAlldayColorPanel.setColor(ws.nonAlldayColor);
    lineColorPanel.setColor(ws.lineColor);
    weekdayColorPanel.setColor(ws.weekdayColor);
    saturdayColorPanel.setColor(ws.saturdayColor);
    sundayColorPanel.setColor(ws.sundayColor);
    holidayColorPanel.setColor(ws.holidayColor);

    startHourCheckbox.setChecked(ws.startHourHighlight == 1);

    showWeekNumberCheckbox.setChecked(ws.showWeekNumber);
    autoAdvancingCheckbox.setChecked(ws.autoAdvancing);
    showLunarDateCheckbox.setChecked(ws.showLunarDate);

    showVerticalLineCheckbox.setChecked(ws.showVerticalLine);
    hideDeclinedEventsCheckbox.setChecked(ws.hideDeclinedEvents);
    adjustAlldayTextColorCheckbox.setChecked(ws.adjustAlldayTextColor);

    drawRoundRectCheckbox.setChecked(ws.drawRoundRect);
    drawNonalldayEventAsRectCheckbox.setChecked(ws.drawNonalldayEventAsRect);

    todayHighlightSpinner.setSelection(ws.todayHighlightType);
    todayColorPanel.setColor(ws.todayColor);

    dimPastEventsCheckbox.setChecked(ws.dimPastEvents);
    useDoubleHeaderCheckbox.setChecked(ws.useDoubleHeader);
    fadeSideMonthsCheckbox.setChecked(ws.fadeSideMonths);

    highlightMultiweekEventsCheckbox.setChecked(ws.highlightMultiweekEvents);
    highlightTodayDayOfWeekCheckbox.setChecked(ws.highlightTodayDayOfWeek);
    useArrowEdgeCheckbox.setChecked(ws.useArrowEdge);

    updateUpgradeButton(ws);

    showVisibleHoursOnlyCheckbox.setChecked(ws.showVisibleHoursOnly);

    // start hour
    int startHour = ws.startHour;
    // Only hour and minute are set on the Time objects; the formatted text uses just the time
    // part, in 24 or 12 hour form.
    Time start = new Time();
    startTime = start;
    start.minute = ws.startMinute;
    start.second = 0;
    start.hour = startHour;

    int flags;
    if (is24HourFormat()) {
      flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
    } else {
      flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR;
    }
    startHourTextView.setText(DateUtils.formatDateTime(this, startTime.toMillis(true), flags));

    // end hour
    int endHour = ws.endHour;
    Time end = new Time();
    endTime = end;
    end.hour = endHour;
    end.minute = ws.endMinute;
    end.second = 0;

    endHourTextView.setText(DateUtils.formatDateTime(this, end.toMillis(true), flags));

    startHourTextView.setEnabled(ws.showVisibleHoursOnly);
    endHourTextView.setEnabled(ws.showVisibleHoursOnly);

    // An explicit size always selects the third option, which setupWidgetSizeSpinner offers only
    // in that case.
    if (hasExplicitWidth()) {
      widgetSizeSpinner.setSelection(2);
    }

    if (DebugLog.isEnabled()) {
      DebugLog.log(logTag, "mapCurrentPreferences");
      DebugLog.log(logTag, widgetSettings.dump());
    }

    updateHeaderLayout(ws.useDoubleHeader, false);
    initDrawer();
    initCalendarLoader();
  }

  /**
   * Set per widget under appwidget<id>_reward_ads_qualified; it defaults to false.
   */
  protected boolean hasRewardAds() {
    String key = String.format("appwidget%d_reward_ads_qualified", Integer.valueOf(appWidgetId));
    return widgetPrefs.getBoolean(key, false);
  }

  /**
   * Empty here; onCreate calls it just before the content view is set.
   */
  protected void onBeforeSetContentView() {}

  /**
   * Opens one color picker for a panel, seeded with the panel's current color. Confirming maps the
   * panel to its setting field: the three default panels copy the color into a whole group, and
   * header colors retint the preview at once. Today, line, all-day and non-all-day panels get a
   * neutral button labelled with the default label, which stores Integer.MIN_VALUE. Every path
   * ends with a redraw.
   */
  protected void showColorPicker(final ColorPanelView panel) {
    FragmentManager fm = getSupportFragmentManager();

    dismissColorPicker(fm);

    int color = panel.getColor();

    final ColorPickerDialogFragment dialog = new ColorPickerDialogFragment();
    Bundle args = new Bundle();
    args.putInt("color", color);
    dialog.setArguments(args);

    dialog.setTitleResId(R.string.select_color_label);
    dialog.setPositiveListener(
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            int color = dialog.getColor();
            panel.setColor(color);

            // Background fan-out: one pick sets day labels, week numbers and both month
            // backgrounds at once, together with their panels.
            if (panel == defaultBackgroundColorPanel) {
              widgetSettings.dayOfWeekBgColor = color;
              widgetSettings.primaryMonthColor = color;
              widgetSettings.secondaryMonthColor = color;
              widgetSettings.weekNumberBgColor = color;

              dayOfWeekBgColorPanel.setColor(color);
              primaryMonthColorPanel.setColor(color);
              secondaryMonthColorPanel.setColor(color);
              weekNumberBgColorPanel.setColor(color);
            } else if (panel == defaultLabelColorPanel) {
              widgetSettings.headerTextColor = color;
              widgetSettings.weekNumberTextColor = color;
              widgetSettings.dayOfWeekTextColor = color;

              headerTextColorPanel.setColor(color);
              weekNumberTextColorPanel.setColor(color);
              dayOfWeekTextColorPanel.setColor(color);

              updateColorFilters();
            } else if (panel == defaultDateColorPanel) {
              widgetSettings.weekdayColor = color;
              widgetSettings.saturdayColor = color;
              widgetSettings.sundayColor = color;
              widgetSettings.holidayColor = color;

              weekdayColorPanel.setColor(color);
              saturdayColorPanel.setColor(color);
              sundayColorPanel.setColor(color);
              holidayColorPanel.setColor(color);
            } else if (panel == headerColorPanel) {
              widgetSettings.headerColor = color;

              headerBgView.setColorFilter(color);
            } else if (panel == headerTextColorPanel) {
              widgetSettings.headerTextColor = color;

              updateColorFilters();
            } else if (panel == dayOfWeekTextColorPanel) {
              widgetSettings.dayOfWeekTextColor = color;
            } else if (panel == dayOfWeekBgColorPanel) {
              widgetSettings.dayOfWeekBgColor = color;
            } else if (panel == weekNumberTextColorPanel) {
              widgetSettings.weekNumberTextColor = color;
            } else if (panel == weekNumberBgColorPanel) {
              widgetSettings.weekNumberBgColor = color;
            } else if (panel == primaryMonthColorPanel) {
              widgetSettings.primaryMonthColor = color;
            } else if (panel == secondaryMonthColorPanel) {
              widgetSettings.secondaryMonthColor = color;
            } else if (panel == weekdayColorPanel) {
              widgetSettings.weekdayColor = color;
            } else if (panel == sundayColorPanel) {
              widgetSettings.sundayColor = color;
            } else if (panel == saturdayColorPanel) {
              widgetSettings.saturdayColor = color;
            } else if (panel == holidayColorPanel) {
              widgetSettings.holidayColor = color;
            } else if (panel == todayColorPanel) {
              widgetSettings.todayColor = color;
              todayColorDefault = false;
            } else if (panel == lineColorPanel) {
              widgetSettings.lineColor = color;
              widgetDrawer.setLineColor(widgetSettings.lineColor);
            } else if (panel == alldayColorPanel) {
              widgetSettings.alldayColor = color;

              // All-day and non-all-day event colors are kept, but while isPremiumLocked is false
              // the panel is flagged and onUpgradeRequired is called.
              if (!isPremiumLocked()) {
                setPanelError(panel, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              }
            } else if (panel == nonAlldayColorPanel) {
              widgetSettings.nonAlldayColor = color;

              if (!isPremiumLocked()) {
                setPanelError(panel, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              }
            }

            redrawPreview();
          }
        });
    dialog.setNegativeListener(
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {}
        });
    if (panel == todayColorPanel) {
      dialog.setNeutralButtonText(getDefaultLabel());
      dialog.setNeutralListener(
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              widgetSettings.todayColor = Integer.MIN_VALUE;

              todayColorPanel.setColor(Integer.MIN_VALUE);
              redrawPreview();
            }
          });
    } else if (panel == lineColorPanel) {
      dialog.setNeutralButtonText(getDefaultLabel());
      dialog.setNeutralListener(
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              widgetSettings.lineColor = Integer.MIN_VALUE;

              lineColorPanel.setColor(Integer.MIN_VALUE);
              widgetDrawer.setLineColor(Integer.MIN_VALUE);
              redrawPreview();
            }
          });
    } else if (panel == alldayColorPanel) {
      dialog.setNeutralButtonText(getDefaultLabel());
      dialog.setNeutralListener(
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              widgetSettings.alldayColor = Integer.MIN_VALUE;

              alldayColorPanel.setColor(Integer.MIN_VALUE);
              // Going back to the default clears the error, since the default color is not premium
              // styling.
              setPanelError(alldayColorPanel, null);
              redrawPreview();
            }
          });
    } else if (panel == nonAlldayColorPanel) {
      dialog.setNeutralButtonText(getDefaultLabel());
      dialog.setNeutralListener(
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              widgetSettings.nonAlldayColor = Integer.MIN_VALUE;

              nonAlldayColorPanel.setColor(Integer.MIN_VALUE);
              setPanelError(nonAlldayColorPanel, null);
              redrawPreview();
            }
          });
    }
    dialog.show(fm, "ColorPickerDialogFragment");
  }

  /** True when the month grid of the widget's start time stays in the same month after 5 weeks. */
  protected boolean isSameMonthAfterOffset(int widgetId) {
    // Uses the widget's stored start time, or now. The week start comes from the per-widget key,
    // then the global first-day preference, and finally 1. The grid start is moved 35 days (5
    // weeks) ahead; if that still falls in the month of the reference date, getWeekCount and
    // getLayoutType choose 6 weeks instead of 5.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    long startMillis = widgetPrefs.getLong(Integer.toString(widgetId) + ".startTime", -1L);
    cal.setTimeInMillis(startMillis == -1L ? System.currentTimeMillis() : startMillis);

    String weekStartKey =
        String.format("appwidget%d_start_day_of_week", Integer.valueOf(widgetId));
    int weekStart = widgetPrefs.getInt(weekStartKey, -1);
    if (weekStart == -1) weekStart = widgetPrefs.getInt("preferences_first_day_of_week", 1);
    long millis = getInstanceStartMillis(cal.getTimeInMillis(), weekStart, widgetId);

    Calendar endCal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
    endCal.setTimeInMillis(millis);
    endCal.set(Calendar.DATE, endCal.get(Calendar.DATE) + 35);

    return endCal.get(Calendar.MONTH) == cal.get(Calendar.MONTH);
  }

  /**
   * The duration is shown as hours and minutes, so 90 opens at 1:30, and a full day of 1440
   * minutes opens at 0:00. The dismiss listener given to the picker resets the spinner to its
   * tagged position, so the custom-picker entry does not stay selected after a cancel.
   */
  protected void showDurationPicker() {
    int currentValue = widgetSettings.eventDuration;
    int hour = currentValue / 60;
    int minute = currentValue % 60;
    int pickerHour = hour == 24 && minute == 0 ? 0 : hour;

    final MaterialTimePicker picker =
        new MaterialTimePicker.Builder()
            .k(pickerHour)
            .m(minute)
            .n(1)
            .l(0)
            .o(R.string.settings_default_event_duration_title_spinner)
            .j();
    picker.B(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            int selectedHour = picker.D();
            int selectedMinute = picker.E();
            // 00:00 means a duration of 24 hours
            int durationHour = selectedHour == 0 && selectedMinute == 0 ? 24 : selectedHour;
            setDurationFromPicker(durationHour, selectedMinute);
          }
        });
    picker.A(
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            durationSpinner.setSelection(((Integer) durationSpinner.getTag()).intValue());
          }
        });
    picker.show(getSupportFragmentManager(), "EventDurationFrag");
  }

  /**
   * Each call posts another run; reloadRunnable itself decides whether anything is queried.
   */
  public void scheduleBackgroundRefresh() {
    uiHandler.postDelayed(reloadRunnable, 100L);
  }

  protected void showEndHourPicker() {
    showHourPicker(false);
  }

  /** Confirm with user before discarding changes */
  protected void confirmDiscard() {
    // Settings are collected from the views first so the comparison sees the latest edits. A
    // configure flow always asks, because onPause deletes an unconfigured new widget when the
    // activity finishes.
    boolean isCreateFlow = isWidgetConfigureAction();
    collectSettingsFromViews();
    boolean isUnchanged = widgetSettings.isSameAs(originalSettings);
    if (isCreateFlow || !isUnchanged) {
      int titleId =
          isCreateFlow ? R.string.discard_widget_title : R.string.discard_widget_changes_title;

      DialogInterface.OnClickListener okListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              finish();
            }
          };

      DialogUtils.showConfirmDialog(
          this, titleId, R.string.keep_editing, null, R.string.discard, okListener);
    } else {
      finish();
    }
  }

  /**
   * Preset names and ids are stored as single strings joined by "*&_", split with Pattern.quote
   * because "*" is a regex metacharacter; a string without the separator is a single preset. The
   * clicked list position indexes both arrays. previousCalendars is captured so loadPresetAt can
   * tell whether events need re-querying.
   */
  protected void showLoadPresetDialog() {
    final String previousCalendars = widgetSettings.selectedCalendars;
    String ok = getString(android.R.string.ok);
    String cancel = getString(android.R.string.cancel);
    SharedPreferences prefs = getPresetPrefs();

    String presetNames = prefs.getString("month_widget_preset_names", null);
    String presetIds = prefs.getString("month_widget_preset_ids", null);
    if (presetNames != null && presetIds != null) {
      String[] items;
      if (presetNames.contains("*&_")) {
        items = presetNames.split(Pattern.quote("*&_"));
      } else {
        items = new String[] {presetNames};
      }
      String[] ids =
          presetIds.contains("*&_") ? presetIds.split(Pattern.quote("*&_")) : new String[] {presetIds};
      ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
      final String[] names = items;
      final String[] presetIdList = ids;
      new m2.b_2(this)
          .p(ok, null)
          .k(cancel, null)
          .c(
              adapter,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int item) {
                  dialogInterface.dismiss();
                  loadPresetAt(names, presetIdList, previousCalendars, item);
                }
              })
          .v();
    }
  }

  /**
   * Empty here; runs after a preset is loaded, saved, created or deleted.
   */
  protected void onPresetChanged() {}

  /**
   * Finds the display name of the loaded preset for the confirmation text: a single stored preset
   * is taken directly, otherwise the id lists are searched. deletePreset runs only when the user
   * confirms.
   */
  protected void showDeletePresetDialog() {
    String name = null;
    if (currentPresetId != 0) {
      SharedPreferences prefs = getPresetPrefs();

      String presetNames = prefs.getString("month_widget_preset_names", null);
      String presetIds = prefs.getString("month_widget_preset_ids", null);
      String[] names;
      if (presetNames.contains("*&_")) {
        names = presetNames.split(Pattern.quote("*&_"));
      } else {
        names = new String[] {presetNames};
      }
      String[] ids =
          presetIds.contains("*&_") ? presetIds.split(Pattern.quote("*&_")) : new String[] {presetIds};
      int len = names.length;
      if (len == 1) {
        name = names[0];
      } else {
        for (int i = 0; i < len; i++) {
          if (Integer.parseInt(ids[i]) == currentPresetId) {
            name = names[i];
            break;
          }
        }
      }
    }

    DialogUtils.showConfirmMessage(
        this,
        String.format(getString(R.string.preset_delete_alert), name),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            deletePreset();
          }
        },
        null);
  }

  /**
   * The dialog is shown only until the notice has been confirmed.
   */
  protected void showPermissionNotice() {
    if (shouldShowPermissionNotice()) {
      new PermissionNoticeDialog().show(getSupportFragmentManager(), "permissionNoticeFrag");
    }
  }

  /**
   * Returns true as soon as any premium-only option is in use: a premium theme, start-hour
   * highlighting, rectangles for timed events, custom event colors, multi-week highlighting, a
   * hidden Saturday or Sunday column, or a non-default tap action. Most checks read the controls
   * rather than widgetSettings.
   */
  protected boolean hasNonDefaultStyling() {
    if (isPremiumTheme(widgetSettings.theme)) {
      return true;
    }
    if (startHourCheckbox.isChecked()) {
      return true;
    }
    if (drawNonalldayEventAsRectCheckbox.isChecked()) {
      return true;
    }
    // custom all-day color
    if (alldayColorPanel.getColor() != Integer.MIN_VALUE) {
      return true;
    }
    // custom non all-day color
    if (nonAlldayColorPanel.getColor() != Integer.MIN_VALUE) {
      return true;
    }
    if (highlightMultiweekEventsCheckbox.isChecked()) {
      return true;
    }
    // hidden Saturday column
    if (!showSaturdayCheckbox.isChecked()) {
      return true;
    }
    // hidden Sunday column
    if (!showSundayCheckbox.isChecked()) {
      return true;
    }
    if (tapSpinner.getSelectedItemPosition() > 0) {
      return true;
    }
    return emptyCellTapSpinner.getSelectedItemPosition() > 0;
  }

  /**
   * Reads the controls back into widgetSettings before saving or comparing. Text sizes and blur
   * are parsed from their value labels, which the seek bar listeners keep equal to the progress.
   * headerBackgroundRes is -1 for every theme other than 1 and 2. Transparency multiplies before
   * the integer division, so 50% gives 12750 / 100 = 127.
   */
  protected void collectSettingsFromViews() {
    widgetSettings.theme = themeSpinner.getSelectedItemPosition();
    widgetSettings.useLtr = useLtrCheckbox.isChecked();
    widgetSettings.useLtrArrows = useLtrArrowCheckbox.isChecked();
    widgetSettings.type = typeSpinner.getSelectedItemPosition();
    widgetSettings.colorScheme = colorSchemeSpinner.getSelectedItemPosition();
    widgetSettings.headerRadius = headerSeekBar.getProgress();
    widgetSettings.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);
    widgetSettings.showWeekNumber = showWeekNumberCheckbox.isChecked();
    widgetSettings.showLunarDate = showLunarDateCheckbox.isChecked();
    widgetSettings.showVerticalLine = showVerticalLineCheckbox.isChecked();
    widgetSettings.hideDeclinedEvents = hideDeclinedEventsCheckbox.isChecked();
    WidgetSettings s = widgetSettings;
    s.headerBackgroundRes = getBackgroundResForTheme(s.theme);
    widgetSettings.dateSize = Integer.parseInt(dateSizeValue.getText().toString());
    widgetSettings.titleSize = Integer.parseInt(titleSizeValue.getText().toString());
    widgetSettings.blur = Integer.parseInt(blurValue.getText().toString());
    widgetSettings.tapAction = tapSpinner.getSelectedItemPosition();
    widgetSettings.emptyCellTapAction = emptyCellTapSpinner.getSelectedItemPosition();
    widgetSettings.startHourHighlight = startHourCheckbox.isChecked() ? 1 : 0;
    // Converts the spinner position back through the week-start table, so position 2 is stored as
    // 1.
    widgetSettings.weekStartDay = weekCountValues[weekStartDaysSpinner.getSelectedItemPosition()];
    widgetSettings.weekdayColor = weekdayColorPanel.getColor();
    widgetSettings.saturdayColor = saturdayColorPanel.getColor();
    widgetSettings.sundayColor = sundayColorPanel.getColor();
    if (holidayColorPanel != null) {
      widgetSettings.holidayColor = holidayColorPanel.getColor();
    }
    widgetSettings.adjustAlldayTextColor = adjustAlldayTextColorCheckbox.isChecked();
    widgetSettings.drawRoundRect = drawRoundRectCheckbox.isChecked();
    widgetSettings.drawNonalldayEventAsRect = drawNonalldayEventAsRectCheckbox.isChecked();
    widgetSettings.todayHighlightType = todayHighlightSpinner.getSelectedItemPosition();
    if (FeatureFlags.isHeaderRadiusHidden() && todayColorDefault) {
      widgetSettings.todayColor = Integer.MIN_VALUE;
    }
    widgetSettings.fadeSideMonths = fadeSideMonthsCheckbox.isChecked();
    widgetSettings.highlightMultiweekEvents = highlightMultiweekEventsCheckbox.isChecked();
    widgetSettings.highlightTodayDayOfWeek = highlightTodayDayOfWeekCheckbox.isChecked();
    widgetSettings.dayOfWeekAlignment = dayOfWeekAlignmentSpinner.getSelectedItemPosition();
    widgetSettings.weekNumberStandard = weekNumberStandardSpinner.getSelectedItemPosition();
  }

  protected void showStartHourPicker() {
    showHourPicker(true);
  }

  /**
   * The loader result is the cursor that onCalendarLoadFinished reads.
   */
  @Override
  public void onLoadFinished(k0.c_2 loader, Object data) {
    onCalendarLoadFinished(loader, (Cursor) data);
  }

  protected void checkCalendarAccess() {
    CalendarUtils.hasCalendarAccess(this);
  }

  /**
   * Opens a time picker seeded from startTime or endTime, in 24 or 12 hour form to match the
   * device. The confirm listener sends the chosen values to onStartHourSet or onEndHourSet, which
   * validate them. The fragment tag tells the two pickers apart.
   */
  protected void showHourPicker(final boolean isStartHour) {
    int hour = (isStartHour ? startTime : endTime).hour;
    int minute = (isStartHour ? startTime : endTime).minute;
    String tag = isStartHour ? "startHourFrag" : "endHourFrag";
    int timeFormat = is24HourFormat() ? 1 : 0;

    final MaterialTimePicker picker =
        new MaterialTimePicker.Builder().k(hour).m(minute).n(timeFormat).l(0).j();
    picker.B(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (isStartHour) {
              onStartHourSet(picker.D(), picker.E());
            } else {
              onEndHourSet(picker.D(), picker.E());
            }
          }
        });
    picker.show(getSupportFragmentManager(), tag);
  }

  /**
   * When both event colors are still at their defaults, the per-widget migration flag is written
   * once; a flag that is already set is left alone.
   */
  protected void migrateColorSettings() {
    WidgetSettings s = widgetSettings;
    if (s.alldayColor == Integer.MIN_VALUE && s.nonAlldayColor == Integer.MIN_VALUE) {
      String key = String.format("appwidget%d_color_migrated", Integer.valueOf(appWidgetId));
      if (!widgetPrefs.getBoolean(key, false)) {
        SharedPreferences.Editor editor = widgetPrefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
      }
    }
  }

  /**
   * Stops when a permission request had to be made; the result returns through
   * onRequestPermissionsResult instead.
   */
  protected void showCalendarChooser() {
    if (requestCalendarPermission()) {
      return;
    }

    checkCalendarAccess();
  }

  /**
   * Removes the loaded preset from the joined lists. With one stored preset both keys are cleared;
   * otherwise every other entry is re-joined and the trailing separator trimmed, so deleting the
   * middle of "A*&_B*&_C" leaves "A*&_C". The preset's settings are removed through
   * CalendarUtils.removePreset, the id resets to 0 and the menu hides save and delete.
   */
  protected void deletePreset() {
    if (currentPresetId != 0) {
      SharedPreferences prefs = getPresetPrefs();

      String presetNames = prefs.getString("month_widget_preset_names", null);
      String presetIds = prefs.getString("month_widget_preset_ids", null);
      String[] names;
      if (presetNames.contains("*&_")) {
        names = presetNames.split(Pattern.quote("*&_"));
      } else {
        names = new String[] {presetNames};
      }
      String[] ids;
      if (presetIds.contains("*&_")) {
        ids = presetIds.split(Pattern.quote("*&_"));
      } else {
        ids = new String[] {presetIds};
      }
      int len = names.length;
      StringBuilder namesBuilder = new StringBuilder();
      StringBuilder idsBuilder = new StringBuilder();
      String name;
      if (len == 1) {
        name = names[0];
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("month_widget_preset_names", null);
        editor.putString("month_widget_preset_ids", null);
        editor.apply();
      } else {
        name = null;

        for (int i = 0; i < len; i++) {
          if (Integer.parseInt(ids[i]) == currentPresetId) {
            name = names[i];
          } else {
            namesBuilder.append(names[i]);
            namesBuilder.append("*&_");
            idsBuilder.append(ids[i]);
            idsBuilder.append("*&_");
          }
        }
        SharedPreferences.Editor editor = prefs.edit();
        String nameStr = namesBuilder.toString();
        String idStr = idsBuilder.toString();
        String trimmedNames =
            nameStr.endsWith("*&_") ? nameStr.substring(0, nameStr.lastIndexOf("*&_")) : nameStr;
        String trimmedIds =
            idStr.endsWith("*&_") ? idStr.substring(0, idStr.lastIndexOf("*&_")) : idStr;
        editor.putString("month_widget_preset_names", trimmedNames);
        editor.putString("month_widget_preset_ids", trimmedIds);
        editor.apply();
      }
      CalendarUtils.removePreset(prefs, currentPresetId);
      currentPresetId = 0;
      updatePresetMenu();
      Toast.makeText(
              this,
              String.format(getResources().getString(R.string.preset_deleted), name),
              Toast.LENGTH_SHORT)
          .show();

      getSupportActionBar().v(null);
      onPresetChanged();
    }
  }

  /**
   * An end hour earlier than the start hour is ignored without a message, so with a 9:00 start a
   * 7:00 end changes nothing. 0 is always accepted, and minutes are not compared, so 9:30 to 9:00
   * passes.
   */
  protected void onEndHourSet(int hour, int minute) {
    if (hour != 0 && hour < startTime.hour) {
      return;
    }
    widgetSettings.endHour = hour;
    widgetSettings.endMinute = minute;
    endTime.hour = hour;
    endTime.minute = minute;
    int flags =
        is24HourFormat()
            ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR
            : DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR;
    endHourTextView.setText(DateUtils.formatDateTime(this, endTime.toMillis(true), flags));
    redrawPreview();
  }

  /**
   * Empty here; finishConfiguration calls it instead of finishing when the second size option is
   * chosen.
   */
  protected void onPreviewRequested() {}

  @Override
  public void f(int requestCode, List perms) {}

  /**
   * Runs under the same lock as reloadRunnable. The first result sets cursorUri if none exists
   * yet; later results are used only when their Uri equals it, and their events are given to the
   * drawer before the redraw.
   */
  public void onCalendarLoadFinished(k0.c_2 loader, Cursor data) {
    synchronized (reloadRunnable) {
      k0.b_2 cursorLoader = (k0.b_2) loader;

      if (cursorUri == null) cursorUri = cursorLoader.K();

      if (cursorLoader.K().compareTo(cursorUri) == 0) {
        List events = eventList = readCalendarCursor(data);
        widgetDrawer.setEvents(events);
        redrawPreview();
      }
    }
  }

  /**
   * Mirror of onEndHourSet; with an 18:00 end, picking 20:00 is ignored, while 17:00 is stored and
   * shown.
   */
  protected void onStartHourSet(int hour, int minute) {
    // Compared only with the end hour; while the end is 0 any start is accepted.
    if (endTime.hour != 0 && hour > endTime.hour) {
      return;
    }
    widgetSettings.startHour = hour;
    widgetSettings.startMinute = minute;
    startTime.hour = hour;
    startTime.minute = minute;
    int flags =
        is24HourFormat()
            ? DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR
            : DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR;
    startHourTextView.setText(DateUtils.formatDateTime(this, startTime.toMillis(true), flags));
    redrawPreview();
  }

  @Override
  public void h(int requestCode, List perms) {}

  /**
   * Printing runs only where the feature flag allows it. The file is named "widget_" followed by
   * the current timestamp with "T" removed and ".pdf"; the printer gets the layout type, settings,
   * preferences and title.
   */
  protected void initPdfPrinter() {
    if (pdfPrinter == null) {
      pdfPrinter = new PdfPrinter();
    }

    if (FeatureFlags.supportsPrinting()) {
      pdfPrinter.setLayoutType(getLayoutType());
      pdfPrinter.setSettings(widgetSettings);
      pdfPrinter.setPreferences(widgetPrefs);

      String fileName =
          "widget_"
              + DateUtils2.formatTimestamp(Calendar.getInstance(), false, false).replace("T", "")
              + ".pdf";

      pdfPrinter.print(this, appWidgetId, getTitleText(), "CalendarWidgetPrint", fileName);
    }
  }

  /**
   * A bitmap arriving while paused is dropped and not cached, so the next getBackgroundBitmap
   * starts another load. It is shown only if bgView is visible, but it is cached in both cases.
   */
  @Override
  public void onBitmapLoaded(Bitmap bitmap) {
    if (paused) {
      return;
    }
    backgroundBitmap = bitmap;
    if (bgView.getVisibility() == View.VISIBLE) {
      bgView.setImageBitmap(bitmap);
    }
    redrawPreview();
  }

  /**
   * Subclasses can supply another layout; onCreate inflates whatever this returns.
   */
  protected int getLayoutResId() {
    return R.layout.month_by_week_widget_settings_activity_layout_tab_base;
  }

  /**
   * Week count used for the layout. Week widgets take it from the class name, or -1. Other widgets
   * use the type spinner or, before it exists, the stored type, defaulting to 4. Type 4 means a
   * month of 5 or 6 weeks, chosen by isSameMonthAfterOffset; any other type gives type + 1, so
   * type 1 gives 2 weeks.
   */
  protected int getLayoutType() {
    if (isWeekWidget) {
      int weeks = getWeeksFromType();
      if (weeks != -1) return weeks;
      return -1;
    }

    int type;
    AdapterView spinner = typeSpinner;
    if (spinner != null) type = spinner.getSelectedItemPosition();
    else {
      String key = String.format("appwidget%d_type", Integer.valueOf(appWidgetId));
      type = widgetPrefs.getInt(key, 4);
    }

    if (type == 4) {
      if (isSameMonthAfterOffset(appWidgetId)) return 6;
      return 5;
    }
    return type + 1;
  }

  /**
   * Registers the remaining listeners. Most write one field of widgetSettings and redraw; the
   * premium-gated ones also flag the control while isPremiumLocked is false. The save button may
   * be missing from the layout, so it is optional.
   */
  protected void setupListeners() {
    View saveButton = (Button) findViewById(R.id.save_button);
    if (saveButton != null) {
      saveButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              finishConfiguration(appWidgetId);
            }
          });
    }

    // Forcing left-to-right flips the whole preview and hides the arrows-only option; turning it
    // off returns to the locale direction and lets the arrows option decide the header direction.
    useLtrCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetDrawer.setUseLtr(isChecked);
            redrawPreview();

            if (isChecked) {
              rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
              findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

              useLtrArrowsGroup.setVisibility(View.GONE);
            } else {
              rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
              useLtrArrowsGroup.setVisibility(View.VISIBLE);

              if (useLtrArrowCheckbox.isChecked()) {
                findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
              } else {
                findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
              }
            }
          }
        });

    useLtrArrowCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
              findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } else {
              findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
            }
          }
        });

    // Hiding Saturday or Sunday is kept in the settings and previewed, but while isPremiumLocked
    // is false the switch is flagged and onUpgradeRequired is called.
    showSaturdayCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.showSaturday = isChecked;

            redrawPreview();

            if (!isPremiumLocked()) {
              if (!isChecked) {
                setSwitchError(showSaturdayCheckbox, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else {
                setSwitchError(showSaturdayCheckbox, null);
              }
            }
          }
        });

    showSundayCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.showSunday = isChecked;

            redrawPreview();

            if (!isPremiumLocked()) {
              if (!isChecked) {
                setSwitchError(showSundayCheckbox, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else {
                setSwitchError(showSundayCheckbox, null);
              }
            }
          }
        });

    // The theme is stored on every callback. A tag different from the new position marks a real
    // change: premium themes are flagged while isPremiumLocked is false, onThemeSelected rebuilds
    // the preview, and the tag moves to the new position. The first callback after
    // applySettingsToViews matches the tag and only clears any error.
    themeSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            widgetSettings.theme = position;

            if (themeSpinner.getTag() != null
                && ((Integer) themeSpinner.getTag()).intValue() != position) {
              if (!isPremiumLocked()) {
                if (isPremiumTheme(widgetSettings.theme)) {
                  setSpinnerError(themeSpinner, errorMessage);
                  onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
                }
              }

              onThemeSelected();
              themeSpinner.setTag(Integer.valueOf(position));
            } else {
              setSpinnerError(themeSpinner, null);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // Only a real change applies the scheme, since programmatic selections set a matching tag
    // first.
    colorSchemeSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            if (colorSchemeSpinner.getTag() != null
                && ((Integer) colorSchemeSpinner.getTag()).intValue() != position) {
              widgetSettings.colorScheme = position;
              onColorSchemeChanged();
              colorSchemeSpinner.setTag(Integer.valueOf(position));
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // A new header color restores full grid alpha, swaps the background drawable for the position
    // and redraws; a position matching the tag is ignored.
    headerSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            if (headerSpinner.getTag() != null
                && ((Integer) headerSpinner.getTag()).intValue() != position) {
              widgetDrawer.setGridAlpha(255);
              int resId = getBackgroundDrawableRes(position);

              bgView.setImageResource(resId);

              redrawPreview();
              headerSpinner.setTag(Integer.valueOf(position));
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // The position goes to onColorSchemeSelected before it is stored.
    eventColorHighlightSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            onColorSchemeSelected(position);
            widgetSettings.eventColorHighlight = position;
            redrawPreview();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // Position 0 means no today highlight, so its color row is hidden.
    todayHighlightSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            todayHighlightColorGroup.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            widgetSettings.todayHighlightType = position;
            redrawPreview();
            todayHighlightSpinner.setTag(Integer.valueOf(position));
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    calendarsToDisplayButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showCalendarChooser();
          }
        });

    // The grid start depends on the week start, so both the title and the preview are rebuilt.
    weekStartDaysSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            widgetSettings.weekStartDay = weekCountValues[position];
            titleView.setText(getTitleText());
            redrawPreview();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    dayOfWeekAlignmentSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            widgetSettings.dayOfWeekAlignment = position;
            redrawPreview();
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    showWeekNumberCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.showWeekNumber = isChecked;
            redrawPreview();
            weekNumberStandardGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
          }
        });

    autoAdvancingCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.autoAdvancing = isChecked;
          }
        });

    showLunarDateCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.showLunarDate = isChecked;
            redrawPreview();
          }
        });

    showVerticalLineCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.showVerticalLine = isChecked;
            redrawPreview();
          }
        });

    dimPastEventsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.dimPastEvents = isChecked;
            redrawPreview();
          }
        });

    // The double header also changes the preview header layout. Turning it on shows a notice once,
    // unless the user chose "don't show again", which stores
    // preferences_dont_show_header_tap_message.
    useDoubleHeaderCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.useDoubleHeader = isChecked;
            updateHeaderLayout(isChecked, true);

            if (isChecked) {
              if (widgetPrefs.getBoolean("preferences_dont_show_header_tap_message", false)) return;

              DialogInterface.OnClickListener dontShowAgainListener =
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                      SharedPreferences.Editor editor = widgetPrefs.edit();
                      editor.putBoolean("preferences_dont_show_header_tap_message", true);
                      editor.apply();
                    }
                  };

              DialogUtils.showNoticeDialog(
                  MonthByWeekWidgetSettingsActivityBase.this,
                  R.string.use_double_header_toast,
                  android.R.string.ok,
                  null,
                  R.string.dont_show_again,
                  dontShowAgainListener);
            }
          }
        });

    fadeSideMonthsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.fadeSideMonths = isChecked;
            redrawPreview();
          }
        });

    // The flag changes the query selection built by getCalendarSelection, so events are re-queried
    // rather than only redrawn.
    hideDeclinedEventsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.hideDeclinedEvents = isChecked;

            scheduleBackgroundRefresh();
          }
        });

    // The label always follows the progress, but only user drags change settings. The percentage
    // becomes a transparency, and alpha = 255 - transparency is applied to the header strip for
    // theme 0, to bgView otherwise, and also to the skin for themes 7 and 8.
    alphaSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            alphaValue.setText(Integer.toString(progress) + "%");

            if (fromUser) {
              widgetSettings.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);
              int alpha = 255 - widgetSettings.transparency;
              (widgetSettings.theme == 0 ? headerBgView : bgView).setAlpha(alpha);
              if (widgetSettings.theme >= 7) {
                skinView.setAlpha(alpha);
              }

              widgetDrawer.alpha = alpha;
              redrawPreview();
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    // Setting the size on the drawer needs a drawer, so user changes are skipped until it exists.
    dateSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            dateSizeValue.setText(Integer.toString(progress));

            if (fromUser && widgetDrawer != null) {
              widgetDrawer.setDateSize(progress);
              redrawPreview();
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    // The radius is only previewed here; collectSettingsFromViews reads the progress when saving.
    headerSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            headerRadiusValue.setText(String.valueOf(progress));
            headerBgView.setImageResource(WidgetSettingsLoader.getHeaderBackground(progress));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    // Every user change cancels the pending run and schedules a new one 500 ms later, so a drag
    // produces one background task after it stops.
    blurSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            blurValue.setText(Integer.toString(progress));

            if (fromUser) {
              previewHandler.removeCallbacks(previewRunnable);
              previewHandler.postDelayed(previewRunnable, 500L);
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    titleSeekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            titleSizeValue.setText(Integer.toString(progress));

            if (fromUser) {
              widgetDrawer.setTitleSize(progress);
              redrawPreview();
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    // Each color panel opens the shared picker with itself as the target; showColorPicker decides
    // which settings change.
    defaultBackgroundColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(defaultBackgroundColorPanel);
          }
        });

    defaultLabelColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(defaultLabelColorPanel);
          }
        });

    defaultDateColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(defaultDateColorPanel);
          }
        });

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
            showColorPicker(alldayColorPanel);
          }
        });

    nonAlldayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(nonAlldayColorPanel);
          }
        });

    lineColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(lineColorPanel);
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

    // The holiday panel may be missing from a layout, so its listener is added only when it
    // exists.
    if (holidayColorPanel != null) {
      holidayColorPanel.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showColorPicker(holidayColorPanel);
            }
          });
    }

    weekdayColorPanel.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showColorPicker(weekdayColorPanel);
          }
        });

    // Start-hour highlighting is flagged while isPremiumLocked is false; the setting is stored
    // only after the drawer exists.
    startHourCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isPremiumLocked()) {
              if (isChecked) {
                setSwitchError(startHourCheckbox, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else setSwitchError(startHourCheckbox, null);
            }

            if (widgetDrawer != null) {
              widgetSettings.startHourHighlight = isChecked ? 1 : 0;
              redrawPreview();
            }
          }
        });

    adjustAlldayTextColorCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (widgetDrawer != null) {
              widgetSettings.adjustAlldayTextColor = isChecked;
              redrawPreview();
            }
          }
        });

    // Rounded rectangles are one of the two conditions for the arrow-edge switch, so its enabled
    // state is recomputed.
    drawRoundRectCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (widgetDrawer != null) {
              widgetSettings.drawRoundRect = isChecked;
              updateUpgradeButton(widgetSettings);
              redrawPreview();
            }
          }
        });

    drawNonalldayEventAsRectCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isPremiumLocked()) {
              if (isChecked) {
                setSwitchError(drawNonalldayEventAsRectCheckbox, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else setSwitchError(drawNonalldayEventAsRectCheckbox, null);
            }

            if (widgetDrawer != null) {
              widgetSettings.drawNonalldayEventAsRect = isChecked;
              redrawPreview();
            }
          }
        });

    // Multi-week highlighting is the other arrow-edge condition and is also premium-gated, so the
    // error flag and the enabled state are both updated.
    highlightMultiweekEventsCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isPremiumLocked()) {
              if (isChecked) {
                setSwitchError(highlightMultiweekEventsCheckbox, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
              } else setSwitchError(highlightMultiweekEventsCheckbox, null);
            }

            widgetSettings.highlightMultiweekEvents = isChecked;
            updateUpgradeButton(widgetSettings);
            redrawPreview();
          }
        });

    highlightTodayDayOfWeekCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.highlightTodayDayOfWeek = isChecked;
            redrawPreview();
          }
        });

    useArrowEdgeCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.useArrowEdge = isChecked;
            redrawPreview();
          }
        });

    if (upgradeButton != null) {
      upgradeButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              onUpgradeClicked();
            }
          });
    }

    durationSpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
            // the last entry opens the custom duration picker
            if (position == durationValues.size() - 1) {
              // The last position opens the custom picker. While isPremiumLocked is false, the
              // spinner reverts to its tagged position, or 0 without a tag, and is flagged. Any
              // other position stores its minutes from durationValues, becomes the new tag and
              // notifies onTypeSettingsChanged.
              if (!isPremiumLocked()) {
                int index =
                    parent != null && parent.getTag() != null
                        ? ((Integer) ((AppCompatSpinner) parent).getTag()).intValue()
                        : 0;
                ((AppCompatSpinner) parent).setSelection(index);

                setSpinnerError(durationSpinner, errorMessage);
                onUpgradeRequired(MonthByWeekWidgetSettingsActivityBase.this, true);
                return;
              }
              showDurationPicker();
            } else {
              setSpinnerError(durationSpinner, null);
              widgetSettings.eventDuration = (Integer) durationValues.get(position);
              ((AppCompatSpinner) parent).setTag(Integer.valueOf(position));
              onTypeSettingsChanged(widgetSettings);
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

    // Start and end hour labels can be tapped only while the visible-hours option is on.
    showVisibleHoursOnlyCheckbox.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            widgetSettings.showVisibleHoursOnly = isChecked;

            startHourTextView.setEnabled(isChecked);
            endHourTextView.setEnabled(isChecked);
            redrawPreview();
          }
        });

    startHourTextView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showStartHourPicker();
          }
        });

    endHourTextView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showEndHourPicker();
          }
        });
  }

  /**
   * Empty here; called after the event duration changes from the spinner or the custom picker.
   */
  protected void onTypeSettingsChanged(WidgetSettings settings) {}

  protected String getEditNotificationLabel() {
    return getResources().getString(R.string.edit_custom_notification);
  }

  /**
   * Loaded once and reused as the neutral button text in the color picker.
   */
  protected String getDefaultLabel() {
    if (defaultLabel == null) {
      defaultLabel = getResources().getString(R.string.default_label);
    }
    return defaultLabel;
  }

  protected String[] getEmptyCellTapActions() {
    return getResources().getStringArray(R.array.tap_actions_for_empty_cells);
  }

  /**
   * Where the feature flag allows it, a stored per-widget scale factor is reset to -1 only when
   * one is set, so no write happens otherwise.
   */
  protected void clearScaleFactor() {
    if (FeatureFlags.clearsScaleFactor()) {
      String scaleKey = String.format("appwidget%d_scale_factor", Integer.valueOf(appWidgetId));
      if (widgetPrefs.getFloat(scaleKey, -1.0F) != -1.0F) {
        SharedPreferences.Editor editor = widgetPrefs.edit();
        editor.putFloat(scaleKey, -1.0F);
        editor.apply();
      }
    }
  }

  /**
   * Last second of the shown range: with 5 weeks the offset is 5 * 7 * 86,400,000 - 1000 =
   * 3,023,999,000 ms. The long literal keeps the product from overflowing int.
   */
  protected long getEndOfWeekMillis(long startMillis) {
    return startMillis + getWeekCount() * 7 * 86400000L - 1000L;
  }

  /**
   * Runs under reloadRunnable's lock and records the URI it queries in cursorUri, which
   * onCalendarLoadFinished compares against. Rows are sorted by start time, then latest end first,
   * then title.
   */
  @Override
  public k0.c_2 onCreateLoader(int id, Bundle args) {
    synchronized (reloadRunnable) {
      cursorUri = buildInstancesUri();
      String selection = getCalendarSelection(appWidgetId);

      k0.a_2 loader =
          new k0.b_2(
              this,
              cursorUri,
              CalendarUris.getProjection(),
              selection,
              null,
              "begin ASC, end DESC, title ASC");

      loader.I(500L);
      return loader;
    }
  }

  /**
   * Presets live in their own preferences file shared by every widget, not under a widget id.
   */
  protected SharedPreferences getPresetPrefs() {
    return CalendarUtils.getSharedPreferences(
        this, "com.example.vera.calendarplus.widgets.month_widget_presets");
  }

  /**
   * Overwrites the loaded preset with the current controls and size option and reports it by its
   * stored name; without a loaded preset it goes through createPreset. Both paths are refused
   * while canSave is false.
   */
  protected void savePreset() {
    if (!canSave()) {
      DialogUtils.showMessage(this, R.string.preset_save_error);
      return;
    }

    SharedPreferences prefs = getPresetPrefs();
    if (currentPresetId != 0) {
      collectSettingsFromViews();

      int sizeOption = widgetSizeSpinner.getSelectedItemPosition();

      String presetNames = prefs.getString("month_widget_preset_names", null);
      String[] ids = prefs.getString("month_widget_preset_ids", null).split(Pattern.quote("*&_"));
      String[] names = presetNames.split(Pattern.quote("*&_"));

      int pos = 0;
      while (true) {
        if (pos >= ids.length) {
          pos = -1;
          break;
        }
        if (Integer.parseInt(ids[pos]) == currentPresetId) {
          break;
        }
        pos++;
      }
      WidgetSettingsLoader.save(
          this, widgetSettings, prefs, currentPresetId, isWeekWidget, sizeOption);

      Toast.makeText(
              this,
              String.format(getResources().getString(R.string.preset_saved), names[pos]),
              Toast.LENGTH_SHORT)
          .show();
    } else {
      createPreset();
    }
    onPresetChanged();
  }

  @Override
  public void onLoaderReset(k0.c_2 loader) {}

  /**
   * The preview draws at most 2 rows: with 5 weeks and layout 6 it draws 2, while a one-week
   * layout draws 1.
   */
  protected int getWeekCountForPreview() {
    int min = Math.min(getWeekCount(), getLayoutType());
    if (min < 2) {
      return min;
    }
    return 2;
  }

  /**
   * The new id is the last stored id plus one, or Integer.MIN_VALUE for the first preset, so a
   * preset after -2147483647 gets -2147483646. The settings are saved under that id when OK is
   * pressed, and the name and id are then appended to the joined lists. The button found with
   * BUTTON_POSITIVE is disabled when the dialog shows and enabled by the text watcher once the
   * trimmed name is non-empty.
   */
  protected void createPreset() {
    if (!canSave()) {
      DialogUtils.showMessage(this, R.string.preset_save_error);
      return;
    }

    String ok = getString(android.R.string.ok);
    String cancel = getString(android.R.string.cancel);
    final SharedPreferences prefs = getPresetPrefs();

    final String presetIds = prefs.getString("month_widget_preset_ids", null);
    final String presetNames = prefs.getString("month_widget_preset_names", null);
    int newId;
    if (presetIds != null) {
      String[] ids;
      if (presetIds.contains("*&_")) {
        ids = presetIds.split(Pattern.quote("*&_"));
      } else {
        ids = new String[] {presetIds};
      }
      newId = Integer.parseInt(ids[ids.length - 1]) + 1;
    } else {
      newId = Integer.MIN_VALUE;
    }
    int title = R.string.create_preset;
    View presetView = getLayoutInflater().inflate(R.layout.new_preset, null);
    final EditText nameEditText = (EditText) presetView.findViewById(R.id.preset_name_edittext);
    final int presetId = newId;

    final AlertDialog dialog =
        new m2.b_2(this)
            .P(title)
            .p(
                ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int which) {
                    collectSettingsFromViews();

                    int sizeOption = widgetSizeSpinner.getSelectedItemPosition();

                    WidgetSettingsLoader.save(
                        MonthByWeekWidgetSettingsActivityBase.this,
                        widgetSettings,
                        prefs,
                        presetId,
                        isWeekWidget,
                        sizeOption);

                    SharedPreferences.Editor editor = prefs.edit();
                    String newName = nameEditText.getText().toString();
                    String names = presetNames == null ? newName : presetNames + "*&_" + newName;
                    String ids =
                        presetIds == null
                            ? String.valueOf(Integer.MIN_VALUE)
                            : presetIds + "*&_" + presetId;

                    editor.putString("month_widget_preset_names", names);
                    editor.putString("month_widget_preset_ids", ids);
                    editor.apply();
                    String message =
                        String.format(getResources().getString(R.string.preset_saved), newName);
                    Toast.makeText(
                            MonthByWeekWidgetSettingsActivityBase.this, message, Toast.LENGTH_LONG)
                        .show();
                    getSupportActionBar().v(newName);
                    currentPresetId = presetId;
                    updatePresetMenu();
                    onPresetChanged();
                  }
                })
            .k(cancel, null)
            .u(presetView)
            .a();

    nameEditText.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void afterTextChanged(Editable s) {
            dialog.k(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
          }

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    dialog.setOnShowListener(
        new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialogInterface) {
            ((AlertDialog) dialogInterface).k(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
          }
        });
    dialog.show();
  }

  /**
   * Empty here; the upgrade button's click handler calls it.
   */
  protected void onUpgradeClicked() {}

  /**
   * Blocks with an upgrade prompt while canSave is false; otherwise it reports RESULT_OK for the
   * id before saving. A changed or new configuration is saved, the scale factor cleared and an
   * update sent. When nothing changed, choosing "Default" with an explicit size clears both
   * explicit dimensions; otherwise an update is sent only if pendingReload is set. The second size
   * option hands over to onPreviewRequested instead of finishing.
   */
  public void finishConfiguration(int id) {
    PremiumUtils.onWidgetConfigured(id);
    if (!canSave()) {
      showUpgradePrompt(this, true, R.string.want_to_upgrade_before_finish);
      return;
    }

    int selectedIndex = widgetSizeSpinner.getSelectedItemPosition();
    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    setResult(RESULT_OK, resultValue);

    collectSettingsFromViews();
    if (shouldSaveSettings()) {
      WidgetSettingsLoader.save(
          this, widgetSettings, widgetPrefs, appWidgetId, isWeekWidget, selectedIndex);

      clearScaleFactor();
      launchWidgetUpdate();
    } else if (selectedIndex == 0 && hasExplicitWidth()) {
      // "Default" selected: clear the explicit size so the widget uses its own sizing
      String explicitWidthKey =
          String.format("appwidget%d_explicit_width", Integer.valueOf(appWidgetId));
      String explicitHeightKey =
          String.format("appwidget%d_explicit_height", Integer.valueOf(appWidgetId));
      SharedPreferences.Editor editor = widgetPrefs.edit();
      editor.putInt(explicitWidthKey, -1);
      editor.putInt(explicitHeightKey, -1);
      editor.apply();
      launchWidgetUpdate();
    } else if (pendingReload) {
      launchWidgetUpdate();
    }

    if (selectedIndex == 1) {
      onPreviewRequested();
    } else finish();
  }

  /**
   * Weeks shown, from the stored per-widget type rather than the spinner. Type 4 gives 5 or 6 by
   * isSameMonthAfterOffset, and any other stored type gives type + 1, so type 2 shows 3 weeks.
   * With no stored type a month widget gets 5 or 6, and a week widget uses its class name, falling
   * back to 5 or 6 when the name has no digit.
   */
  protected int getWeekCount() {
    String key = String.format("appwidget%d_type", Integer.valueOf(appWidgetId));
    int type = widgetPrefs.getInt(key, -1);
    if (type != -1) {
      if (type == 4) {
        if (isSameMonthAfterOffset(appWidgetId)) {
          return 6;
        }
        return 5;
      }
      return type + 1;
    }
    boolean weekWidget = isWeekWidget;
    if (!weekWidget && type == -1) {
      if (isSameMonthAfterOffset(appWidgetId)) {
        return 6;
      }
      return 5;
    }
    if (weekWidget) {
      int weeks = getWeeksFromType();
      if (weeks != -1) {
        return weeks;
      }
    }
    if (isSameMonthAfterOffset(appWidgetId)) {
      return 6;
    }
    return 5;
  }

  /**
   * The explicit class is used only when it resolves; any failure is ignored and the broadcast is
   * still sent with the action and widget id.
   */
  protected void launchWidgetUpdate() {
    Intent intent = new Intent();

    String className = providerClassName;
    if (className != null) {
      try {
        intent.setClass(this, Class.forName(className));
      } catch (Exception e) {
        // ignore
      }
    }

    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    sendBroadcast(intent);
  }

  /**
   * DurationPickerUtils may add an entry for the given minutes to both lists before the lookup. An
   * unmatched value falls back to index 0, and the result is also stored as the spinner tag.
   */
  protected int getDurationIndex(int minutes) {
    DurationPickerUtils.addCustomDuration(this, durationValues, durationLabels, minutes, isRtl);
    int index = durationValues.indexOf(Integer.valueOf(minutes));
    if (index < 0) {
      index = 0;
    }
    durationSpinner.setTag(Integer.valueOf(index));
    return index;
  }

  protected void applyAppBarColor(AppBarLayout appBarLayout) {
    CalendarUtils.applyAppBarColor(this, appBarLayout, o2.b_2.SURFACE_2.a(this));
  }

  /**
   * Inverse of getBackgroundDrawableRes: blue gives 0, green 1 and pink 2, for both single and
   * double-line drawables. Theme 2 blue and any unknown drawable or theme give 0.
   */
  protected int getColorIndexForDrawable(int theme, int drawableResId) {
    if (theme == 1) {
      if (drawableResId == R.drawable.colorboard_blue
          || drawableResId == R.drawable.colorboard_blue_double_line) {
        return 0;
      }
      if (drawableResId == R.drawable.colorboard_green
          || drawableResId == R.drawable.colorboard_green_double_line) {
        return 1;
      }
      if (drawableResId == R.drawable.colorboard_pink
          || drawableResId == R.drawable.colorboard_pink_double_line) {
        return 2;
      }
    } else if (theme == 2
        && drawableResId != R.drawable.whiteframe_blue
        && drawableResId != R.drawable.whiteframe_blue_double_line) {
      if (drawableResId == R.drawable.whiteframe_green
          || drawableResId == R.drawable.whiteframe_green_double_line) {
        return 1;
      }
      if (drawableResId == R.drawable.whiteframe_pink
          || drawableResId == R.drawable.whiteframe_pink_double_line) {
        return 2;
      }
    }
    return 0;
  }

  /**
   * Entry point for the calendar chooser result; events are re-queried because the selection
   * depends on these ids.
   */
  public void setSelectedCalendars(String calendars) {
    widgetSettings.selectedCalendars = calendars;
    scheduleBackgroundRefresh();
  }

  /**
   * Reads the header spinner position for themes 1 and 2, using the same color order as
   * getBackgroundDrawableRes; a position beyond 2 gives single-line blue even with the double
   * header. Themes 0 and 3 and above return -1, which updateHeaderLayout treats as "use
   * applyBackgroundImage".
   */
  protected int getBackgroundResForTheme(int theme) {
    if (theme != 0 && theme <= 2) {
      int position = headerSpinner.getSelectedItemPosition();
      if (theme == 1) {
        if (position != 0) {
          if (position != 1) {
            if (position != 2) {
              return R.drawable.colorboard_blue;
            }
            if (widgetSettings.useDoubleHeader) {
              return R.drawable.colorboard_pink_double_line;
            }
            return R.drawable.colorboard_pink;
          }
          if (widgetSettings.useDoubleHeader) {
            return R.drawable.colorboard_green_double_line;
          }
          return R.drawable.colorboard_green;
        }
        if (widgetSettings.useDoubleHeader) {
          return R.drawable.colorboard_blue_double_line;
        }
        return R.drawable.colorboard_blue;
      }
      WidgetSettings s = widgetSettings;
      if (s.theme == 2) {
        if (position != 0) {
          if (position != 1) {
            if (position != 2) {
              return R.drawable.whiteframe_blue;
            }
            if (s.useDoubleHeader) {
              return R.drawable.whiteframe_pink_double_line;
            }
            return R.drawable.whiteframe_pink;
          }
          if (s.useDoubleHeader) {
            return R.drawable.whiteframe_green_double_line;
          }
          return R.drawable.whiteframe_green;
        }
        if (s.useDoubleHeader) {
          return R.drawable.whiteframe_blue_double_line;
        }
        return R.drawable.whiteframe_blue;
      }
    }
    return -1;
  }

  /**
   * Position 0 of this list is "no highlight", which the listener and
   * updateTodayHighlightVisibility use to hide the color row.
   */
  protected void setupTodayHighlightSpinner() {
    todayHighlightTypes = getResources().getStringArray(R.array.today_highlight_type);

    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, todayHighlightTypes);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    todayHighlightSpinner.setAdapter(adapter);
  }

  /**
   * Subclasses may use other preferences; onCreate reads this once into widgetPrefs before
   * anything else touches preferences.
   */
  protected SharedPreferences getWidgetPrefs() {
    return CalendarUtils.getDefaultPreferences(this);
  }

  protected void setupColorSchemeSpinner() {
    colorSchemeNames = getResources().getStringArray(R.array.color_schemes);

    ArrayAdapter adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, colorSchemeNames);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    colorSchemeSpinner.setAdapter(adapter);
  }

  /** Week widgets and fixed-week types start at the week start, month types at the month grid start. */
  protected long getInstanceStartMillis(long millis, int weekStart, int widgetId) {
    // A stored type other than 4, like any week widget, starts at the week containing the time; a
    // month type or a missing type starts the month grid, using the CalendarUtils time zone.
    String timezone = CalendarUtils.getTimeZone(this, null);
    String typeKey = String.format("appwidget%d_type", Integer.valueOf(widgetId));
    int type = widgetPrefs.getInt(typeKey, -1);
    if (isWeekWidget) {
      return TimeUtils.getWeekStartMillis(millis, weekStart, timezone);
    }
    if (type != -1 && type != 4) {
      return TimeUtils.getWeekStartMillis(millis, weekStart, timezone);
    }
    return TimeUtils.getMonthStartMillis(millis, weekStart, timezone);
  }

  protected void onColorSchemeSelected(int position) {
    // hasPremium is set to true in onCreate, so after creation every position is forwarded to
    // ThemeHelper.
    if (hasPremium) {
      ThemeHelper.setEventColorHighlight(position);
    }
  }

  protected void setupWeekAlignmentSpinner() {
    String[] alignments = getResources().getStringArray(R.array.day_of_week_alignment);
    ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, alignments);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    dayOfWeekAlignmentSpinner.setAdapter(adapter);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same discard confirmation as the close icon.
    confirmDiscard();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order matters: preferences exist before the permission notice reads them, RESULT_CANCELED is
    // set before anything can finish so leaving early cancels the widget, and the intent is read
    // before views are bound and settings are loaded by widget id. After recreation the old color
    // picker is dismissed.
    super.onCreate(savedInstanceState);
    hasPremium = true;
    errorMessage = getResources().getString(R.string.premium_version_only_error);
    widgetPrefs = getWidgetPrefs();
    applyNightMode();
    showPermissionNotice();
    requestCalendarPermission();
    onBeforeSetContentView();
    if (savedInstanceState != null) {
      dismissColorPicker(getSupportFragmentManager());
    }
    timeZoneId = CalendarUtils.getTimeZone(this, null);
    uiHandler = new Handler();
    CalendarUtils.prepareActivity(this);
    setResult(RESULT_CANCELED);
    setContentView(getLayoutResId());
    appBar = (AppBarLayout) findViewById(R.id.appbar);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    iconColor = ColorUtils.resolveThemeColor(this, android.R.attr.textColorPrimary);
    toolbar.setNavigationIcon(R.drawable.outline_close_24);
    toolbar.getNavigationIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
    setSupportActionBar(toolbar);
    applyAppBarColor(appBar);
    getSupportActionBar().v("");
    isTablet = CalendarUtils.getBoolean(this, R.bool.tablet_config);
    readIntent();
    markSettingsInitialized();
    if (appWidgetId == 0) {
      finish();
    }
    requestCalendarPermission();
    bindViews();
    loadSettings();
    addBottomAd();
  }

  /**
   * Preset items follow the stored names and the loaded id as in updatePresetMenu. Each icon is
   * mutated before tinting so the shared drawable is not tinted everywhere else it is used.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.month_widget_settings_menu, menu);
    boolean noPresets = getPresetPrefs().getString("month_widget_preset_names", null) == null;
    optionsMenu = menu;
    for (int i = 0; i < menu.size(); i++) {
      if (noPresets && menu.getItem(i).getItemId() == R.id.load) {
        menu.getItem(i).setVisible(false);
      }
      if (currentPresetId == 0
          && (menu.getItem(i).getItemId() == R.id.save_current_preset
              || menu.getItem(i).getItemId() == R.id.delete_current_preset)) {
        menu.getItem(i).setVisible(false);
      }
      Drawable icon = menu.getItem(i).getIcon();
      if (icon != null) {
        icon.mutate();
        icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
      }
    }
    return true;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home or close button asks before discarding, like the back key.
    if (item.getItemId() == android.R.id.home) {
      confirmDiscard();
      return true;
    }
    if (item.getItemId() == R.id.create_preset) {
      createPreset();
      return true;
    }
    if (item.getItemId() == R.id.save_current_preset) {
      savePreset();
      return true;
    }
    if (item.getItemId() == R.id.load) {
      showLoadPresetDialog();
      return true;
    }
    if (item.getItemId() == R.id.delete_current_preset) {
      showDeletePresetDialog();
      return true;
    }
    if (item.getItemId() == R.id.print) {
      initPdfPrinter();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    // Pending blur work is dropped when paused. When finishing, a new widget whose configured flag
    // is not set and that was not opened from itself is deleted through AppWidgetHost; one opened
    // from the widget gets its configured flag written instead.
    super.onPause();
    paused = true;
    Handler handler = previewHandler;
    if (handler != null) {
      try {
        handler.removeCallbacks(previewRunnable);
      } catch (Exception e) {
        // ignore
      }
    }
    if (isFinishing()) {
      String key = String.format("appwidget%d_configured", Integer.valueOf(appWidgetId));
      boolean configured = widgetPrefs.getBoolean(key, false);
      if (!configured && !launchedFromWidget) {
        // an unconfigured new widget is removed again
        new AppWidgetHost(this, 1).deleteAppWidgetId(appWidgetId);
      } else if (launchedFromWidget && !configured) {
        SharedPreferences.Editor editor = widgetPrefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Code 100 is the calendar request: a grant sets pendingReload and either registers the loader
    // or re-queries through reloadRunnable. Code 200 is the storage request: a grant retries the
    // background bitmap, which starts a load when none is cached.
    if (requestCode == 100 && grantResults != null && grantResults.length > 0 && grantResults[0] == 0) {
      pendingReload = true;
      if (calendarLoader == null) {
        calendarLoader = (k0.b_2) getSupportLoaderManager().c(loaderId, null, this);
      } else {
        scheduleBackgroundRefresh();
      }
    } else if (requestCode == 200
        && grantResults != null
        && grantResults.length > 0
        && grantResults[0] == 0) {
      bgView.setImageBitmap(getBackgroundBitmap());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears the flag that makes reloadRunnable and onBitmapLoaded skip work.
    paused = false;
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
   * Adapter for the tap and empty-cell spinners; getView returns the superclass view unchanged, so
   * it behaves like a plain ArrayAdapter.
   */
  public class SpinnerArrayAdapter extends ArrayAdapter {
    public SpinnerArrayAdapter(Context context, int resource, String[] items) {
      super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return super.getView(position, convertView, parent);
    }
  }
}
