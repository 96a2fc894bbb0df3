/*
 * Configures one home-screen calendar widget. It loads the widget's stored WidgetSettings, shows
 * them in three tabs of controls, and draws a live preview through a WidgetRenderer inside a
 * WidgetDrawView while edits go to a cloned working copy. Calendar instances for the previewed
 * range come from a CursorLoader whose selection is built from that working copy, and image themes
 * get a blurred background bitmap from a BitmapLoadTask. The order of setup matters: onCreate
 * reads the widget id and opens shared preferences before views are bound, loadSettingsUi fills
 * the views, clones the settings, builds the renderer and starts the loader, and the first global
 * layout supplies the preview size that lets applyAllSettings draw. On OK the controls are copied
 * back, the settings are saved and an update broadcast reaches the widget provider; leaving a new
 * widget that was never configured deletes its id.
 */
package com.jalvivex.calendar.common.widget.activities;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import com.jalvivex.calendar.common.BitmapLoadTask;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.WidgetDrawView;
import com.jalvivex.calendar.common.WidgetSettingsHelper;
import com.jalvivex.calendar.common.config.FeatureGate;
import com.jalvivex.calendar.common.event.EventItem;
import com.jalvivex.calendar.common.event.EventRecord;
import com.jalvivex.calendar.common.settings.WidgetSettings;
import com.jalvivex.calendar.common.utils.AppPrefs;
import com.jalvivex.calendar.common.utils.CalendarDates;
import com.jalvivex.calendar.common.utils.DisplayUtils;
import com.jalvivex.calendar.common.utils.DurationOptions;
import com.jalvivex.calendar.common.utils.EventCursorHelper;
import com.jalvivex.calendar.common.utils.NightModeHelper;
import com.jalvivex.calendar.common.utils.ThemeColors;
import com.jalvivex.calendar.common.utils.WidgetRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity is its own loader callback, bitmap listener, time-set listener and dialog
 * cancel/dismiss listener. Every asynchronous result therefore lands back in this instance and
 * works on the shared fields workingSettings, renderer, loaderUri and backgroundBitmap.
 */
public class BaseCalendarWidgetSettingsActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor>,
        BitmapLoadTask.BitmapListener,
        pub.devrel.easypermissions.b.a,
        TimePickerDialog.OnTimeSetListener,
        DialogInterface.OnDismissListener,
        DialogInterface.OnCancelListener {

    /**
     * Compared with the incoming request code in onActivityResult.
     */
    private static int sRequestCode = 12;
    /**
     * Shared by all instances of the activity. Each new instance takes the next value (1, 2, ...)
     * as its loaderId, so loaders of separate instances get different ids in the loader manager.
     */
    private static AtomicInteger sLoaderIds = new AtomicInteger();
    /**
     * Read by populateSettingsViews: when true, the working copy is reset right after it is cloned
     * from the saved settings.
     */
    private static boolean sSettingsLoaded;
    /**
     * The widget being configured. It stays -1 until the launch intent is read; readIntentExtras
     * falls back to 0 when the extra is missing, and bindViews later re-reads it with a fallback
     * of -1.
     */
    protected int appWidgetId = -1;
    protected LinearLayout headerRadiusContainer;
    protected ColorPanelView allDayColorPanel;
    protected LinearLayout headerColorPanelGroup;
    protected ColorPanelView nonAllDayColorPanel;
    protected LinearLayout colorSchemesGroup;
    protected TextView titleSizeValue;
    protected LinearLayout dayLabelsBgColorGroup;
    protected SwitchCompat adjustColorCheckbox;
    protected LinearLayout weekNumberBgColorGroup;
    protected SwitchCompat drawRoundRectCheckbox;
    protected LinearLayout primaryMonthColorGroup;
    protected SwitchCompat drawNonAllDayEventAsRectCheckbox;
    protected LinearLayout secondaryMonthColorGroup;
    protected SwitchCompat highlightMultiweekEventsCheckbox;
    protected ColorPanelView headerColorPanel;
    protected SwitchCompat useArrowEdgeCheckbox;
    protected AppCompatButton calendarsToDisplayButton;
    protected ImageButton okButton;
    protected AppCompatButton addHolidaysCalendarButton;
    protected ImageButton cancelButton;
    protected LinearLayout headerSpinnerGroup;
    protected View upgradeButtonDivider;
    protected LinearLayout typeGroup;
    protected AppCompatButton upgradeButton;
    protected AppCompatSpinner typeSpinner;
    protected LinearLayout widgetSizeTrackingGroup;
    protected AppCompatSpinner todayHighlightSpinner;
    protected AppCompatSpinner widgetSizeSpinner;
    protected ColorPanelView todayColorPanel;
    protected LinearLayout todayHighlightColorGroup;
    protected LinearLayout eventDurationUtcGroup;
    protected SwitchCompat utcCheckbox;
    protected AppCompatSpinner headerSpinner;
    protected AppCompatSpinner durationSpinner;
    protected AppCompatSpinner weekStartDaysSpinner;
    protected SwitchCompat useLtrCheckbox;
    protected SwitchCompat useLtrArrowCheckbox;
    protected SwitchCompat showWeekNumberCheckbox;
    protected SwitchCompat showLunarDateCheckbox;
    /**
     * Parallel to durationLabels: the label at index i describes the minute value at index i.
     * setupDurationSpinner appends Integer.MAX_VALUE as the last entry, and that entry marks the
     * custom-duration choice.
     */
    protected ArrayList<Integer> durationValues;
    protected SwitchCompat fadeSideMonthsCheckbox;
    /**
     * Spinner labels matching durationValues index for index. The list must stay resizable,
     * because the custom label is appended to it.
     */
    protected ArrayList<String> durationLabels;
    protected SwitchCompat showVerticalLineCheckbox;
    protected SwitchCompat showSaturdayCheckbox;
    protected SwitchCompat showSundayCheckbox;
    protected SwitchCompat hideDeclinedEventsCheckbox;
    /**
     * Class name of the widget's provider from AppWidgetManager, or null when no provider info
     * exists. It decides week-view mode in bindViews and getWeekType, and it is the explicit
     * target of broadcastWidgetUpdate.
     */
    protected String providerClassName;
    protected AppCompatSpinner tapSpinner;
    protected AppCompatSeekBar alphaSeekBar;
    protected TextView headerRadiusValue;
    protected TextView blurValue;
    protected TextView alphaValue;
    protected SeekBar headerSeekBar;
    protected SeekBar blurSeekBar;
    protected SeekBar dateSeekBar;
    protected TextView dateSizeValue;
    protected SwitchCompat startHourCheckbox;
    protected SeekBar titleSeekBar;
    protected ColorPanelView headerTextColorPanel;
    protected ColorPanelView dayOfWeekTextColorPanel;
    protected ColorPanelView dayOfWeekBgColorPanel;
    protected ColorPanelView weekNumberTextColorPanel;
    protected ColorPanelView weekNumberBgColorPanel;
    protected ColorPanelView primaryMonthColorPanel;
    protected ColorPanelView secondaryMonthColorPanel;
    protected AppCompatSpinner themeSpinner;
    protected AppCompatSpinner colorSchemeSpinner;
    protected ColorPanelView weekdayColorPanel;
    protected LinearLayout useLtrGroup;
    protected ColorPanelView saturdayColorPanel;
    protected LinearLayout useLtrArrowsGroup;
    protected ColorPanelView sundayColorPanel;
    protected LinearLayout blurContainer;
    protected ColorPanelView holidayColorPanel;
    /**
     * Root layout width captured in the first global layout. While it is 0, renderPreview returns
     * without drawing and refreshRunnable does not start a bitmap load.
     */
    private int widgetWidth;
    private TabLayout tabLayout;
    private FrameLayout generalTab;
    private FrameLayout themeTab;
    private FrameLayout advancedTab;
    /**
     * Loaded lazily from the first entry of the visibility string array. It labels the neutral
     * button of the event color picker.
     */
    private String noneLabel;
    private TimePickerDialog timePickerDialog;
    /**
     * Time zone read once in onCreate. It is used for the Time objects that build the header
     * title; the other date helpers re-read AppPrefs.getTimeZone on each call.
     */
    private String timeZoneId = null;
    /**
     * Root layout height from the first global layout. The preview uses this height minus 32 dp.
     */
    private int widgetHeight = 0;
    private RelativeLayout rootLayout = null;
    private TextView titleView = null;
    private ImageView todayImage = null;
    private ImageView settingImage = null;
    private ImageView bgImage = null;
    private ImageView skinImage = null;
    private ImageView nextImage = null;
    private ImageView prevImage = null;
    private ImageView headerBgImage = null;
    private ImageView footerBgImage = null;
    /**
     * Preview surface. initRenderer attaches the renderer to it, and renderPreview asks it to
     * redraw after each renderer setup.
     */
    private WidgetDrawView previewView = null;
    /**
     * Built in initRenderer. Several listeners and helpers test it for null, so they are safe to
     * call before populateSettingsViews has finished.
     */
    private WidgetRenderer renderer = null;
    /**
     * Set when the color scheme changes or calendar access is granted. It makes saveAndFinish
     * broadcast an update even when the working settings compare equal to the saved ones.
     */
    private boolean needsReload = false;
    /**
     * From the "launchedFromWidget" intent extra. When false, the widget is new: every OK saves,
     * and leaving without configuration deletes the widget id in onPause.
     */
    private boolean launchedFromWidget = false;
    private String[] themeNames = null;
    private String[] colorSchemeNames = null;
    private String[] todayHighlightNames = null;
    private String[] weekStartNames = null;
    private String[] themeColorNames = null;
    private String[] widgetSizeNames = null;
    private String[] tapActionNames = null;
    /**
     * Assigned in markSettingsInitialized. Every helper that reads widget preferences
     * (getStartMillis, hasExplicitWidth, getWeekStartMillis, initRenderer, onPause) depends on
     * that call having run first.
     */
    private SharedPreferences prefs = null;
    protected boolean isTablet = false;
    /**
     * Settings as loaded from storage. hasPendingChanges compares the working copy against them,
     * and startup code restores spinner selections from them.
     */
    protected WidgetSettings savedSettings = null;
    /**
     * Clone of savedSettings that every control edits. The renderer holds this same object, so a
     * field written here shows up in the next preview redraw without any copying.
     */
    protected WidgetSettings workingSettings = null;
    /**
     * True when the provider class name contains "Week". It hides the type selector, and
     * getWeekType then takes the week count from the class name.
     */
    private boolean isWeekView = false;
    /**
     * Set by the one-shot global layout listener. loadSettingsUi checks it so the first full apply
     * runs in whichever of the two paths becomes ready last.
     */
    private boolean layoutReady = false;
    /**
     * Guards applyAllSettings so it runs once, even though both the layout listener and
     * loadSettingsUi can trigger it.
     */
    private boolean initialized = false;
    /**
     * Requested with code 200; onRequestPermissionsResult restarts the background image when this
     * request is granted.
     */
    final String[] storagePermissions = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE"
    };
    /**
     * Requested with code 100 by checkPermissions. Both entries must be granted for
     * checkPermissions to return false.
     */
    final String[] calendarPermissions = new String[]{
            "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR"
    };
    /**
     * Labels for the week-count spinner, created on first use.
     */
    private String[] weekCountNames = null;
    /**
     * Maps a week-start spinner position to the stored week-start value. The order must match the
     * names built from it in setupWeekStartSpinner. formatTitleRange subtracts 1 from the stored
     * value before comparing it with Time.weekDay.
     */
    final int[] weekStartValues = new int[]{2, 7, 1};
    /**
     * True between onPause and onResume. Event reloads and bitmap deliveries that arrive while
     * paused are dropped, not deferred.
     */
    private boolean paused = false;
    /**
     * Events from the latest accepted loader result. null when the cursor was null or empty.
     */
    private List<EventItem> loadedEvents = null;
    /**
     * Cache of the last blurred background. getBackgroundBitmap hands it out and starts a load
     * only while it is null.
     */
    private Bitmap backgroundBitmap = null;
    /**
     * Taken from the static counter when the instance is constructed, so restartLoader and
     * initLoader in this instance always use the same id.
     */
    final int loaderId = sLoaderIds.incrementAndGet();
    /**
     * Created while the activity is constructed, so it posts to the thread that constructs the
     * activity. It only carries the blur debounce.
     */
    final Handler refreshHandler = new Handler();
    /**
     * Debounced bitmap reload, posted 500 ms after blur changes. It starts a load only once the
     * layout has given a non-zero size.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (widgetWidth > 0 && widgetHeight > 0) {
                startBitmapTask();
            }
        }
    };
    /**
     * Created in onCreate; scheduleReload posts to it.
     */
    private Handler mainHandler = null;
    private CursorLoader loader;
    /**
     * Restarts the calendar loader after a short delay. onCreateLoader and onLoadFinished lock
     * this same runnable object, so a restart cannot run at the same time as building a loader or
     * handling its result.
     */
    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            // Inside the anonymous class, this is the runnable itself, which is the monitor shared
            // with the loader callbacks.
            synchronized (this) {
                // loader is null when startLoader had no calendar access. The reload is skipped
                // until onRequestPermissionsResult creates the loader.
                if (loader == null) {
                    return;
                }

                if (!paused) {
                    try {
                        // A restart is attempted only when AppPrefs reports calendar read access.
                        if (AppPrefs.canReadCalendar(BaseCalendarWidgetSettingsActivity.this)) {
                            getSupportLoaderManager().restartLoader(loaderId,
                                    null, BaseCalendarWidgetSettingsActivity.this);
                        }
                    } catch (Exception e) {
                        // A failure from the loader manager skips this reload silently; nothing
                        // retries it.
                        return;
                    }
                }
            }
        }
    };
    /**
     * At most one bitmap load is active: startBitmapTask cancels the previous task before
     * replacing it.
     */
    private BitmapLoadTask bitmapTask = null;
    /**
     * URI of the most recently created loader. onCreateLoader replaces it on each restart, so
     * results from a loader built for an older range are dropped in onLoadFinished.
     */
    private Uri loaderUri;
    /**
     * Reused buffer for title formatting, created on first use.
     */
    private StringBuilder titleBuilder;
    /**
     * Writes into titleBuilder. The builder must be cleared before each use because the formatter
     * appends to it.
     */
    private Formatter titleFormatter;

    /**
     * Sets the renderer's background inset, content inset and grid alpha for theme indices 0 to 8.
     * Cases 0 and 1 set no content inset, and cases 7 and 8 set no grid alpha, so those keep
     * whatever the renderer held before. An index outside 0 to 8 changes nothing, but the dirty
     * flag is still cleared.
     */
    private void applyThemeAlpha() {
        switch (workingSettings.theme) {
            case 0:
                renderer.setBackgroundInset(0);
                renderer.setGridAlpha(255);
                break;

            case 1:
                renderer.setBackgroundInset(0);
                renderer.setGridAlpha(255);
                renderer.setGridAlpha(127);
                break;

            case 2:
                renderer.setBackgroundInset(0);
                renderer.setContentInset(DisplayUtils.dpToPx(this, 3));
                renderer.setGridAlpha(127);
                break;

            case 3:
                renderer.setBackgroundInset(DisplayUtils.dpToPx(this, 3));
                renderer.setContentInset(DisplayUtils.dpToPx(this, 4));
                renderer.setGridAlpha(127);
                break;

            case 4:
                renderer.setBackgroundInset(DisplayUtils.dpToPx(this, 2.8));
                renderer.setContentInset(DisplayUtils.dpToPx(this, 4));
                renderer.setGridAlpha(127);
                break;

            case 5:
                renderer.setBackgroundInset(0);
                renderer.setContentInset(DisplayUtils.dpToPx(this, 6));
                renderer.setGridAlpha(255);
                break;

            case 6:
                renderer.setBackgroundInset(0);
                renderer.setContentInset(DisplayUtils.dpToPx(this, 7));
                renderer.setGridAlpha(255);
                break;

            case 7:
            case 8:
                renderer.setBackgroundInset(0);
                renderer.setContentInset(DisplayUtils.dpToPx(this, 1));
                break;
        }

        // After the geometry changes, only the renderer's dirty flag is cleared; the redraw itself
        // comes from refreshPreview.
        resetRenderer(workingSettings.theme);
    }

    /**
     * The header background is tinted only for theme 0, the only theme in which
     * updateLayoutVisibility shows it. The arrows, today and settings icons and the title always
     * take the header text color.
     */
    private void applyColorFilters() {
        if (workingSettings.theme == 0) {
            headerBgImage.setColorFilter(workingSettings.headerColor);
        }

        nextImage.setColorFilter(workingSettings.headerTextColor);
        prevImage.setColorFilter(workingSettings.headerTextColor);
        todayImage.setColorFilter(workingSettings.headerTextColor);
        settingImage.setColorFilter(workingSettings.headerTextColor);
        titleView.setTextColor(workingSettings.headerTextColor);
    }

    /**
     * Restores images and header selections from the saved settings when the screen first opens.
     * applyBackgroundForTheme is the theme-change counterpart and resets the selections instead.
     * The alpha is the inverse of transparency: 0 gives 255 (opaque), and 255 gives 0.
     */
    private void applyThemeImages() {
        final int alpha = 255 - workingSettings.transparency;

        applyColors();

        switch (workingSettings.theme) {
            case 0:
                headerBgImage.setAlpha(alpha);
                colorSchemeSpinner.setTag(savedSettings.colorScheme);
                colorSchemeSpinner.setSelection(savedSettings.colorScheme);
                break;

            case 1:
            case 2:
                // Themes 1 and 2 map the saved header drawable back to its spinner index, for
                // example the green drawable gives 1, and then show the drawable for that index.
                // The tag is set first so the header spinner listener ignores the resulting
                // selection callback.
                int index = themeIndexForDrawable(savedSettings.theme, savedSettings.headerDrawable);
                headerSpinner.setTag(index);
                headerSpinner.setSelection(index);
                bgImage.setImageResource(getThemeDrawable(index));
                bgImage.setAlpha(alpha);
                break;

            case 3:
                bgImage.setImageResource(R.drawable.darkness);
                bgImage.setAlpha(alpha);
                break;

            case 4:
                bgImage.setImageResource(R.drawable.brightness);
                bgImage.setAlpha(alpha);
                break;

            case 5:
                bgImage.setImageResource(R.drawable.modern);
                bgImage.setAlpha(alpha);
                break;

            case 6:
                bgImage.setImageResource(R.drawable.classic);
                bgImage.setAlpha(alpha);
                break;

            case 7:
                // May set null when no bitmap is cached yet. The load started here later calls
                // onBitmapReady, which fills bgImage if it is visible.
                bgImage.setImageBitmap(getBackgroundBitmap());
                skinImage.setImageResource(R.drawable.blur);
                bgImage.setAlpha(alpha);
                break;

            case 8:
                bgImage.setImageBitmap(getBackgroundBitmap());
                skinImage.setImageResource(R.drawable.translucent_dark);
                bgImage.setAlpha(alpha);
                break;
        }
    }

    /**
     * Runs once, after both the settings and the layout size are ready. Visibility is settled
     * first so later steps find the right views shown; renderer geometry is set before the preview
     * is drawn; the storage permission is requested for image themes; and the final refreshPreview
     * draws with all of it applied.
     */
    private void applyAllSettings() {
        final boolean wasLoaded = sSettingsLoaded;

        updateAllVisibility();
        applyThemeAlpha();
        requestPermissionIfNeeded();
        maybeLoadThemeColors();
        applyThemeImages();

        refreshPreview();
    }

    /**
     * The color panels are keyed on the saved theme, and the tint filters on the working theme.
     */
    private void applyColors() {
        applyColorPanels(savedSettings.theme);
        applyColorFilters();
    }

    /**
     * Returns true when the working theme is 3 or higher, or when any of these controls is in its
     * non-default state: start hour on, timed events drawn as rectangles, a non-white all-day or
     * timed event color, multi-week highlight on, Saturday hidden, or Sunday hidden. saveAndFinish
     * combines the result with hasCalendarPermission to decide whether to stop and open the
     * permission dialog.
     */
    private boolean hasUnsavedChanges() {
        if (isWeekOrMonthType(workingSettings.theme)) {
            return true;
        }
        if (startHourCheckbox.isChecked()) {
            return true;
        }
        if (drawNonAllDayEventAsRectCheckbox.isChecked()) {
            return true;
        }
        if (allDayColorPanel.getColor() != Color.WHITE) {
            return true;
        }
        if (nonAllDayColorPanel.getColor() != Color.WHITE) {
            return true;
        }
        if (highlightMultiweekEventsCheckbox.isChecked()) {
            return true;
        }
        if (!showSaturdayCheckbox.isChecked()) {
            return true;
        }
        if (!showSundayCheckbox.isChecked()) {
            return true;
        }
        return false;
    }

    /**
     * Builds an instances URI of the form base/start/end in milliseconds. For example, with
     * getWeekType 2 the end is start + 2 × 7 × 86,400,000 − 1,000 = start + 1,209,599,000 ms. The
     * start comes from getWeekStartMillis, which uses the working week-start day.
     */
    private Uri buildInstanceQueryUri() {
        String timeZone = AppPrefs.getTimeZone(this, null);
        Time time = new Time(timeZone);
        final long startMillis = getStartMillis();
        time.set(startMillis);
        long startDay = getWeekStartMillis(startMillis, workingSettings.weekStartDay, appWidgetId);
        final long endDay = addWeeksToMillis(startDay);
        return Uri.withAppendedPath(getInstancesUri(),
                Long.toString(startDay) + "/" + endDay);
    }

    /**
     * Recomputes the start date in the preference time zone and hands it to renderPreview.
     * renderPreview does nothing until the layout has produced a size.
     */
    private void refreshPreview() {
        FeatureGate.isEnabled();
        String timeZone = AppPrefs.getTimeZone(this, null);
        Time time = new Time(timeZone);
        final long startMillis = getStartMillis();
        time.set(startMillis);
        renderPreview(this, renderer, time, appWidgetId);
    }

    /**
     * Returns the cached blurred bitmap, or starts a load and returns null. Callers must accept
     * null; the image arrives later through onBitmapReady.
     */
    private Bitmap getBackgroundBitmap() {
        if (backgroundBitmap != null) {
            return backgroundBitmap;
        }

        startBitmapTask();
        return null;
    }

    /**
     * Reads the stored start time under the key "<widgetId>.startTime". The value -1 means none is
     * stored, and the current time is used. The Time is then converted to milliseconds by
     * CalendarDates in the preference time zone.
     */
    private long getStartMillis() {
        String timeZone = AppPrefs.getTimeZone(this, null);
        Time time = new Time(timeZone);
        long startMillis = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);
        if (startMillis == -1) {
            time.setToNow();
        } else {
            time.set(startMillis);
        }

        startMillis = CalendarDates.toMillis(time, timeZone);
        return startMillis;
    }

    /**
     * On API 15 and above, the CalendarContract instances URI is used; below that, a literal
     * provider URI. Both are followed by the begin/end path segments appended in
     * buildInstanceQueryUri.
     */
    @TargetApi(14)
    private Uri getInstancesUri() {
        if (isApi15OrAbove()) {
            return CalendarContract.Instances.CONTENT_URI;
        }
        return Uri.parse("content://com.android.calendar/instances/when");
    }

    private int getDefaultWeekCount() {
        return 2;
    }

    /**
     * A week type of 6 formats a single date, because start and end are the same millis. Other
     * types format a week range through formatTitleRange, which returns null until the renderer
     * exists.
     */
    private String getTitleText() {
        final long startMillis = getStartMillis();
        if (getWeekType() == 6) {
            return AppPrefs.formatDateRange(this, startMillis, startMillis, 262180);
        } else {
            Time time = new Time(timeZoneId);
            final long millis = startMillis;
            time.set(millis);
            // The builder and formatter are created lazily and reused. setLength(0) clears the
            // text left over from the previous title.
            if (titleBuilder == null) {
                titleBuilder = new StringBuilder(50);
            }
            if (titleFormatter == null) {
                titleFormatter = new Formatter(titleBuilder, Locale.getDefault());
            }
            titleBuilder.setLength(0);
            return formatTitleRange(time, titleBuilder, titleFormatter, appWidgetId);
        }
    }

    /**
     * Does nothing without storage read access. Otherwise it cancels any running load and starts a
     * new one, sized to the measured root layout, that reports back to onBitmapReady.
     */
    private void startBitmapTask() {
        if (hasStoragePermission()) {
            if (bitmapTask != null) {
                bitmapTask.cancel(true);
            }

            bitmapTask = new BitmapLoadTask(this, bgImage, this, widgetWidth, widgetHeight);
            int blur = blurSeekBar.getProgress();
            // The blur radius never drops below 5: progress 0 to 4 becomes 5, and 30 stays 30. The
            // seek bar's upper bound is 50, set in setSeekBarMaxValues.
            if (blur < 5) {
                blur = 5;
            }

            bitmapTask.setBlurRadius(blur);
            bitmapTask.execute();
        }
    }

    private boolean hasStoragePermission() {
        return AppPrefs.canReadStorage(this);
    }

    /**
     * Builds the header title from the week start of the given time to that start plus the
     * displayed weeks. It returns null while the renderer is unset, which also keeps
     * workingSettings from being read before populateSettingsViews has cloned it.
     */
    private String formatTitleRange(Time time, StringBuilder fromBuilder,
                                    Formatter fromFormatter, int appWidgetId) {
        if (renderer != null) {
            int type = workingSettings.weekStartDay;
            final long millis = time.toMillis(true);
            long startOfWeek = getWeekStartMillis(millis, type, appWidgetId);
            long endOfWeek = addWeeksToMillis(startOfWeek);
            Time t1 = new Time(timeZoneId);
            t1.set(startOfWeek);
            t1.second = 0;
            t1.minute = 0;
            t1.hour = 0;
            // The stored week-start value minus 1 is compared with Time.weekDay. For example, a
            // value of 2 gives 1: a weekDay of 3 moves t1 back 2 days, and a weekDay of 0 gives −1
            // + 7 = 6 days back.
            final int firstDayOfWeek = type - 1;
            int dayOfWeek = t1.weekDay - firstDayOfWeek;
            if (dayOfWeek != 0) {
                if (dayOfWeek < 0) {
                    dayOfWeek += 7;
                }
                t1.monthDay -= dayOfWeek;
                // normalize carries the day subtraction into earlier months or years, so t1.month
                // and t1.year are valid for the comparison that follows. The adjusted t1 only
                // feeds that comparison; formatDateRange still receives the unadjusted
                // startOfWeek.
                t1.normalize(true);
            }

            Time t2 = new Time(timeZoneId);
            t2.set(endOfWeek);
            int formatFlags = 24;
            // Three flag sets: one when the start and end fall in the same month, another when the
            // months differ, and a third when the years differ. The year test runs last, so it
            // wins whenever both differ.
            if (t1.month != t2.month) {
                formatFlags = 65560;
            }
            if (t1.year != t2.year) {
                formatFlags = 524312;
            }

            // Clears the shared builder, because the formatter appends to it and would otherwise
            // concatenate titles.
            fromBuilder.setLength(0);
            String title = DateUtils.formatDateRange(this, fromFormatter, startOfWeek,
                    endOfWeek, formatFlags, timeZoneId).toString();
            return title;
        }

        return null;
    }

    /**
     * Builds the instance query's WHERE clause. With a calendar id list, it filters on those ids;
     * without one, it filters on the visible column (API 15+) or the selected column (older). When
     * hideDeclined is set, a selfAttendeeStatus clause is added, for example "calendar_id in (1,3)
     * and selfAttendeeStatus !=2". calendarIdsSelection is inserted verbatim.
     */
    private static String buildEventSelection(boolean hideDeclined,
                                              String calendarIdsSelection) {
        StringBuilder sb = new StringBuilder();
        if (hideDeclined) {
            if (isApi15OrAbove()) {
                sb.append(calendarIdsSelection == null ?
                        "visible = 1 and " :
                        "calendar_id in (" + calendarIdsSelection +
                                ") and ");
                sb.append("selfAttendeeStatus").append(" !=")
                        .append(2);
            } else {
                sb.append(calendarIdsSelection == null ?
                        "selected = 1 and " :
                        "calendar_id in (" + calendarIdsSelection +
                                ") and ");
                sb.append("selfAttendeeStatus").append(" !=")
                        .append(2);
            }
        } else {
            if (isApi15OrAbove()) {
                sb.append(calendarIdsSelection == null ? "visible = 1" :
                        "calendar_id in (" + calendarIdsSelection + ")");
            } else {
                sb.append(calendarIdsSelection == null ? "selected = 1" :
                        "calendar_id in (" + calendarIdsSelection + ")");
            }
        }
        return sb.toString();
    }

    /**
     * Copies an integer resource array into a resizable list, so setupDurationSpinner and
     * DurationOptions can add entries to it.
     */
    private static ArrayList<Integer> readIntList(Resources resources, int arrayResId) {
        int[] values = resources.getIntArray(arrayResId);
        final int count = values.length;
        ArrayList<Integer> result = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            result.add(values[i]);
        }
        return result;
    }

    /**
     * Returns null for a null or empty cursor, and otherwise one EventRecord per row, in the
     * cursor's sort order. The renderer receives the result unchanged, including null.
     */
    private List<EventItem> readEvents(Cursor cursor) {
        List<EventItem> events = null;
        if (cursor == null || !cursor.moveToFirst()) {
            return events;
        }

        events = new ArrayList<>();
        cursor.moveToFirst();
        do {
            EventRecord ev = new EventRecord();
            EventCursorHelper.fill(ev, this, cursor);
            events.add(ev);
        } while (cursor.moveToNext());
        return events;
    }

    /**
     * Returns silently until the layout has produced a positive width and height. The 32 dp
     * subtracted here matches the height given to the preview view in onGlobalLayout; at a density
     * of 2 that is 64 px. The renderer gets the anchor time, its week or month start and the week
     * count before the view redraws.
     */
    private void renderPreview(Context context, WidgetRenderer renderer, Time time,
                               int appWidgetId) {
        int width = widgetWidth;
        if (width <= 0) {
            return;
        }

        int height = widgetHeight;
        if (height <= 0) {
            return;
        }

        height -= DisplayUtils.dpToPx(context, 32);
        final int type = workingSettings.weekStartDay;
        long startOfWeek = getWeekStartMillis(time.toMillis(false), type, appWidgetId);
        renderer.setup(context, width, height, time.toMillis(false), startOfWeek,
                getWeekType(), appWidgetId);
        previewView.redraw();
    }

    /**
     * The UTC option appears only when the duration is exactly 1440 minutes (24 hours). Any other
     * value hides it.
     */
    private void applyTitleVisibility(WidgetSettings settings) {
        eventDurationUtcGroup.setVisibility(settings.durationMinutes == 1440 ? View.VISIBLE
                : View.GONE);
    }

    /**
     * True when an int is stored under "appwidget<widgetId>_explicit_width". The value -1 means
     * absent, and saveAndFinish writes -1 to clear it.
     */
    private boolean hasExplicitWidth() {
        String widthKey = String.format("appwidget%d_explicit_width", appWidgetId);
        return prefs.getInt(widthKey, -1) != -1;
    }

    /**
     * Arrays.asList is fixed-size, so it is wrapped in an ArrayList; setupDurationSpinner appends
     * the custom label to this list.
     */
    private static ArrayList<String> readStringList(Resources resources, int arrayResId) {
        return new ArrayList<>(Arrays.asList(resources.getStringArray(arrayResId)));
    }

    /**
     * Converts the picked time into minutes, for example 1 h 30 min into 90. It then finds or adds
     * the matching spinner entry and re-evaluates the UTC option's visibility.
     */
    private void setDurationMinutes(int hour, int minute) {
        int duration = hour * 60 + minute;
        workingSettings.durationMinutes = duration;

        int index = findDurationIndex(duration);
        durationSpinner.setSelection(index);
        durationSpinner.setTag(index);
        applyTitleVisibility(workingSettings);
    }

    /**
     * The arrow-edge option is enabled only when both rounded rectangles and multi-week
     * highlighting are on.
     */
    private void updateArrowEdgeEnabled(WidgetSettings settings) {
        useArrowEdgeCheckbox.setEnabled(settings.drawRoundRect && settings.highlightMultiweekEvents);
    }

    /**
     * Themes 1 and 2 are the only themes that use the header drawable spinner, so only they need
     * its adapter loaded.
     */
    private void maybeLoadThemeColors() {
        switch (workingSettings.theme) {
            case 1:
            case 2:
                setupThemeColorSpinner();
        }
    }

    /**
     * ICE_CREAM_SANDWICH_MR1 is API level 15. The calendar URI and the selection column both
     * branch on this check.
     */
    public static boolean isApi15OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * A newly added widget (not launched from an existing widget) counts as changed on every save.
     * An existing widget is saved only when its working copy differs from the loaded settings.
     */
    private boolean hasPendingChanges() {
        if (!launchedFromWidget) {
            return true;
        }

        return !workingSettings.isSameAs(savedSettings);
    }

    /**
     * Only clears the renderer's dirty flag.
     */
    private void resetRenderer(int theme) {
        renderer.setDirty(false);
    }

    /**
     * initLoader calls onCreateLoader straight away when no loader with this id exists, and
     * onCreateLoader reads workingSettings. So this must run after populateSettingsViews has
     * cloned the settings. Without calendar access, loader stays null.
     */
    private void startLoader() {
        if (AppPrefs.canReadCalendar(this)) {
            loader = (CursorLoader) getSupportLoaderManager()
                    .initLoader(loaderId, null, this);
        }
    }

    /**
     * The header background panel and the day-label, week-number background and month color panels
     * are filled only for theme 0, which is the only theme that shows their groups. The text,
     * weekday and Saturday panels are filled for every theme.
     */
    private void applyColorPanels(int theme) {
        if (theme == 0) {
            headerColorPanel.setColor(workingSettings.headerColor);
        }

        headerTextColorPanel.setColor(workingSettings.headerTextColor);
        dayOfWeekTextColorPanel.setColor(workingSettings.dayOfWeekTextColor);
        weekNumberTextColorPanel.setColor(workingSettings.weekNumberTextColor);

        if (theme == 0) {
            dayOfWeekBgColorPanel.setColor(workingSettings.dayOfWeekBgColor);
            weekNumberBgColorPanel.setColor(workingSettings.weekNumberBgColor);
            primaryMonthColorPanel.setColor(workingSettings.primaryMonthColor);
            secondaryMonthColorPanel.setColor(workingSettings.secondaryMonthColor);
        }

        weekdayColorPanel.setColor(workingSettings.weekdayColor);
        saturdayColorPanel.setColor(workingSettings.saturdayColor);
    }

    /**
     * The renderer receives the workingSettings object itself, so later edits need no copying. The
     * title and date sizes use the stored per-widget value times scaledDensity, for example 14 ×
     * 2.0 = 28 px. Without a stored value, each falls back to its dimension resource in pixels.
     */
    private void initRenderer() {
        renderer = new WidgetRenderer();
        renderer.settings = workingSettings;
        renderer.setUseLtr(savedSettings.useLtr);
        renderer.alpha = 255 - savedSettings.transparency;

        final Resources resources = getResources();
        final float density = resources.getDisplayMetrics().scaledDensity;

        String titleKey = String.format("appwidget%d_title_size", this.appWidgetId);
        float size = -1.0f;
        float defaultSize = resources.getDimensionPixelSize(R.dimen.calendar_content_size);
        float value = -1.0f;
        final int titlePref = prefs.getInt(titleKey, -1);
        if (titlePref != -1) {
            value = titlePref;
            size = density * value;
        } else {
            size = defaultSize;
        }
        renderer.titleSize = size;

        renderer.dateSize = resources.getDimensionPixelSize(R.dimen.calendar_date_size);

        String dateKey = String.format("appwidget%d_date_size", this.appWidgetId);
        value = -1.0f;
        final int datePref = prefs.getInt(dateKey, -1);
        if (datePref != -1) {
            value = datePref;
            size = density * value;
            renderer.dateSize = size;
        }

        previewView.renderer = renderer;
    }

    /**
     * Maps a header spinner index to the background drawable of the current theme. Indices outside
     * 0 to 2 fall back to the blue variant, and themes other than 1 and 2 return −1.
     */
    private int getThemeDrawable(int index) {
        switch (workingSettings.theme) {
            case 1:
                if (index == 0) {
                    return R.drawable.colorboard_blue;
                }

                if (index == 1) {
                    return R.drawable.colorboard_green;
                }

                if (index == 2) {
                    return R.drawable.colorboard_pink;
                }

                return R.drawable.colorboard_blue;

            case 2:
                if (index == 0) {
                    return R.drawable.whiteframe_blue;
                }

                if (index == 1) {
                    return R.drawable.whiteframe_green;
                }

                if (index == 2) {
                    return R.drawable.whiteframe_pink;
                }

                return R.drawable.whiteframe_blue;
        }

        return -1;
    }

    /**
     * Code 200 routes the result to the storage branch of onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(
                this,
                storagePermissions,
                200);
    }

    /**
     * When the theme changes to 1 or 2, the header choice goes back to the first (blue) entry. The
     * tag is set before setSelection so the header spinner listener ignores the resulting
     * callback.
     */
    private void resetSchemeSelection(int theme) {
        setupThemeColorSpinner();
        headerSpinner.setTag(0);
        headerSpinner.setSelection(0);

        if (theme == 1) {
            bgImage.setImageResource(R.drawable.colorboard_blue);
        } else {
            bgImage.setImageResource(R.drawable.whiteframe_blue);
        }
    }

    /**
     * Only the bitmap themes 7 and 8 need storage access, and the request is made only when access
     * is missing.
     */
    private void requestPermissionIfNeeded() {
        switch (workingSettings.theme) {
            case 7:
            case 8:
                if (!hasStoragePermission()) {
                    requestStoragePermission();
                }
                break;
        }
    }

    /**
     * Themes 3 and above count as non-default in hasUnsavedChanges and open the permission dialog
     * in the theme listener when hasCalendarPermission is false.
     */
    private boolean isWeekOrMonthType(int theme) {
        return theme >= 3;
    }

    /**
     * Returns null when the widget id has no provider info, for example an id that is not bound.
     * The callers check for null.
     */
    private String getProviderClassName() {
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        final AppWidgetProviderInfo info = widgetManager.getAppWidgetInfo(appWidgetId);

        if (info != null) {
            return info.provider.getClassName();
        } else {
            return null;
        }
    }

    /**
     * Declined events are filtered only once the renderer exists. The calendar id list in the
     * working copy, null meaning none, decides between the id filter and the visibility filter.
     */
    private String getCalendarSelection(int appWidgetId) {
        boolean hideDeclined = false;
        if (renderer != null) {
            hideDeclined = workingSettings.hideDeclinedEvents;
        }

        String calendarIdsSelection = workingSettings.calendarIds;
        String eventSelection = buildEventSelection(hideDeclined, calendarIdsSelection);
        return eventSelection;
    }

    /**
     * Replaces every scheme-driven color with ThemeColors values for the current scheme index.
     * Saturday copies the weekday color instead of getting its own. The panels and tint filters
     * are then refreshed to show the new values.
     */
    private void loadThemeColorsFromDefaults() {
        workingSettings.headerColor = ThemeColors.getHeaderColor(workingSettings.colorScheme);
        workingSettings.dayOfWeekTextColor = ThemeColors.getDayOfWeekTextColor(workingSettings.colorScheme);
        workingSettings.dayOfWeekBgColor = ThemeColors.getDayOfWeekBgColor(workingSettings.colorScheme);
        workingSettings.weekNumberTextColor = ThemeColors.getWeekNumberTextColor(workingSettings.colorScheme);
        workingSettings.weekNumberBgColor = ThemeColors.getWeekNumberBgColor(workingSettings.colorScheme);
        workingSettings.weekdayColor = ThemeColors.getWeekdayColor(workingSettings.colorScheme);
        workingSettings.saturdayColor = workingSettings.weekdayColor;
        workingSettings.primaryMonthColor = ThemeColors.getPrimaryMonthColor(workingSettings.colorScheme);
        workingSettings.secondaryMonthColor = ThemeColors.getSecondaryMonthColor(workingSettings.colorScheme);
        workingSettings.headerTextColor = ThemeColors.getHeaderTextColor(workingSettings.colorScheme);
        applyColorPanels(workingSettings.theme);
        applyColorFilters();
    }

    /**
     * Used when the theme changes. Theme 0 switches back to scheme 0 and its defaults and returns
     * early. Every other theme gets fixed black or white text colors, then shares the white
     * header, label and month backgrounds set after the switch.
     */
    private void resetColorsForTheme() {
        switch (workingSettings.theme) {
            case 0:
                workingSettings.colorScheme = 0;
                colorSchemeSpinner.setTag(0);
                colorSchemeSpinner.setSelection(workingSettings.colorScheme);
                loadThemeColorsFromDefaults();
                return;

            case 1:
                workingSettings.headerTextColor = Color.BLACK;
                workingSettings.dayOfWeekTextColor = Color.BLACK;
                workingSettings.dayOfWeekBgColor = Color.WHITE;
                workingSettings.weekNumberTextColor = Color.BLACK;
                workingSettings.weekNumberBgColor = Color.WHITE;
                workingSettings.weekdayColor = Color.BLACK;
                workingSettings.saturdayColor = Color.BLACK;
                break;

            case 2:
            case 3:
                workingSettings.headerTextColor = Color.WHITE;
                workingSettings.dayOfWeekTextColor = Color.WHITE;
                workingSettings.weekNumberTextColor = Color.WHITE;
                workingSettings.weekdayColor = Color.WHITE;
                workingSettings.saturdayColor = Color.WHITE;
                break;

            case 4:
            case 6:
            case 7:
                workingSettings.headerTextColor = Color.BLACK;
                workingSettings.dayOfWeekTextColor = Color.WHITE;
                workingSettings.weekNumberTextColor = Color.BLACK;
                workingSettings.weekdayColor = Color.BLACK;
                workingSettings.saturdayColor = Color.BLACK;
                break;

            case 5:
                workingSettings.headerTextColor = Color.BLACK;
                workingSettings.dayOfWeekTextColor = Color.BLACK;
                workingSettings.weekNumberTextColor = Color.BLACK;
                workingSettings.weekdayColor = Color.BLACK;
                workingSettings.saturdayColor = Color.BLACK;
                break;

            case 8:
                workingSettings.headerTextColor = Color.WHITE;
                workingSettings.dayOfWeekTextColor = Color.BLACK;
                workingSettings.weekNumberTextColor = Color.WHITE;
                workingSettings.weekdayColor = Color.WHITE;
                workingSettings.saturdayColor = Color.WHITE;
                break;
        }

        // Only non-zero themes reach this point, because theme 0 returns from its case.
        workingSettings.headerColor = Color.WHITE;
        workingSettings.dayOfWeekBgColor = Color.WHITE;
        workingSettings.weekNumberBgColor = Color.WHITE;
        workingSettings.primaryMonthColor = Color.WHITE;
        workingSettings.secondaryMonthColor = Color.WHITE;

        applyColorFilters();
    }

    /**
     * The blur controls are shown only for themes 7 and 8 and higher, the themes whose background
     * is the blurred bitmap.
     */
    private void updateBlurVisibility(int theme) {
        int visibility = theme >= 7 ? View.VISIBLE
                : View.GONE;
        blurContainer.setVisibility(visibility);
        blurSeekBar.setVisibility(visibility);
    }

    /**
     * Theme 0 shows the header strip and radius control; themes 1 to 8 show the full background
     * image; 7 and 8 also show the skin overlay. An unknown theme changes nothing.
     */
    private void updateLayoutVisibility(int theme) {
        switch (theme) {
            case 0:
                headerBgImage.setVisibility(View.VISIBLE);
                headerRadiusContainer.setVisibility(View.VISIBLE);
                headerSeekBar.setVisibility(View.VISIBLE);
                bgImage.setVisibility(View.GONE);
                break;

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                bgImage.setVisibility(View.VISIBLE);
                headerBgImage.setVisibility(View.GONE);
                headerRadiusContainer.setVisibility(View.GONE);
                headerSeekBar.setVisibility(View.GONE);
                break;

            case 7:
            case 8:
                bgImage.setVisibility(View.VISIBLE);
                skinImage.setVisibility(View.VISIBLE);
                headerBgImage.setVisibility(View.GONE);
                headerRadiusContainer.setVisibility(View.GONE);
                headerSeekBar.setVisibility(View.GONE);
                // Returns early so the shared step after the switch, which hides the skin, does
                // not hide the overlay these two themes need.
                return;

            default:
                return;
        }

        skinImage.setVisibility(View.GONE);
    }

    /**
     * The theme-change counterpart of applyThemeImages: themes 1 and 2 reset the header choice to
     * its first entry instead of the saved one. Themes 7 and 8 also set the skin overlay's alpha
     * to the same value as the background.
     */
    private void applyBackgroundForTheme() {
        int alpha = 255 - workingSettings.transparency;
        switch (workingSettings.theme) {
            case 0:
                headerBgImage.setAlpha(alpha);
                break;

            case 1:
            case 2:
                resetSchemeSelection(workingSettings.theme);
                bgImage.setAlpha(alpha);
                break;

            case 3:
                bgImage.setImageResource(R.drawable.darkness);
                bgImage.setAlpha(alpha);
                break;

            case 4:
                bgImage.setImageResource(R.drawable.brightness);
                bgImage.setAlpha(alpha);
                break;

            case 5:
                bgImage.setImageResource(R.drawable.modern);
                bgImage.setAlpha(alpha);
                break;

            case 6:
                bgImage.setImageResource(R.drawable.classic);
                bgImage.setAlpha(alpha);
                break;

            case 7:
                bgImage.setImageBitmap(getBackgroundBitmap());
                skinImage.setImageResource(R.drawable.blur);
                bgImage.setAlpha(alpha);
                skinImage.setAlpha(alpha);
                break;

            case 8:
                bgImage.setImageBitmap(getBackgroundBitmap());
                skinImage.setImageResource(R.drawable.translucent_dark);
                bgImage.setAlpha(alpha);
                skinImage.setAlpha(alpha);
                break;
        }
    }

    /**
     * Scheme selection and the day-label, week-number background and month color groups apply only
     * to theme 0. Any theme above 0 hides them.
     */
    private void updateHeaderVisibility(int theme) {
        final int visibility;
        if (theme > 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }

        colorSchemesGroup.setVisibility(visibility);
        dayLabelsBgColorGroup.setVisibility(visibility);
        weekNumberBgColorGroup.setVisibility(visibility);
        primaryMonthColorGroup.setVisibility(visibility);
        secondaryMonthColorGroup.setVisibility(visibility);
    }

    private void onInitHook() {
    }

    /**
     * Theme 0 picks a header color directly, themes 1 and 2 pick a header drawable, and all other
     * themes get neither group.
     */
    private void updateSpinnerGroupVisibility(int theme) {
        if (theme == 0) {
            headerColorPanelGroup.setVisibility(View.VISIBLE);
            headerSpinnerGroup.setVisibility(View.GONE);
        } else if (theme == 1 ||
                theme == 2) {
            headerSpinnerGroup.setVisibility(View.VISIBLE);
            headerColorPanelGroup.setVisibility(View.GONE);
        } else {
            headerSpinnerGroup.setVisibility(View.GONE);
            headerColorPanelGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a 24-hour picker preset from the current duration, for example 90 minutes as 1:30.
     * Cancel and dismiss both restore the spinner to the index held in its tag, so leaving the
     * picker undoes the switch to the custom entry.
     */
    @TargetApi(11)
    private void showTimePicker() {
        int duration = workingSettings.durationMinutes;
        int hour = duration / 60;
        int minute = duration % 60;
        timePickerDialog = new TimePickerDialog(this,
                this, hour, minute, true);
        timePickerDialog.show();
        timePickerDialog.setOnCancelListener(this);
        timePickerDialog.setOnDismissListener(this);
    }

    /**
     * checkPermissions returns true when it has just started a permission request. The click stops
     * there and waits for onRequestPermissionsResult.
     */
    private void onAddHolidaysClick() {
        if (checkPermissions()) {
            return;
        }

        requestCalendarAccess();
    }

    /**
     * Shows a one-time notice with a link to this app's system settings page. The confirmed flag
     * is committed right after the dialog is shown, so the notice appears at most once per
     * install, even if it is dismissed without reading.
     */
    private void showPermissionsNotice() {
        final SharedPreferences prefs = AppPrefs.getSharedPreferences(this);
        final boolean noticeConfirmed = prefs.getBoolean("preferences_permissions_notice_confirmed", false);
        if (noticeConfirmed) {
            return;
        }

        androidx.appcompat.app.b.a builder = new androidx.appcompat.app.b.a(this);

        builder.a(R.string.permissions_notice);
        builder.a(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        View dialogView = getLayoutInflater().inflate(R.layout.permissions_notice, null);
        builder.b(dialogView);

        final String moreString = getResources().getString(R.string.permissions_opt_out);
        SpannableString spannableString = new SpannableString(moreString);

        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // Opens the application details settings for this package. A failure to start that
                // screen is ignored.
                Intent infoIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(infoIntent);
                } catch (Exception e) {
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link text free of an underline while leaving the rest of the span's
                // styling alone.
                ds.setUnderlineText(false);
            }
        };

        final String settingsAppString = getResources().getString(R.string.settings_app_link);
        // The clickable span covers only the link phrase inside the longer text. If the phrase
        // starts at 10 and is 12 characters long, the span covers 10 to 22; if the phrase is
        // absent, no span is set.
        final int i = moreString.indexOf(settingsAppString);
        final int j = settingsAppString.length() + i;
        if (i >= 0) {
            spannableString.setSpan(clickable, i, j, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        final TextView aboutTextView = (TextView) dialogView.findViewById(R.id.more_textview);
        aboutTextView.setText(spannableString);
        aboutTextView.setMovementMethod(LinkMovementMethod.getInstance());

        builder.a().show();

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preferences_permissions_notice_confirmed", true);
        // commit writes synchronously, so the flag is stored before onCreate continues.
        editor.commit();
    }

    /**
     * The today-highlight color group is shown only when a highlight type other than the first
     * (index 0) is chosen.
     */
    private void updateDurationVisibility() {
        todayHighlightColorGroup.setVisibility((workingSettings.todayHighlightType > 0) ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Applies all theme-driven visibility rules for the working theme, plus the today-highlight
     * color group.
     */
    private void updateAllVisibility() {
        updateHeaderVisibility(workingSettings.theme);
        updateSpinnerGroupVisibility(workingSettings.theme);
        updateBlurVisibility(workingSettings.theme);
        updateLayoutVisibility(workingSettings.theme);
        updateDurationVisibility();
    }

    /**
     * Also opens the preferences into the prefs field, which later helpers read. It therefore has
     * to run before bindViews, which reads preferences through getTitleText. The key contains the
     * widget id.
     */
    protected void markSettingsInitialized() {
        prefs = AppPrefs.getSharedPreferences(this);
        final String key = String.format("appwidget%d_settings_initalized", appWidgetId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * The maximums must be set before populateSettingsViews sets progress, because a SeekBar
     * clamps progress to its current maximum. Date and title sizes go up to 32 on tablets and 22
     * elsewhere.
     */
    protected void setSeekBarMaxValues() {
        dateSeekBar.setMax(isTablet ? 32 : 22);
        titleSeekBar.setMax(isTablet ? 32 : 22);
        blurSeekBar.setMax(50);
        headerSeekBar.setMax(7);
    }

    /**
     * Uses LabelledSpinnerAdapter, so without permission any entry past the first shows the first
     * entry's text.
     */
    protected void setupTapSpinner() {
        if (tapActionNames == null) {
            tapActionNames = getResources().getStringArray(R.array.tap_actions);
        }

        ArrayAdapter<String> adapter = new LabelledSpinnerAdapter<String>(this,
                android.R.layout.simple_spinner_item, tapActionNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tapSpinner.setAdapter(adapter);

        tapSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Without permission, any choice past the first is reverted to the first entry and
                // the permission dialog opens. The tag is updated only for accepted choices.
                if (!hasCalendarPermission() && position > 0) {
                    ((AppCompatSpinner) parent).setSelection(0);
                    openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                } else {
                    ((AppCompatSpinner) parent).setTag(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only installs the adapter. The theme listener is added later in setupListeners, after the
     * saved selection has been applied.
     */
    protected void setupThemeSpinner() {
        themeNames = getResources().getStringArray(R.array.themes);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, themeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);
    }

    /**
     * Five fixed labels, from one week up to a month view.
     */
    protected void setupWeekCountSpinner() {
        if (weekCountNames == null) {
            weekCountNames = new String[]{"1 week", "2 weeks", "3 weeks", "4 weeks", "Month"};
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, weekCountNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    }

    /**
     * Finds every control, wires the tabs, sizes the preview once the layout is measured, and
     * applies visibility rules that depend on version, permission and layout direction. It reads
     * preferences through getTitleText, so markSettingsInitialized must run first.
     */
    protected void bindViews() {
        Intent intent = getIntent();

        tabLayout = findViewById(R.id.tabs);

        generalTab = findViewById(R.id.general_tab);
        themeTab = findViewById(R.id.theme_tab);
        advancedTab = findViewById(R.id.advanced_tab);

        // Stays VISIBLE unless the upgrade button gets hidden below
        int ltrVisibility = View.VISIBLE;

        generalTab.setVisibility(View.VISIBLE);
        themeTab.setVisibility(View.GONE);
        advancedTab.setVisibility(View.GONE);

        // Exactly one of the three tab frames is shown for each value 0, 1 and 2; any other value
        // leaves the visibility as it is.
        tabLayout.a(new TabLayout.e() {
            @Override
            public void a(TabLayout.h tab) {

            }

            @Override
            public void b(TabLayout.h tab) {
                switch (tab.c()) {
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
        titleView = (TextView) findViewById(R.id.title);
        todayImage = (ImageView) findViewById(R.id.today);
        settingImage = (ImageView) findViewById(R.id.setting);
        bgImage = (ImageView) findViewById(R.id.bg);
        skinImage = (ImageView) findViewById(R.id.skin);
        nextImage = (ImageView) findViewById(R.id.next);
        prevImage = (ImageView) findViewById(R.id.prev);
        headerBgImage = (ImageView) findViewById(R.id.headerBg);
        footerBgImage = (ImageView) findViewById(R.id.footerBg);
        footerBgImage.setVisibility(View.GONE);
        previewView = (WidgetDrawView) findViewById(R.id.image);
        // Overwrites the id read by readIntentExtras. readIntentExtras wrote that value back into
        // the intent, so both reads agree whenever the extra was present.
        if (intent != null) {
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1);
        }

        prevImage.setVisibility(View.VISIBLE);
        nextImage.setVisibility(View.VISIBLE);

        headerBgImage.setVisibility(View.GONE);
        bgImage.setImageResource(R.drawable.darkness);
        bgImage.setVisibility(View.GONE);

        titleView.setVisibility(View.VISIBLE);
        todayImage.setVisibility(View.VISIBLE);
        settingImage.setVisibility(View.VISIBLE);

        // Runs before the renderer exists, so every week type except 6 gets a null title here. The
        // weekday spinner listener sets the title again later.
        titleView.setText(getTitleText());
        headerRadiusContainer = (LinearLayout) findViewById(R.id.headerRadiusContainer);
        useLtrGroup = findViewById(R.id.useLtrGroup);
        useLtrArrowsGroup = findViewById(R.id.useLtrArrowsGroup);
        blurContainer = findViewById(R.id.blurContainer);
        themeSpinner = findViewById(R.id.theme_spinner);
        colorSchemeSpinner = findViewById(R.id.color_scheme_spinner);
        headerColorPanelGroup = findViewById(R.id.header_color_panel_group);
        headerColorPanel = findViewById(R.id.header_color_panel);
        calendarsToDisplayButton = findViewById(R.id.calendars_to_display_button);
        addHolidaysCalendarButton = findViewById(R.id.add_holidays_calendar_button);
        headerSpinnerGroup = findViewById(R.id.header_spinner_group);
        typeGroup = findViewById(R.id.typeGroup);
        typeSpinner = findViewById(R.id.type_spinner);
        todayHighlightColorGroup = findViewById(R.id.todayHighlightColorGroup);
        todayHighlightSpinner = findViewById(R.id.today_highlight_spinner);
        todayColorPanel = findViewById(R.id.today_color_panel);
        eventDurationUtcGroup = findViewById(R.id.eventDurationUTCGroup);
        utcCheckbox = findViewById(R.id.utc_checkbox);
        headerSpinner = findViewById(R.id.header_spinner);
        durationSpinner = findViewById(R.id.duration_spinner);
        weekStartDaysSpinner = findViewById(R.id.week_start_days);
        showWeekNumberCheckbox = findViewById(R.id.show_week_number_checkbox);
        colorSchemesGroup = findViewById(R.id.color_schemes_group);
        dayLabelsBgColorGroup = findViewById(R.id.dayLabelsBgColorGroup);
        weekNumberBgColorGroup = findViewById(R.id.weekNumberBgColorGroup);
        primaryMonthColorGroup = findViewById(R.id.primaryMonthColorGroup);
        secondaryMonthColorGroup = findViewById(R.id.secondaryMonthColorGroup);
        final LinearLayout useArrowEdgeCheckboxGroup = findViewById(R.id.use_arrow_edge_checkbox_group);
        useLtrCheckbox = findViewById(R.id.use_ltr_checkbox);
        useLtrArrowCheckbox = findViewById(R.id.use_ltr_arrow_checkbox);
        showLunarDateCheckbox = findViewById(R.id.show_lunar_date_checkbox);
        fadeSideMonthsCheckbox = findViewById(R.id.fade_side_months_checkbox);
        showVerticalLineCheckbox = findViewById(R.id.show_vertical_line_checkbox);
        showSaturdayCheckbox = findViewById(R.id.show_saturday_checkbox);
        showSundayCheckbox = findViewById(R.id.show_sunday_checkbox);
        hideDeclinedEventsCheckbox = findViewById(R.id.hide_declined_events_checkbox);
        tapSpinner = findViewById(R.id.tap_spinner);
        alphaSeekBar = findViewById(R.id.alphaSeekBar);
        alphaValue = findViewById(R.id.alphaValue);
        headerRadiusValue = findViewById(R.id.headerRadiusValue);
        blurValue = findViewById(R.id.blurValue);
        headerSeekBar = findViewById(R.id.headerSeekBar);
        blurSeekBar = findViewById(R.id.blurSeekBar);
        dateSeekBar = findViewById(R.id.dateSeekBar);
        final TextView dateSizeLabel = findViewById(R.id.dateLabel);
        dateSizeValue = findViewById(R.id.dateSizeValue);
        startHourCheckbox = findViewById(R.id.start_hour_checkbox);
        titleSeekBar = findViewById(R.id.titleSeekBar);
        titleSizeValue = findViewById(R.id.titleSizeValue);
        final TextView titleSizeLabel = findViewById(R.id.titleLabel);
        headerTextColorPanel = findViewById(R.id.header_text_color_panel);
        dayOfWeekTextColorPanel = findViewById(R.id.day_of_week_text_color_panel);
        dayOfWeekBgColorPanel = findViewById(R.id.day_of_week_bg_color_panel);
        weekNumberTextColorPanel = findViewById(R.id.week_number_text_color_panel);
        weekNumberBgColorPanel = findViewById(R.id.week_number_bg_color_panel);
        primaryMonthColorPanel = findViewById(R.id.primary_month_color_panel);
        secondaryMonthColorPanel = findViewById(R.id.secondary_month_color_panel);
        weekdayColorPanel = findViewById(R.id.weekday_color_panel);
        saturdayColorPanel = findViewById(R.id.saturday_color_panel);
        sundayColorPanel = findViewById(R.id.sunday_color_panel);
        holidayColorPanel = findViewById(R.id.holiday_color_panel);
        allDayColorPanel = findViewById(R.id.allday_color_panel);
        nonAllDayColorPanel = findViewById(R.id.non_allday_color_panel);
        adjustColorCheckbox = findViewById(R.id.adjust_color_checkbox);
        drawRoundRectCheckbox = findViewById(R.id.draw_round_rect_checkbox);
        drawNonAllDayEventAsRectCheckbox = findViewById(R.id.draw_nonallday_event_as_rect_checkbox);
        highlightMultiweekEventsCheckbox = findViewById(R.id.highlight_multiweek_events_checkbox);
        useArrowEdgeCheckbox = findViewById(R.id.use_arrow_edge_checkbox);
        upgradeButtonDivider = findViewById(R.id.upgrade_button_divider);
        upgradeButton = findViewById(R.id.upgrade);
        okButton = findViewById(R.id.ok);
        cancelButton = findViewById(R.id.cancel);
        final LinearLayout tapSpinnerGroup = findViewById(R.id.tapSpinnerGroup);
        widgetSizeTrackingGroup = findViewById(R.id.widgetSizeTrackingGroup);
        widgetSizeSpinner = findViewById(R.id.widget_size_spinner);

        // Widget size tracking is hidden below API 10.
        if (Build.VERSION.SDK_INT < 10) {
            widgetSizeTrackingGroup.setVisibility(View.GONE);
        }

        // The two calls made when hasCalendarPermission is true both hide the upgrade views. When
        // it is false, the layout-direction options are hidden as well through ltrVisibility.
        if (hasCalendarPermission()) {
            setUpgradeVisible(true);
        } else {
            ltrVisibility = View.GONE;
            upgradeButton.setVisibility(View.GONE);
            upgradeButtonDivider.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT < 15) {
            calendarsToDisplayButton.setVisibility(View.GONE);
        }

        // A provider class name such as "Calendar2WeekProvider" switches to week-view mode. The
        // type selector is hidden there, because the week count comes from the class name.
        if (providerClassName != null && providerClassName.contains("Week")) {
            isWeekView = true;
            typeGroup.setVisibility(View.GONE);
        }

        // The root layout's size is only known after the first layout pass. The listener records
        // it, sizes the preview and runs the first full apply.
        final ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                widgetWidth = rootLayout.getWidth();
                widgetHeight = rootLayout.getHeight();
                final int newWidth = widgetWidth;
                // The preview gets the root height minus 32 dp, the same reduction renderPreview
                // applies before setting up the renderer.
                final int newHeight = widgetHeight - DisplayUtils.dpToPx(BaseCalendarWidgetSettingsActivity.this, 32);
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);

                previewView.setLayoutParams(layoutParams);

                // The listener removes itself so it runs once. The removal call is chosen by API
                // level, because the newer name exists from API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                layoutReady = true;

                FeatureGate.isEnabled();
                // Shares the initialized guard with loadSettingsUi, so applyAllSettings runs once,
                // in whichever path has both the settings and the layout ready.
                if (!initialized) {
                    initialized = true;
                    applyAllSettings();
                }
            }
        });

        // The layout-direction options matter only in right-to-left locales on API 17 and above.
        // There, they follow ltrVisibility; elsewhere they are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration config = getResources().getConfiguration();
            if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                useLtrGroup.setVisibility(ltrVisibility);
                useLtrArrowsGroup.setVisibility(ltrVisibility);
            } else {
                useLtrGroup.setVisibility(View.GONE);
                useLtrArrowsGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Names are built once from weekStartValues, so position i of the spinner always stands for
     * weekStartValues[i]. If the saved day is not in the table, the spinner keeps its default
     * first position.
     */
    protected void setupWeekStartSpinner() {
        if (weekStartNames == null) {
            weekStartNames = new String[weekStartValues.length];
            for (int i = 0; i < weekStartValues.length; i++) {
                weekStartNames[i] = CalendarDates.getDayOfWeekName(weekStartValues[i], false);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, weekStartNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekStartDaysSpinner.setAdapter(adapter);
        final int length = weekStartValues.length;
        for (int i = 0; i < length; i++) {
            if (weekStartValues[i] == savedSettings.weekStartDay) {
                weekStartDaysSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Only a widget with a stored explicit width gets the full option list; others see the first
     * two entries. populateSettingsViews selects the third entry in the explicit case.
     */
    protected void setupWidgetSizeSpinner() {
        widgetSizeNames = getResources().getStringArray(R.array.widget_size_option);
        ArrayAdapter<String> adapter;
        if (hasExplicitWidth()) {
            adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, widgetSizeNames);
        } else {
            String[] shortArray = new String[2];
            for (int i = 0; i < 2; i++) {
                shortArray[i] = widgetSizeNames[i];
            }
            adapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, shortArray);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetSizeSpinner.setAdapter(adapter);
    }

    /**
     * Waits for the permission result when checkPermissions has just started a request; otherwise
     * it calls requestCalendarAccessAgain.
     */
    protected void onCalendarsClick() {
        if (checkPermissions()) {
            return;
        }

        requestCalendarAccessAgain();
    }

    /**
     * Empty in this class. saveAndFinish calls it instead of finishing when the second size option
     * is chosen, and a subclass can supply the behavior.
     */
    protected void onExtraAction() {
    }

    /**
     * Empty in this class and wired to the upgrade button when that button exists.
     */
    protected void onUpgradeClick() {
    }

    /**
     * Reverse of getThemeDrawable: maps a stored header drawable back to a spinner index for
     * themes 1 and 2. An unknown drawable or theme gives 0.
     */
    protected int themeIndexForDrawable(int theme, int drawableResId) {
        if (theme == 1) {
            if (drawableResId == R.drawable.colorboard_blue) {
                return 0;
            }
            if (drawableResId == R.drawable.colorboard_green) {
                return 1;
            }
            if (drawableResId == R.drawable.colorboard_pink) {
                return 2;
            }
        } else if (theme == 2) {
            if (drawableResId == R.drawable.whiteframe_blue) {
                return 0;
            }
            if (drawableResId == R.drawable.whiteframe_green) {
                return 1;
            }
            if (drawableResId == R.drawable.whiteframe_pink) {
                return 2;
            }
        }
        return 0;
    }

    protected long addWeeksToMillis(long start) {
        // Adds the displayed weeks in whole 24-hour days and stops 1 second short of the next
        // period. For 6 weeks that is 42 × 86,400,000 − 1,000 = 3,628,799,000 ms.
        return start + getWeekType() * 7 * 86400000L - 1000L;
    }

    /**
     * A stored type other than −1 and 4 anchors to the week start. Type 4, or no stored type,
     * anchors to the start of the month through CalendarDates.
     */
    protected long getWeekStartMillis(long millis, int weekStartDay, int appWidgetId) {
        String timeZone = AppPrefs.getTimeZone(this, null);
        String typeKey = String.format("appwidget%d_type", appWidgetId);
        int type = prefs.getInt(typeKey, -1);
        if (type != -1 && type != 4) {
            return CalendarDates.getWeekStartMillis(millis, weekStartDay, timeZone);
        }
        return CalendarDates.getMonthStartMillis(millis, weekStartDay, timeZone);
    }

    @Override
    public void a(int requestCode, List<String> perms) {
    }

    /**
     * Opens a color picker preset with the panel's current color. On OK, the new color goes to the
     * panel and to the matching workingSettings field, found by comparing the panel reference, and
     * the preview redraws. Cancel changes nothing.
     */
    protected void pickColor(final ColorPanelView panel) {
        if (noneLabel == null) {
            noneLabel = getResources().getStringArray(R.array.visibility)[0];
        }

        int oldColor = panel.getColor();

        final afzkl.development.colorpickerview.a.a dialog =
                new afzkl.development.colorpickerview.a.a(this, oldColor);
        dialog.setTitle(R.string.select_color_label);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                int newColor = dialog.a();
                panel.setColor(newColor);
                if (panel == headerColorPanel) {
                    workingSettings.headerColor = newColor;
                    // The header background tint changes at once, because that image sits outside
                    // the renderer.
                    headerBgImage.setColorFilter(newColor);
                } else if (panel == headerTextColorPanel) {
                    workingSettings.headerTextColor = newColor;
                    // Header text color also tints the arrows, icons and title, so all the filters
                    // are reapplied.
                    applyColorFilters();
                } else if (panel == dayOfWeekTextColorPanel) {
                    workingSettings.dayOfWeekTextColor = newColor;
                } else if (panel == dayOfWeekBgColorPanel) {
                    workingSettings.dayOfWeekBgColor = newColor;
                } else if (panel == weekNumberTextColorPanel) {
                    workingSettings.weekNumberTextColor = newColor;
                } else if (panel == weekNumberBgColorPanel) {
                    workingSettings.weekNumberBgColor = newColor;
                } else if (panel == primaryMonthColorPanel) {
                    workingSettings.primaryMonthColor = newColor;
                } else if (panel == secondaryMonthColorPanel) {
                    workingSettings.secondaryMonthColor = newColor;
                } else if (panel == weekdayColorPanel) {
                    workingSettings.weekdayColor = newColor;
                } else if (panel == sundayColorPanel) {
                    workingSettings.sundayColor = newColor;
                } else if (panel == saturdayColorPanel) {
                    workingSettings.saturdayColor = newColor;
                } else if (panel == holidayColorPanel) {
                    workingSettings.holidayColor = newColor;
                } else if (panel == todayColorPanel) {
                    workingSettings.todayColor = newColor;
                }
                // The other colors are drawn by the renderer, which reads workingSettings, so a
                // redraw is enough.
                refreshPreview();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        dialog.show();
    }

    /**
     * Empty in this class. Every gated control calls it when hasCalendarPermission is false, and a
     * subclass can supply the dialog.
     */
    protected void openPermissionDialog(Activity activity, boolean denied) {
    }

    /**
     * Ignored while paused, so a load that finishes in the background leaves the cache unchanged.
     * Otherwise the bitmap is cached for later theme switches and shown at once only if the
     * background image is visible.
     */
    @Override
    public void onBitmapReady(Bitmap bmp) {
        if (paused) {
            return;
        }

        backgroundBitmap = bmp;

        if (bgImage.getVisibility() == View.VISIBLE) {
            bgImage.setImageBitmap(bmp);
        }

        refreshPreview();
    }

    /**
     * The first result adopts its loader's URI. Later results are used only when their URI equals
     * the one set by the most recent onCreateLoader, so data from a superseded date range or
     * filter is discarded. Accepted events go to the renderer and the preview redraws.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        synchronized (reloadRunnable) {
            CursorLoader cursorLoader = (CursorLoader) loader;
            if (loaderUri == null) {
                loaderUri = cursorLoader.getUri();
            }

            if (cursorLoader.getUri().compareTo(loaderUri) != 0) {
                return;
            }

            loadedEvents = readEvents(cursor);
            renderer.setEvents(loadedEvents);
            refreshPreview();
        }
    }

    /**
     * Public entry for setting the calendar id list that filters events, with null meaning none.
     * The query selection depends on it, so the loader is restarted after a delay.
     */
    public void setCalendarFilter(String filter) {
        workingSettings.calendarIds = filter;
        scheduleReload();
    }

    @Override
    public void b(int requestCode, List<String> perms) {
    }

    /**
     * DurationOptions may add the duration to both lists when it is not a preset. If it is still
     * absent, index 0 is used. The index also becomes the spinner tag that cancel and dismiss
     * restore.
     */
    protected int findDurationIndex(int duration) {
        DurationOptions.addCustomDuration(this, durationValues, durationLabels, duration);

        int index = durationValues.indexOf(duration);
        if (index < 0) {
            index = 0;
        }
        durationSpinner.setTag(index);
        return index;
    }

    /**
     * Called with the theme as index. Themes 1 and 2 return the drawable chosen in the header
     * spinner, falling back to blue; any other theme returns −1.
     */
    protected int getColorResourceFor(int index) {
        int colorResourceId = -1;
        if (index == 0 || index > 2) {
            return colorResourceId;
        }

        int selectedItem = headerSpinner.getSelectedItemPosition();
        if (index == 1) {
            switch (selectedItem) {
                case 0:
                    colorResourceId = R.drawable.colorboard_blue;
                    break;

                case 1:
                    colorResourceId = R.drawable.colorboard_green;
                    break;

                case 2:
                    colorResourceId = R.drawable.colorboard_pink;
                    break;

                default:
                    colorResourceId = R.drawable.colorboard_blue;
                    break;
            }

            return colorResourceId;
        }

        if (workingSettings.theme == 2) {
            switch (selectedItem) {
                case 0:
                    colorResourceId = R.drawable.whiteframe_blue;
                    break;

                case 1:
                    colorResourceId = R.drawable.whiteframe_green;
                    break;

                case 2:
                    colorResourceId = R.drawable.whiteframe_pink;
                    break;

                default:
                    colorResourceId = R.drawable.whiteframe_blue;
            }
        }
        return colorResourceId;
    }

    /**
     * Hides the upgrade button and its divider whatever the argument.
     */
    public void setUpgradeVisible(boolean visible) {
        if (visible) {
            upgradeButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setVisibility(View.GONE);
        }
        upgradeButtonDivider.setVisibility(View.GONE);
    }

    /**
     * Like pickColor, but for the all-day or timed event color, with a neutral "none" button.
     * Without permission, the dialog opens and the picker is still shown.
     */
    protected void pickEventColor(final boolean allDay) {
        if (!hasCalendarPermission()) {
            openPermissionDialog(this, true);
        }

        if (noneLabel == null) {
            noneLabel = getResources().getStringArray(R.array.visibility)[0];
        }

        final int oldColor;
        if (allDay) {
            oldColor = workingSettings.allDayEventColor;
        } else {
            oldColor = workingSettings.nonAllDayEventColor;
        }

        final afzkl.development.colorpickerview.a.a dialog =
                new afzkl.development.colorpickerview.a.a(this, oldColor);
        dialog.setTitle(R.string.select_color_label);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ColorPanelView eventColor;
                int newColor;
                if (allDay) {
                    workingSettings.allDayEventColor = dialog.a();
                    eventColor = allDayColorPanel;
                    newColor = workingSettings.allDayEventColor;
                } else {
                    workingSettings.nonAllDayEventColor = dialog.a();
                    eventColor = nonAllDayColorPanel;
                    newColor = workingSettings.nonAllDayEventColor;
                }

                eventColor.setColor(newColor);
                refreshPreview();
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });

        // The neutral choice stores white, which is the value hasUnsavedChanges treats as no event
        // color.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, noneLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ColorPanelView eventColor;
                if (allDay) {
                    workingSettings.allDayEventColor = Color.WHITE;
                    eventColor = allDayColorPanel;
                } else {
                    workingSettings.nonAllDayEventColor = Color.WHITE;
                    eventColor = nonAllDayColorPanel;
                }

                eventColor.setColor(Color.WHITE);
                refreshPreview();
            }
        });
        dialog.show();
    }

    /**
     * Stops and opens the permission dialog when hasCalendarPermission is false and a gated option
     * is used. Otherwise it reports OK to the host, copies every control into workingSettings,
     * saves or broadcasts as needed, and finishes or hands off to onExtraAction.
     */
    public void saveAndFinish() {
        final boolean hasPermission = hasCalendarPermission();
        final boolean hasUnsavedChanges = hasUnsavedChanges();
        if (!hasPermission && hasUnsavedChanges) {
            openPermissionDialog(this, true);
            return;
        }

        final int widgetSize = widgetSizeSpinner.getSelectedItemPosition();

        final Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Replaces the RESULT_CANCELED set in onCreate, so the host sees success only when this
        // method gets past the permission check.
        setResult(Activity.RESULT_OK, intent);

        workingSettings.useLtr = useLtrCheckbox.isChecked();
        workingSettings.useLtrArrows = useLtrArrowCheckbox.isChecked();
        workingSettings.weekCountType = typeSpinner.getSelectedItemPosition();
        workingSettings.colorScheme = colorSchemeSpinner.getSelectedItemPosition();
        workingSettings.headerRadius = headerSeekBar.getProgress();
        // Integer division runs before ceil, so the result is truncated. For example, 50% gives 50
        // × 255 / 100 = 127.
        workingSettings.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255
                / 100);
        workingSettings.showWeekNumber = showWeekNumberCheckbox.isChecked();
        workingSettings.showLunarDate = showLunarDateCheckbox.isChecked();
        workingSettings.showVerticalLine = showVerticalLineCheckbox.isChecked();
        workingSettings.hideDeclinedEvents = hideDeclinedEventsCheckbox.isChecked();
        workingSettings.headerDrawable = getColorResourceFor(workingSettings.theme);
        // These text views show the seek bar progress and hold only digits set from integers, so
        // parseInt receives numeric text.
        workingSettings.dateSize = Integer.parseInt(dateSizeValue.getText().toString());
        workingSettings.titleSize = Integer.parseInt(titleSizeValue.getText()
                .toString());
        workingSettings.blurRadius = Integer.parseInt(blurValue.getText().toString());
        workingSettings.tapAction = tapSpinner.getSelectedItemPosition();
        workingSettings.startHour = startHourCheckbox.isChecked() ? 1 : 0;
        // Converts the spinner position back into the stored week-start value through the same
        // table used to build the names.
        workingSettings.weekStartDay = weekStartValues[weekStartDaysSpinner.getSelectedItemPosition()];
        workingSettings.weekdayColor = weekdayColorPanel.getColor();
        workingSettings.saturdayColor = saturdayColorPanel.getColor();
        workingSettings.sundayColor = sundayColorPanel.getColor();
        if (holidayColorPanel != null) {
            workingSettings.holidayColor = holidayColorPanel.getColor();
        }
        workingSettings.adjustColor = adjustColorCheckbox.isChecked();
        workingSettings.drawRoundRect = drawRoundRectCheckbox.isChecked();
        workingSettings.drawNonAllDayEventAsRect = drawNonAllDayEventAsRectCheckbox.isChecked();
        workingSettings.useUtc = utcCheckbox.isChecked();
        workingSettings.todayHighlightType = todayHighlightSpinner.getSelectedItemPosition();
        workingSettings.todayColor = todayColorPanel.getColor();
        workingSettings.fadeSideMonths = fadeSideMonthsCheckbox.isChecked();
        workingSettings.highlightMultiweekEvents = highlightMultiweekEventsCheckbox.isChecked();

        // A changed or new widget is saved with its size option and view mode, and the provider is
        // told to redraw.
        if (hasPendingChanges()) {
            WidgetSettingsHelper.save(this, workingSettings, appWidgetId, isWeekView, widgetSize);
            broadcastWidgetUpdate();
        } else {
            // With nothing to save, choosing the first size option clears a stored explicit width
            // and height to −1, so hasExplicitWidth becomes false. The widget is then told to
            // redraw. needsReload alone also triggers a broadcast.
            if (widgetSize == 0 && hasExplicitWidth()) {
                String widthKey = String.format("appwidget%d_explicit_width", appWidgetId);
                String heightKey = String.format("appwidget%d_explicit_height", appWidgetId);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(widthKey, -1);
                editor.putInt(heightKey, -1);
                editor.commit();
                broadcastWidgetUpdate();
            } else if (needsReload) {
                broadcastWidgetUpdate();
            }
        }

        // The second size option hands control to onExtraAction instead of finishing; that method
        // is empty here, so the screen stays open.
        if (widgetSize == 1) {
            onExtraAction();
        } else {
            finish();
        }
    }

    /**
     * The result stays RESULT_CANCELED unless saveAndFinish had already set OK.
     */
    public void cancelAndFinish() {
        finish();
    }

    /**
     * Targets the provider class by name when it can be loaded. A failure leaves the intent
     * implicit, relying on the custom action alone. The widget id travels as the standard extra.
     */
    protected void broadcastWidgetUpdate() {
        Intent intent = new Intent();
        if (providerClassName != null) {
            try {
                intent.setClass(this, Class.forName(providerClassName));
            } catch (Exception e) {
            }
        }

        intent.setAction("com.jalvivex.vera.calendarplus.widgets.APPWIDGET_UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(intent);
    }

    /**
     * Only installs the adapter. Its listener, added in setupListeners, toggles the highlight
     * color group.
     */
    protected void setupTodayHighlightSpinner() {
        todayHighlightNames = getResources().getStringArray(R.array.today_highlight_type);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, todayHighlightNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        todayHighlightSpinner.setAdapter(adapter);
    }

    /**
     * Only installs the adapter. The scheme listener, added in setupListeners, reloads the default
     * colors on change.
     */
    protected void setupColorSchemeSpinner() {
        colorSchemeNames = getResources().getStringArray(R.array.color_schemes);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, colorSchemeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSchemeSpinner.setAdapter(adapter);
    }

    /**
     * Only calls AppPrefs.canReadCalendar and ignores the result.
     */
    protected void requestCalendarAccess() {
        AppPrefs.canReadCalendar(this);
    }

    /**
     * Same single call as requestCalendarAccess.
     */
    protected void requestCalendarAccessAgain() {
        AppPrefs.canReadCalendar(this);
    }

    /**
     * Builds the duration choices with a final custom entry whose value is Integer.MAX_VALUE. It
     * restores the saved duration's index and listens for changes. Choosing the custom entry needs
     * permission and opens the time picker; any other entry stores its minutes directly.
     */
    protected void setupDurationSpinner() {
        if (durationValues == null) {
            final Resources res = getResources();
            durationValues = readIntList(res, R.array.duration_minutes_values);
            durationLabels = readStringList(res, R.array.duration_minutes_labels);
        }

        // The sentinel must stay last, because the listener identifies the custom choice by
        // position == size − 1.
        durationValues.add(Integer.MAX_VALUE);
        durationLabels.add(getCustomNotificationLabel());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, durationLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);
        int index = findDurationIndex(savedSettings.durationMinutes);
        durationSpinner.setTag(index);
        durationSpinner.setSelection(index);
        durationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The last position is the custom entry, so its sentinel value is never stored as
                // a duration.
                if (position == (durationValues.size() - 1)) {
                    if (!hasCalendarPermission()) {
                        // The tag holds the last accepted index, not minutes, so the spinner jumps
                        // back to that entry, or to 0 without a tag.
                        int previousDuration = 0;
                        if (parent != null && parent.getTag() != null) {
                            previousDuration = (Integer) ((AppCompatSpinner) parent).getTag();
                        }
                        ((AppCompatSpinner) parent).setSelection(previousDuration);
                        openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                        return;
                    }
                    showTimePicker();
                } else {
                    workingSettings.durationMinutes = durationValues
                            .get(position);
                    ((AppCompatSpinner) parent).setTag(position);
                    applyTitleVisibility(workingSettings);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The UTC option's initial visibility comes from the saved duration, which equals the
        // working one at this point.
        applyTitleVisibility(savedSettings);
    }

    /**
     * The theme color names are loaded once. A new adapter is installed on each call, so the
     * header selection must be restored afterwards, as the callers do.
     */
    protected void setupThemeColorSpinner() {
        if (themeColorNames == null) {
            themeColorNames = getResources()
                    .getStringArray(
                            R.array.theme_colors);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, themeColorNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        headerSpinner.setAdapter(adapter);
    }

    /**
     * Returns the number of weeks to show. A stored type of 4 gives 6, and any other stored value
     * v gives v + 1, for example 2 gives 3. With no stored type, a month widget gets 6, and a week
     * widget takes 1, 2 or 3 from "1Week", "2Week" or "3Week" in its provider name, otherwise 2.
     */
    protected int getWeekType() {
        final String type = String.format("appwidget%d_type", appWidgetId);
        final int value = AppPrefs.getSharedPreferences(this).getInt(type, -1);
        if (value != -1) {
            if (value == 4) {
                return 6;
            }
            return value + 1;
        }

        if (!isWeekView && value == -1) {
            return 6;
        }

        if (isWeekView) {
            // providerClassName is not null here, because isWeekView is set only after a null
            // check.
            if (providerClassName.contains("1Week")) {
                return 1;
            } else if (providerClassName.contains("2Week")) {
                return 2;
            } else if (providerClassName.contains("3Week")) {
                return 3;
            }
        }

        return getDefaultWeekCount();
    }

    /**
     * Label for the last duration entry, the one that opens the time picker.
     */
    protected String getCustomNotificationLabel() {
        return getResources().getString(R.string.edit_custom_notification);
    }

    /**
     * Returns true when either calendar permission is missing and a request with code 100 has just
     * started. Returns false when both are granted. Callers return on true and wait for
     * onRequestPermissionsResult.
     */
    @TargetApi(23)
    protected boolean checkPermissions() {
        int hasReadPermission = ContextCompat.checkSelfPermission(this, calendarPermissions[0]);
        int hasWritePermission = ContextCompat.checkSelfPermission(this, calendarPermissions[1]);
        if (hasReadPermission != PackageManager.PERMISSION_GRANTED ||
                hasWritePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    calendarPermissions,
                    100);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the widget id, falling back to 0 (AppWidgetManager.INVALID_APPWIDGET_ID), which makes
     * onCreate finish. The id is written back into the intent so bindViews reads the same value.
     * The provider class name depends on the id, so it is resolved last.
     */
    protected void readIntentExtras() {
        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        launchedFromWidget = intent.getBooleanExtra("launchedFromWidget", false);

        providerClassName = getProviderClassName();
    }

    /**
     * The new scheme's default colors replace the current ones and the preview redraws.
     * needsReload makes OK broadcast even if the settings compare equal.
     */
    protected void onSettingsChanged() {
        loadThemeColorsFromDefaults();
        refreshPreview();
        needsReload = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returns early for this request code; no other result is handled here.
        if (requestCode == sRequestCode) {
            return;
        }
    }

    /**
     * Restores the spinner to the last accepted index held in its tag.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        durationSpinner.setSelection((Integer) durationSpinner.getTag());
    }

    /**
     * Sets up the screen in a fixed order: the permission notice and request, time zone and
     * handler, a default RESULT_CANCELED, the layout, the widget id and preferences, view binding,
     * and finally loading and displaying the settings.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.d_2.f(NightModeHelper.isFollowSystemSupported() ? -1 : 3);

        if (FeatureGate.isEnabled()) {
            androidx.appcompat.app.d_2.l();
        }

        showPermissionsNotice();
        checkPermissions();

        onInitHook();

        timeZoneId = AppPrefs.getTimeZone(this, null);
        mainHandler = new Handler();

        AppPrefs.initialize(this);

        // The result stays canceled unless saveAndFinish replaces it, so backing out reports a
        // cancellation to the host.
        setResult(RESULT_CANCELED);

        setTitle(R.string.widget_settings_title);

        setContentView(R.layout.widget_settings_activity_layout_tab);

        this.isTablet = AppPrefs.getBoolean(this, R.bool.tablet_config);

        readIntentExtras();
        // Must precede bindViews, because it assigns the prefs field that the title and size
        // helpers read.
        markSettingsInitialized();

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not stop this method, so the rest of onCreate still runs for an
            // invalid id.
            finish();
        }

        checkPermissions();

        bindViews();

        loadSettingsUi();
    }

    /**
     * Builds the instance query for the current range and calendar filter. It records the URI so
     * onLoadFinished can reject stale results. Rows are sorted by begin ascending, end descending,
     * then title, and content changes are delivered at most every 500 ms.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        synchronized (reloadRunnable) {
            loaderUri = buildInstanceQueryUri();
            String calendarIdsSelection =
                    getCalendarSelection(appWidgetId);

            CursorLoader loader = new CursorLoader(
                    this, loaderUri, EventCursorHelper.getProjection(), calendarIdsSelection, null,
                    "begin ASC, end DESC, title ASC");
            loader.setUpdateThrottle(500);

            return loader;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after cancel or after a time is set. When onTimeSet has already run, the tag holds
        // the new custom index, so the new choice stays selected.
        durationSpinner.setSelection((Integer) durationSpinner.getTag());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Cancels a pending blur reload. When finishing, a new widget that never reached the
     * configured state has its id deleted from the widget host; an existing widget opened from
     * itself is marked configured instead.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        if (refreshHandler != null) {
            try {
                refreshHandler.removeCallbacks(refreshRunnable);
            } catch (Exception e) {

            }
        }

        if (isFinishing()) {
            final String key = String.format("appwidget%d_configured", appWidgetId);
            final boolean configured = prefs.getBoolean(key, false);
            // Applies only to new widgets: the host is told to drop the id, so no unconfigured
            // widget stays behind.
            if (!configured && !launchedFromWidget) {
                // destroy the newly created widget id
                AppWidgetHost host = new AppWidgetHost(this, 1);
                host.deleteAppWidgetId(appWidgetId);
            } else if (launchedFromWidget && !configured) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, true);
                editor.commit();
            }
        }
    }

    /**
     * Only the first result is checked. A calendar grant (code 100) creates the loader if startup
     * had no access, or else schedules a restart, and flags a reload for OK. A storage grant (code
     * 200) starts the background bitmap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100 && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            needsReload = true;
            // loader is null when startLoader ran without calendar access, so the loader is
            // created here instead of restarted.
            if (loader == null) {
                loader = (CursorLoader) getSupportLoaderManager()
                        .initLoader(loaderId, null, this);
            } else {
                scheduleReload();
            }
        } else if (requestCode == 200 && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Usually sets null and starts the bitmap load; onBitmapReady then supplies the image.
            bgImage.setImageBitmap(getBackgroundBitmap());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads and bitmap results dropped while paused are not replayed; the next change
        // triggers new ones.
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

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Converts the picked hours and minutes into the custom duration.
        setDurationMinutes(hourOfDay, minute);
    }

    /**
     * Runs when the theme changes. Visibility comes first, then the background and a reset to the
     * theme's colors, then the panels, renderer geometry, any storage permission request, and
     * finally a redraw.
     */
    protected void refreshAll() {
        updateAllVisibility();
        applyBackgroundForTheme();
        resetColorsForTheme();
        applyColorPanels(workingSettings.theme);
        applyThemeAlpha();
        requestPermissionIfNeeded();
        refreshPreview();
    }

    /**
     * Installs every spinner adapter and seek bar maximum before the saved values are applied, so
     * the selections and progress values fit. Listeners are attached last, so restoring values
     * does not run the change handlers. If the layout was already measured, the first full apply
     * runs here.
     */
    protected void loadSettingsUi() {
        setupThemeSpinner();
        setupColorSchemeSpinner();
        setupWeekCountSpinner();
        setupTodayHighlightSpinner();
        setupTapSpinner();
        setSeekBarMaxValues();
        setupWidgetSizeSpinner();
        // Loaded only now, after the adapters exist, because populateSettingsViews selects spinner
        // entries by position.
        savedSettings = WidgetSettingsHelper.load(this, appWidgetId);
        populateSettingsViews();
        setupWeekStartSpinner();
        setupDurationSpinner();
        setupListeners();

        FeatureGate.isEnabled();
        if (layoutReady) {
            if (FeatureGate.isEnabled()) {
                new Object() {
                }.getClass().getEnclosingMethod().getName();
            }

            // Shares the guard with the layout listener, so applyAllSettings runs once.
            if (!initialized) {
                initialized = true;
                applyAllSettings();
            }
        }
    }

    /**
     * Delegates to AppPrefs.isFullVersion. Every gated control and saveAndFinish go through this
     * check.
     */
    protected boolean hasCalendarPermission() {
        return AppPrefs.isFullVersion(this);
    }

    /**
     * Delays the restart by 100 ms. Each call posts another run; reloadRunnable skips the run when
     * paused or without a loader.
     */
    public void scheduleReload() {
        mainHandler.postDelayed(reloadRunnable, 100);
    }

    /**
     * Copies the saved settings into every control. It also sets tags before selections so the
     * spinner listeners can ignore the first callback. It then clones the working copy, builds the
     * renderer and starts the loader, in that order.
     */
    protected void populateSettingsViews() {
        useLtrCheckbox.setChecked(savedSettings.useLtr);
        if (savedSettings.useLtr) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Forces the whole preview left-to-right and hides the separate arrow option,
                // which only matters when the layout mirrors.
                rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                useLtrArrowsGroup.setVisibility(View.GONE);
            }
        } else {
            // show the ltr arrow checkbox only used in RTL layout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    useLtrArrowsGroup.setVisibility(View.VISIBLE);
                    useLtrArrowCheckbox.setChecked(savedSettings.useLtrArrows);
                    if (savedSettings.useLtrArrows) {
                        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                }
            }
        }

        showSaturdayCheckbox.setChecked(savedSettings.showSaturday);
        showSundayCheckbox.setChecked(savedSettings.showSunday);

        // The tag must match the selection before the listeners see the first callback, which
        // arrives after setSelection. A callback for an unchanged position is then ignored.
        themeSpinner.setTag(savedSettings.theme);
        themeSpinner.setSelection(savedSettings.theme);
        colorSchemeSpinner.setTag(savedSettings.colorScheme);
        colorSchemeSpinner.setSelection(savedSettings.colorScheme);
        headerSpinner.setTag(themeIndexForDrawable(savedSettings.theme, savedSettings.headerDrawable));
        headerSpinner
                .setSelection(themeIndexForDrawable(savedSettings.theme, savedSettings.headerDrawable));
        if (savedSettings.theme == 0) {
            headerColorPanel.setColor(savedSettings.headerColor);
            headerBgImage.setColorFilter(savedSettings.headerColor);
            headerBgImage.setImageResource(WidgetSettingsHelper.getHeaderDrawable(savedSettings.headerRadius));
        }

        headerRadiusValue.setText(String
                .valueOf(savedSettings.headerRadius));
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
        typeSpinner.setSelection(savedSettings.weekCountType);
        // Converts stored transparency from 0 to 255 into a percentage, rounding up. For example,
        // 127 × 100 / 255 = 49.8, which becomes 50, and saving 50 turns back into 127.
        int alphaProgress = (int) Math.ceil((double) savedSettings.transparency * 100 / 255);
        alphaSeekBar.setProgress(alphaProgress);
        alphaValue.setText(Integer.toString(alphaProgress) + "%");
        blurValue.setText(Integer.toString(savedSettings.blurRadius));
        blurSeekBar.setProgress(savedSettings.blurRadius);
        dateSeekBar.setProgress(savedSettings.dateSize);
        dateSizeValue.setText(Integer.toString(savedSettings.dateSize));
        updateBlurVisibility(savedSettings.theme);
        titleSeekBar.setProgress(savedSettings.titleSize);
        titleSizeValue.setText(Integer.toString(savedSettings.titleSize));
        tapSpinner.setTag(savedSettings.tapAction);
        tapSpinner.setSelection(savedSettings.tapAction);
        allDayColorPanel.setColor(savedSettings.allDayEventColor);
        nonAllDayColorPanel.setColor(savedSettings.nonAllDayEventColor);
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
        drawNonAllDayEventAsRectCheckbox.setChecked(savedSettings.drawNonAllDayEventAsRect);
        utcCheckbox.setChecked(savedSettings.useUtc);
        todayHighlightSpinner.setSelection(savedSettings.todayHighlightType);
        todayColorPanel.setColor(savedSettings.todayColor);
        fadeSideMonthsCheckbox.setChecked(savedSettings.fadeSideMonths);
        highlightMultiweekEventsCheckbox.setChecked(savedSettings.highlightMultiweekEvents);
        useArrowEdgeCheckbox.setChecked(savedSettings.useArrowEdge);
        updateArrowEdgeEnabled(savedSettings);
        // Only the clone is edited from here on, so savedSettings stays available for the
        // comparison in hasPendingChanges.
        workingSettings = savedSettings.clone();
        boolean hasWidth = hasExplicitWidth();
        // An explicit stored size selects the third size option, which setupWidgetSizeSpinner
        // offers only in this case.
        if (hasWidth) {
            widgetSizeSpinner.setSelection(2);
        }
        if (sSettingsLoaded) {
            workingSettings.reset();
        }
        // The renderer must be built after the clone, because it keeps a reference to the current
        // workingSettings object.
        initRenderer();
        // Starts the calendar query last, because onCreateLoader reads the working week start and
        // calendar filter.
        startLoader();
    }

    /**
     * Attaches every change handler after populateSettingsViews, so restoring saved values with
     * setChecked and setProgress does not run them. Most handlers write into workingSettings and
     * redraw the preview; some also enforce the permission gate or restart the loader.
     */
    protected void setupListeners() {
        useLtrCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The renderer's direction and the activity's layout direction are switched
                // together, so the preview and the header agree.
                renderer.setUseLtr(isChecked);
                refreshPreview();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isChecked) {
                        rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        useLtrArrowsGroup.setVisibility(View.GONE);
                    } else {
                        rootLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                        useLtrArrowsGroup.setVisibility(View.VISIBLE);
                        // When the preview goes back to locale direction, the header arrows follow
                        // the separate arrow option.
                        if (useLtrArrowCheckbox.isChecked()) {
                            findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        } else {
                            findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                        }
                    }
                }
            }
        });

        useLtrArrowCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isChecked) {
                        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    } else {
                        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                    }
                }
            }
        });

        showSaturdayCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.showSaturday = isChecked;
                refreshPreview();
                // Hiding Saturday is kept in the working copy even without permission; only the
                // dialog opens, and saveAndFinish's check blocks the save.
                if (!hasCalendarPermission() && !isChecked) {
                    openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                }
            }
        });
        showSundayCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.showSunday = isChecked;
                refreshPreview();
                // Same rule as Saturday: the change stays, the dialog opens, and saving is blocked
                // later.
                if (!hasCalendarPermission() && !isChecked) {
                    openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                }
            }
        });

        themeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Reacts only when the position differs from the tag, so the callback that follows
                // restoring the saved selection is ignored.
                if ((themeSpinner.getTag() != null) &&
                        ((Integer) themeSpinner.getTag() != position)) {

                    workingSettings.theme = position;

                    // A theme of 3 or above is kept even without permission; the dialog opens and
                    // saving is blocked later.
                    if (!hasCalendarPermission() && isWeekOrMonthType(workingSettings.theme)) {
                        openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                    }

                    refreshAll();
                    // The tag is updated after refreshAll, so a callback for this same position
                    // that arrives while refreshing is ignored.
                    themeSpinner.setTag(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        colorSchemeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if ((colorSchemeSpinner.getTag() != null) &&
                        ((Integer) colorSchemeSpinner.getTag() != position)) {
                    // The new scheme's default colors replace the current ones; the tag prevents a
                    // repeat for the same position.
                    workingSettings.colorScheme = position;
                    onSettingsChanged();
                    colorSchemeSpinner.setTag(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        headerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if ((headerSpinner.getTag() != null) &&
                        ((Integer) headerSpinner.getTag() != position)) {

                    // A new header drawable always brings the grid back to full alpha, whatever
                    // the theme set before.
                    renderer.setGridAlpha(255);
                    int resid = getThemeDrawable(position);
                    bgImage.setImageResource(resid);
                    refreshPreview();
                    headerSpinner.setTag(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        todayHighlightSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Position 0 means no highlight, so its color group is hidden; any other type
                // shows the group.
                if (position == 0) {
                    todayHighlightColorGroup.setVisibility(View.GONE);
                } else {
                    todayHighlightColorGroup.setVisibility(View.VISIBLE);
                }

                workingSettings.todayHighlightType = position;
                refreshPreview();

                todayHighlightSpinner.setTag(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        calendarsToDisplayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onCalendarsClick();
            }
        });

        if (addHolidaysCalendarButton != null) {
            addHolidaysCalendarButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAddHolidaysClick();
                }
            });
        }

        weekStartDaysSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Maps the position to the stored week-start value, then rebuilds the header title
                // and the preview for the new first day.
                workingSettings.weekStartDay = weekStartValues[position];
                titleView.setText(getTitleText());
                refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        showWeekNumberCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.showWeekNumber = isChecked;
                refreshPreview();
            }
        });

        showLunarDateCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.showLunarDate = isChecked;
                refreshPreview();
            }
        });

        showVerticalLineCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.showVerticalLine = isChecked;
                refreshPreview();
            }
        });

        fadeSideMonthsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.fadeSideMonths = isChecked;
                refreshPreview();
            }
        });

        hideDeclinedEventsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The declined-event filter is part of the query's WHERE clause, so the loader is
                // restarted instead of only redrawing.
                workingSettings.hideDeclinedEvents = isChecked;
                scheduleReload();
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alphaValue.setText(Integer.toString(progress) + "%");
                if (fromUser) {
                    // The same truncating conversion as in saveAndFinish: 80% gives 204, so the
                    // alpha is 51.
                    workingSettings.transparency = (int) Math.ceil(
                            alphaSeekBar.getProgress() * 255 / 100);
                    final int theme = workingSettings.theme;
                    final int alpha = 255 - workingSettings.transparency;
                    // Theme 0 fades only its header strip. Other themes fade the full background,
                    // and themes 7 and up also fade the skin overlay.
                    final ImageView image = theme == 0 ? headerBgImage
                            : bgImage;
                    image.setAlpha(alpha);

                    if (theme >= 7) {
                        skinImage.setAlpha(alpha);
                    }

                    renderer.alpha = alpha;
                    refreshPreview();
                }
            }
        });

        dateSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dateSizeValue.setText(Integer.toString(progress));
                if (fromUser) {
                    if (renderer != null) {
                        // The renderer gets the raw progress value, while the stored value is read
                        // back from the text on OK.
                        renderer.setDateSize(progress);
                        refreshPreview();
                    }
                }
            }
        });

        headerSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                headerRadiusValue.setText(String.valueOf(progress));
                // Only the header image changes here; the radius reaches the settings from the
                // seek bar's progress when OK is pressed.
                headerBgImage.setImageResource(WidgetSettingsHelper.getHeaderDrawable(progress));
            }
        });

        blurSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blurValue.setText(Integer.toString(progress));
                // Don't reload bitmap too often
                if (fromUser) {
                    // Each movement pushes the reload back, so only the position held for 500 ms
                    // starts a new blur load.
                    refreshHandler.removeCallbacks(refreshRunnable);
                    refreshHandler.postDelayed(refreshRunnable, 500);
                }
            }
        });

        titleSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                titleSizeValue.setText(Integer.toString(progress));
                if (fromUser) {
                    // Like the date size, the title size goes straight to the renderer and is
                    // saved from the text field on OK.
                    renderer.setTitleSize(progress);
                    refreshPreview();
                }
            }
        });

        // Each color panel opens the shared picker; pickColor recognizes the panel by reference
        // and writes the matching setting.
        headerTextColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(headerTextColorPanel);
            }
        });

        dayOfWeekTextColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(dayOfWeekTextColorPanel);
            }
        });

        dayOfWeekBgColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(dayOfWeekBgColorPanel);
            }
        });

        weekNumberTextColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(weekNumberTextColorPanel);
            }
        });

        weekNumberBgColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(weekNumberBgColorPanel);
            }
        });

        primaryMonthColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(primaryMonthColorPanel);
            }
        });

        secondaryMonthColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(secondaryMonthColorPanel);
            }
        });

        // The all-day and timed event panels use the picker that has a "none" option.
        allDayColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickEventColor(true);
            }
        });

        nonAllDayColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickEventColor(false);
            }
        });

        headerColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(headerColorPanel);
            }
        });

        todayColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(todayColorPanel);
            }
        });

        sundayColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(sundayColorPanel);
            }
        });

        saturdayColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(saturdayColorPanel);
            }
        });

        // The holiday panel may be absent from the layout, so it is wired only when it was found.
        if (holidayColorPanel != null) {
            holidayColorPanel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickColor(holidayColorPanel);
                }
            });
        }

        weekdayColorPanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pickColor(weekdayColorPanel);
            }
        });

        startHourCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the start hour on without permission keeps the change and opens the
                // dialog; saving is blocked later.
                if (!hasCalendarPermission() && isChecked) {
                    openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                }

                if (renderer != null) {
                    workingSettings.startHour = isChecked ? 1 : 0;
                    refreshPreview();
                }
            }
        });

        adjustColorCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Ignored until the renderer exists, so a change before initRenderer leaves the
                // working copy untouched.
                if (renderer != null) {
                    workingSettings.adjustColor = isChecked;
                    refreshPreview();
                }
            }
        });

        drawRoundRectCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (renderer != null) {
                    workingSettings.drawRoundRect = isChecked;
                    // Turning rounded rectangles on or off changes whether the arrow-edge option
                    // can be used.
                    updateArrowEdgeEnabled(workingSettings);
                    refreshPreview();
                }
            }
        });

        drawNonAllDayEventAsRectCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (!hasCalendarPermission() && isChecked) {
                    openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                }

                if (renderer != null) {
                    workingSettings.drawNonAllDayEventAsRect = isChecked;
                    refreshPreview();
                }
            }
        });

        highlightMultiweekEventsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Multi-week highlighting is gated like the other options and also controls
                // whether the arrow-edge option is enabled.
                if (!hasCalendarPermission() && isChecked) {
                    openPermissionDialog(BaseCalendarWidgetSettingsActivity.this, true);
                }

                workingSettings.highlightMultiweekEvents = isChecked;
                updateArrowEdgeEnabled(workingSettings);
                refreshPreview();
            }
        });

        useArrowEdgeCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                workingSettings.useArrowEdge = isChecked;
                refreshPreview();
            }
        });

        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpgradeClick();
                }
            });
        }

        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK runs the full save path, including the permission check.
                saveAndFinish();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes without saving, leaving the canceled result.
                cancelAndFinish();
            }
        });
    }

    /**
     * Spinner adapter that, without permission, makes every entry past the first show the first
     * entry's text in the closed spinner. It is an inner class so it can call
     * hasCalendarPermission. Only getView is overridden, so the drop-down rows keep their own
     * labels.
     */
    public class LabelledSpinnerAdapter<T> extends ArrayAdapter<String> {

        public LabelledSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);
            final boolean hasPermission = hasCalendarPermission();
            // Re-checked on each getView, so the labels change as soon as permission is granted.
            // The cast holds because simple_spinner_item inflates a TextView.
            if (!hasPermission && position > 0) {
                final TextView tv = (TextView) view;
                tv.setText(getItem(0));
            }
            return view;
        }
    }

}
