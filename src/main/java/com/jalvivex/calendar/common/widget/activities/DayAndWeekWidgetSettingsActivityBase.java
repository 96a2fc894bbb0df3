/*
 * Drives the settings screen of a day and week calendar widget and keeps a live preview of it in
 * step with every edit. The widget's stored WidgetConfigFull is loaded into savedConfig, and the
 * controls edit a working clone held in config. Each change calls updatePreview, which redraws
 * through a WidgetDrawCoordinator. A change that alters which events are shown calls
 * scheduleRedraw instead, which restarts a CursorLoader over the calendar instances provider after
 * 100 ms. The coordinator is only created on the root view's first global layout, and
 * updatePreview returns early until then. Named presets live in a separate preferences file as two
 * parallel strings of names and ids joined by "*&_".
 */
package com.jalvivex.calendar.common.widget.activities;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.WidgetDrawView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import analytics.WidgetAnalytics;
import colorpicker.ColorPickerDialogFragment;
import config.WidgetConfigFull;
import draw.WidgetDrawCoordinator;
import listener.CalendarListener;
import model.CalendarEvent;
import model.DateRange;
import print.PdfPrinter;
import settings.BackgroundImageTask;
import settings.WidgetSettingsLoader;
import time.DateUtils2;
import time.TimeUtils;
import utils.CalendarUris;
import utils.CalendarUtils;
import utils.ColorUtils;
import utils.DialogUtils;
import utils.DimensionUtils;
import utils.FeatureFlags;

/**
 * Abstract base for the settings activity; it is its own loader callback for the instance query
 * and its own BackgroundImageTask callback for the blurred background bitmap. Subclasses decide
 * premium status, upgrade prompts, the calendar picker, the theme editor and how the activity
 * finishes.
 */
public abstract class DayAndWeekWidgetSettingsActivityBase
        extends AppCompatActivity
        implements
        LoaderManager.LoaderCallbacks,
        BackgroundImageTask.Callback,
        CalendarListener {

    /**
     * Shared by all instances of the class, so each activity takes the next number as its loaderId
     * and two live instances never share a loader id.
     */
    private static AtomicInteger sLoaderIdCounter = new AtomicInteger();
    private ColorPanelView hourTextColorPanel;
    private ColorPanelView hourBgColorPanel;
    private ColorPanelView primaryBgColorPanel;
    private ColorPanelView secondaryBgColorPanel;
    private TabLayout tabLayout;
    private ColorPanelView eventColorPanel;
    private FrameLayout generalTab;
    protected ColorPanelView lineColorPanel;
    private CursorLoader calendarLoader;
    private FrameLayout themeTab;
    private ColorPanelView todayColorPanel;
    private FrameLayout advancedTab;
    protected AppCompatSeekBar alphaSeekBar;
    protected AppCompatSeekBar titleSeekBar;
    private AppBarLayout appBarLayout;
    private Uri instancesUri;
    private Toolbar toolbar;
    protected TextView alphaValueText;
    private WidgetDrawView widgetDrawView;
    protected LinearLayout thresholdGroup;
    protected AppCompatSeekBar thresholdSeekBar;
    protected TextView thresholdText;
    protected LinearLayout weekStartsGroup;
    private int iconColor;
    protected AppCompatSeekBar blurSeekBar;
    protected AppCompatSpinner weekStartSpinner;
    protected TextView blurValueText;
    protected AppCompatSpinner alldayEventDisplaySpinner;
    private String[] colorSchemeNames;
    protected AppCompatSpinner viewSettingsSpinner;
    protected AppCompatSpinner eventColorHighlightSpinner;
    protected AppCompatSpinner tapSpinner;
    protected AppCompatSpinner emptyCellTapSpinner;
    protected AppCompatSpinner widgetSizeSpinner;
    protected String defaultLabel;
    /**
     * Hold only the hour and minute of the visible-hours range; loadSettingsIntoViews rebuilds
     * both, and the time picker callbacks update them together with config.
     */
    private Time startTime, endTime;
    protected int widgetId;
    protected SharedPreferences widgetPrefs;
    protected String timeZoneId;
    protected int viewWidth, viewHeight;
    /**
     * Both flags are set by the global layout listener; initialized also gates updatePreview,
     * which must not draw before drawCoordinator exists.
     */
    protected boolean layoutReady;
    protected boolean initialized;
    private LinearLayout headerColorGroup;
    private TextView startHourTextView;
    private LinearLayout colorSchemesGroup;
    private TextView endHourTextView;
    private LinearLayout primaryBgColorGroup;
    protected SwitchCompat showVisibleHoursOnlyCheckbox;
    private LinearLayout secondaryBgColorGroup;
    protected SwitchCompat indentEventsCheckbox;
    private LinearLayout dayLabelsBgColorGroup;
    protected SwitchCompat hideDeclinedEventsCheckbox;
    private LinearLayout hourBgColorGroup;
    protected LinearLayout drawBgOverSkinGroup;
    private LinearLayout blurContainer;
    protected SwitchCompat drawBgOverSkinCheckbox;
    private WidgetDrawCoordinator drawCoordinator;
    protected SwitchCompat dimPastEventsCheckbox;
    protected SwitchCompat useDoubleHeaderCheckbox;
    protected SwitchCompat adjustTextColorCheckbox;
    private Calendar currentCalendar;
    protected SwitchCompat highlightTodayCheckbox;
    /**
     * Holds the Julian day number of today in the widget time zone, taken once in onCreate;
     * isDayInRange compares it with Julian day numbers, not with milliseconds.
     */
    private int todayDayMillis;
    protected SwitchCompat autoAdvancingCheckbox;
    private Button calendarsButton;
    private Button upgradeButton;
    private View upgradeDivider;
    private Menu optionsMenu;
    protected ColorPanelView headerColorPanel;
    /**
     * 0 means no preset is loaded; any other value is the id of the loaded or newly created preset
     * and makes the save and delete menu items visible.
     */
    private int selectedPresetId;
    private ColorPanelView headerTextColorPanel;
    private ColorPanelView dayOfWeekTextColorPanel;
    private ColorPanelView dayOfWeekBgColorPanel;
    /**
     * The Formatter writes into this builder, so formatDateRangeTitle clears it before each call;
     * otherwise titles would pile up one after another.
     */
    private StringBuilder formatBuilder = new StringBuilder(50);
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private RelativeLayout rootLayout = null;
    private SwitchCompat showDateCheckbox = null;
    private SwitchCompat use24hCheckbox = null;
    private SwitchCompat showWeekNumberCheckbox = null;
    private LinearLayout weekNumberStandardGroup = null;
    private AppCompatSpinner weekNumberStandardSpinner = null;
    private AppCompatSpinner themeSpinner = null;
    private AppCompatSpinner colorSchemeSpinner = null;
    private AppCompatSpinner timedEventAsAlldaySpinner = null;
    private AppCompatSpinner overlappingEventDisplaySpinner = null;
    private TextView titleTextView = null;
    private TextView titleSizeValue = null;
    private ImageView todayImage = null;
    private ImageView settingImage = null;
    private ImageView bgImage = null;
    private ImageView skinImage = null;
    private ImageView nextImage = null;
    private ImageView prevImage = null;
    private ImageView headerBgImage = null;
    /**
     * config is the copy the controls edit; savedConfig keeps the values as loaded so
     * hasUnsavedChanges and confirmDiscard can compare against it.
     */
    protected WidgetConfigFull config = null;
    protected WidgetConfigFull savedConfig = null;
    private String[] tapActionNames = null;
    private String[] emptyCellTapActionNames = null;
    private boolean currentDayVisible = false;
    private String premiumErrorMessage = null;
    private PdfPrinter pdfPrinter = null;
    private String[] widgetSizeOptions = null;
    /**
     * Last bitmap delivered by BackgroundImageTask; kept even while bgImage is hidden so switching
     * back to an image theme reuses it.
     */
    private Bitmap cachedBitmap = null;
    /**
     * uiHandler and updateRunnable debounce the blur seek bar: each drag step reposts the
     * runnable, so only the last position refreshes the background.
     */
    final Handler uiHandler = new Handler();
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // BackgroundImageTask is sized from viewWidth and viewHeight, which stay 0 until the
            // first global layout, so nothing is started before the root is measured.
            if (viewWidth > 0 && viewHeight > 0) {
                refreshBackground();
            }
        }
    };
    private BackgroundImageTask backgroundTask = null;
    /**
     * Requested with code 200; onRequestPermissionsResult then retries the background bitmap.
     */
    final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Shared by all color panels; it casts the clicked view, so it must only be attached to
     * ColorPanelView instances.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showColorPicker((ColorPanelView) v);
        }
    };
    /**
     * Created in onCreate; scheduleRedraw posts to it, so scheduleRedraw must not run before
     * onCreate.
     */
    private Handler handler = null;
    final int loaderId = sLoaderIdCounter.incrementAndGet();
    /**
     * Set in onDestroy so a late loader restart or a bitmap arriving after destruction is ignored.
     */
    private boolean loaderDisabled = false;
    /**
     * Restarts the instance loader so onCreateLoader rebuilds the URI and the selection from the
     * current config. Inside run, this refers to the runnable itself, the same object
     * onEventsLoaded and onCreateLoader lock, so these three blocks exclude each other.
     */
    private final Runnable loaderRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                // calendarLoader stays null until startEventLoader or the permission result has
                // created the loader; until then there is nothing to restart.
                if (calendarLoader == null) return;
                if (loaderDisabled) return;
                // An exception during the restart is dropped; the preview keeps the events it
                // already has.
                try {
                    if (CalendarUtils.canReadCalendar(DayAndWeekWidgetSettingsActivityBase.this)) {
                        final LoaderManager loaderManager = getSupportLoaderManager();
                        loaderManager.restartLoader(loaderId, null, DayAndWeekWidgetSettingsActivityBase.this);
                    }
                } catch (Exception ex) {
                }
            }
        }
    };

    /**
     * Filled lazily by setupWeekStartSpinner with one label per entry of dayCountValues.
     */
    private String[] dayCountLabels = null;

    /**
     * Maps week-start spinner positions to the values stored in config.firstDayOfWeek: position 0
     * gives 2, 1 gives 7 and 2 gives 1; loadSettingsIntoViews searches this array to map back.
     */
    final int[] dayCountValues = new int[]{2, 7, 1};

    private String[] filteredThemeNames = null;
    /**
     * ensurePermissions only skips the request when both are granted; the request uses code 100.
     */
    final String[] calendarPermissions =
            {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    /**
     * Events read from the last accepted cursor, or null when that cursor was empty; threshold and
     * overlap changes rebuild the coordinator's events from this list instead of querying again.
     */
    private List presetEvents = null;

    /**
     * Returns CalendarUtils.hasStoragePermission; refreshBackground and checkPermissionForMode use
     * the result to decide whether to request storagePermissions.
     */
    private boolean hasCalendarPermissions() {
        return CalendarUtils.hasStoragePermission(this);
    }

    /**
     * Reused by updatePreview and printWidget; both clear it before building a title.
     */
    private StringBuilder titleBuilder = new StringBuilder();
    protected Calendar weekCalendar = null;
    private boolean calendarPermissionGranted = false;

    /**
     * Always returns true, so getInstancesContentUri and buildEventFilter always take their first
     * branch.
     */
    public static boolean isAdvancedInstancesSupported() {
        return true;
    }

    /**
     * Looks for an int under "appwidget<id>_explicit_width", for example
     * "appwidget12_explicit_width" for widget 12; -1 is the absent marker, so any other stored
     * value, 0 included, counts as an explicit width.
     */
    private boolean hasExplicitWidth() {
        boolean success = false;

        int explicitWidth = -1;
        String explicitWidthKey = (String.format("appwidget%d_explicit_width", widgetId));
        explicitWidth = widgetPrefs.getInt(explicitWidthKey, -1);
        if (explicitWidth != -1) {
            success = true;
        }

        return success;
    }


    /**
     * Builds the Julian day of the start and of the start plus dayCount days, and checks today
     * against both ends inclusively; with dayCount 7 and a start on Julian day J, days J through
     * J+7 count as in range.
     */
    private boolean isDayInRange() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTimeInMillis(getStartMillis());

        Calendar day0 = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));

        day0.setTimeInMillis(cal.getTimeInMillis());
        int startDay = DateUtils2.getJulianDay(day0);

        Calendar day6 = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        day6.setTimeInMillis(day0.getTimeInMillis());
        // Calendar is lenient by default, so a day-of-month past the month's end rolls into the
        // next month before normalize runs.
        day6.set(Calendar.DAY_OF_MONTH, day6.get(Calendar.DAY_OF_MONTH) + config.dayCount);
        DateUtils2.normalize(day6);
        day6.setTimeInMillis(day6.getTimeInMillis());
        int endDay = DateUtils2.getJulianDay(day6);

        return todayDayMillis >= startDay && todayDayMillis <= endDay;
    }

    /**
     * The threshold slider and its label follow config.isThresholdApplicable; the indent switch
     * also depends on showVisibleHoursOnly, so it is refreshed here too.
     */
    private void updateThresholdControls() {
        boolean enable = config.isThresholdApplicable();
        thresholdSeekBar.setEnabled(enable);
        thresholdText.setEnabled(enable);

        updateIndentControl();
    }

    private void updateIndentControl() {
        indentEventsCheckbox.setEnabled(config.isThresholdApplicable() && config.showVisibleHoursOnly);
    }

    /**
     * Called with true and a message string whenever a premium-only choice is made by a user for
     * whom isPremiumUser is false, and from saveWidget when canSavePreset refuses.
     */
    protected abstract void showUpgradeMessage(boolean show, int stringId);

    private void updateHourControls() {
        startHourTextView.setEnabled(config.showVisibleHoursOnly);
        endHourTextView.setEnabled(config.showVisibleHoursOnly);
    }

    protected abstract void openThemeEditor();

    private void updateWeekNumberGroupVisibility() {
        weekNumberStandardGroup.setVisibility(config.showWeekNumber ? View.VISIBLE : View.GONE);
    }

    protected abstract void onUpgradeButtonClick();

    /**
     * Consulted at the moment of each premium-gated selection, so a change in status only affects
     * later selections.
     */
    protected abstract boolean isPremiumUser();

    /**
     * Returns early when onCreateOptionsMenu has not run yet. The load item shows only when a
     * names string is stored; save and delete show only while a preset is selected.
     */
    private void updatePresetMenuItems() {
        if (optionsMenu == null) return;
        if (getPresetPrefs().getString("day_and_week_widget_preset_names", null) != null) {
            optionsMenu.findItem(R.id.load).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.load).setVisible(false);
        }
        if (selectedPresetId != 0) {
            optionsMenu.findItem(R.id.save_current_preset).setVisible(true);
            optionsMenu.findItem(R.id.delete_current_preset).setVisible(true);
        } else {
            optionsMenu.findItem(R.id.save_current_preset).setVisible(false);
            optionsMenu.findItem(R.id.delete_current_preset).setVisible(false);
        }
    }

    /**
     * Returns null rather than an empty list when the cursor is null or has no rows; callers test
     * presetEvents against null to choose between reusing events and querying again.
     */
    private List readEventsFromCursor(Cursor cEvents) {
        if (cEvents == null || !cEvents.moveToFirst()) {
            return null;
        }

        List events = new ArrayList();

        cEvents.moveToFirst();
        do {
            CalendarEvent event = new CalendarEvent();
            CalendarUris.populateEvent(event, this, cEvents);
            events.add(event);
        } while (cEvents.moveToNext());
        return events;
    }

    /**
     * initLoader reuses an existing loader with the same id. Without read access nothing is
     * created and calendarLoader stays null, which makes loaderRunnable a no-op until
     * onRequestPermissionsResult creates the loader.
     */
    private void startEventLoader() {
        if (CalendarUtils.canReadCalendar(this)) {
            calendarLoader = (CursorLoader) getSupportLoaderManager().initLoader(loaderId, null, this);
        }
    }

    /**
     * Until the first layout creates drawCoordinator, false is passed as the first argument, so
     * the first query carries no declined-attendee clause; after that, config.hideDeclinedEvents
     * decides.
     */
    private String buildCalendarSelection(int appWidgetId) {
        boolean isConfigureIntent = false;
        if (drawCoordinator != null) {
            isConfigureIntent = config.hideDeclinedEvents;
        }
        return buildEventFilter(isConfigureIntent, config.calendarIds);
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, storagePermissions, 200);
    }

    /**
     * Themes 5 and 6 draw a loaded bitmap behind a translucent skin in updateBackgroundImage2, so
     * choosing them asks for the storage permission when the check fails.
     */
    private void checkPermissionForMode() {
        int mode = config.theme;

        switch (mode) {
            case 5:
            case 6:
                if (!hasCalendarPermissions()) {
                    requestStoragePermission();
                }
                break;
        }
    }

    /**
     * Converts stored transparency to image alpha: transparency 64 gives 255 - 64 = 191. Theme 0
     * tints the header background image; any other theme fades bgImage, and themes from 7 up also
     * fade the skin.
     */
    private void updateBgAlpha() {
        int cellOpacity = 255 - config.transparency;
        (config.theme == 0 ? headerBgImage : bgImage).setImageAlpha(cellOpacity);
        if (config.theme >= 7) {
            skinImage.setImageAlpha(cellOpacity);
        }
    }

    /**
     * Integer.MIN_VALUE marks a color left at its default, the same value the color picker's
     * default buttons store. The header background default depends on the coordinator's dark mode,
     * read as false before the coordinator exists.
     */
    private void updateColorFilters() {
        boolean darkText = drawCoordinator != null ? drawCoordinator.isDarkMode() : false;

        if (config.theme == 0) {
            int defaultBgColor;

            if (darkText) {
                defaultBgColor = ColorUtils.getDefaultHeaderColor(1);
            } else {
                defaultBgColor = ColorUtils.getDefaultHeaderColor(0);
            }
            int bgColor = config.headerColor;
            if (bgColor != Integer.MIN_VALUE) {
                defaultBgColor = bgColor;
            }
            headerBgImage.setColorFilter(defaultBgColor);
            headerBgImage.setImageAlpha(255 - config.transparency);
        }

        // The header text color comes from the theme and color scheme unless config holds a custom
        // one; it tints all four header icons and the title alike.
        int textColor = ColorUtils.getHeaderTextColor(config.theme, config.colorScheme);

        int colorInt = config.headerTextColor;
        if (colorInt != Integer.MIN_VALUE) {
            textColor = colorInt;
        }
        nextImage.setColorFilter(textColor);
        prevImage.setColorFilter(textColor);
        todayImage.setColorFilter(textColor);
        settingImage.setColorFilter(textColor);
        titleTextView.setTextColor(textColor);
    }

    /**
     * Picks DateUtils flags from the span: a range in one month, say 3 to 9 March, shows date
     * without year; 30 Jan to 5 Feb adds abbreviated months; 29 Dec to 4 Jan abbreviates
     * everything. For a single-day view the start is passed as both ends, giving one date. The
     * builder must be the one the Formatter writes into.
     */
    private String formatDateRangeTitle(DateRange range, StringBuilder builder, Formatter formatter) {
        Calendar start = range.getStart();
        Calendar end = range.getEnd();

        int flags;
        if (config.dayCount > 1) {
            int monthFlags = start.get(Calendar.MONTH) != end.get(Calendar.MONTH)
                    ? DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                    : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
            flags = start.get(Calendar.YEAR) != end.get(Calendar.YEAR)
                    ? DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
                    : monthFlags;
        } else {
            flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
        }

        builder.setLength(0);
        return DateUtils.formatDateRange(this, formatter, start.getTimeInMillis(),
                (config.dayCount == 1 ? start.getTimeInMillis() : end.getTimeInMillis()),
                flags, timeZoneId).toString();
    }

    /**
     * Builds the WHERE clause for the instances query. A null selection limits the query to
     * calendars with visible = 1; otherwise the string is inserted verbatim into an IN list, so it
     * must already be a comma separated id list such as "3,5". With the first flag set, the
     * declined clause is appended to either form.
     */
    private static String buildEventFilter(boolean appWidgetSpecificCalendars,
                                           String selectedCalendars) {
        StringBuilder cs = new StringBuilder();

        if (appWidgetSpecificCalendars) {
            if (isAdvancedInstancesSupported()) {
                cs.append(selectedCalendars == null ? "visible = 1" +
                        " and " : "calendar_id in (" + selectedCalendars + ") and ");
                cs.append(Events.SELF_ATTENDEE_STATUS).append(" !=").append(Attendees.ATTENDEE_STATUS_DECLINED);
            } else {
                cs.append(selectedCalendars == null ? "selected = 1" + " and " : "calendar_id in (" + selectedCalendars + ") and ");
                cs.append(Instances.SELF_ATTENDEE_STATUS).append(" !=").append(Attendees.ATTENDEE_STATUS_DECLINED);
            }
        } else {
            if (isAdvancedInstancesSupported()) {
                cs.append(selectedCalendars == null ? "visible = 1" : "calendar_id in (" + selectedCalendars + ")");
            } else {
                cs.append(selectedCalendars == null ? "selected = 1" : "calendar_id in (" + selectedCalendars + ")");
            }
        }

        return cs.toString();
    }

    private void updateEndHourText() {
        formatTimeText(endTime, endHourTextView);
    }

    /**
     * The selected view can be null before the spinner is laid out; the cast needs every spinner
     * adapter to use a TextView item layout, as the simple_spinner_item adapters here do.
     */
    private void setSpinnerError(AppCompatSpinner spinner, String errorMessage) {
        TextView selectedView = (TextView) spinner.getSelectedView();
        if (selectedView != null) {
            selectedView.setError(errorMessage);
        }
    }

    /**
     * Appends "start/end" in milliseconds to the instances URI, for example
     * .../instances/when/S/E, which is how the provider takes the range; onCreateLoader stores the
     * result so stale results can be recognised.
     */
    private Uri buildInstancesUri() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTimeInMillis(getWidgetStartTime());
        DateRange range = getDayRange(cal);

        long start = range.getStartMillis();
        long end = range.getEndMillis();

        return Uri.withAppendedPath(getInstancesContentUri(), Long.toString(start) + "/" + end);
    }

    /**
     * Uses the same tag under which showColorPicker adds the picker. onCreate calls this when
     * restoring state to close a picker left from the previous instance, and showColorPicker calls
     * it so only one picker is open.
     */
    private void dismissColorPicker(FragmentManager fm) {
        ColorPickerDialogFragment colorPickerFragment =
                (ColorPickerDialogFragment) fm.findFragmentByTag("ColorPickerDialogFragment");
        if (colorPickerFragment != null) {
            colorPickerFragment.dismiss();
        }
    }

    private void updateStartHourText() {
        formatTimeText(startTime, startHourTextView);
    }

    /**
     * Returns null the first time and starts a background load; onBitmapLoaded later sets the
     * bitmap, so bgImage is empty in between.
     */
    private Bitmap getCachedBitmap() {
        if (cachedBitmap != null) return cachedBitmap;

        refreshBackground();
        return null;
    }

    /**
     * Only the hour and minute of the Time carry meaning here; the flags follow config.use24Hour,
     * so the 24-hour switch must call this again for both labels.
     */
    private void formatTimeText(Time time, TextView view) {
        int flags = use24HourFormat() ? DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME :
                DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME;
        view.setText(DateUtils.formatDateTime(this, time.toMillis(true), flags));
    }

    /**
     * Reads a long under "<widgetId>.startTime", for example "12.startTime"; -1 means none is
     * stored and the current time is used instead.
     */
    private long getStartMillis() {
        // First try to get the start time from the SharedPreferences; if that's not
        // found, use the current time based on the device's time.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        long savedTime = -1;
        String timeString = Integer.toString(widgetId) + ".startTime";
        savedTime = widgetPrefs.getLong(timeString, -1);

        calendar.setTimeInMillis(savedTime == -1 ? System.currentTimeMillis() : savedTime);
        return calendar.getTimeInMillis();
    }

    private long getWidgetStartTime() {
        return getStartMillis();
    }

    /**
     * 0 returns a bare "0" without the plural resource; any other count, say 45, picks the plural
     * form for 45 and formats the number into it.
     */
    private String formatMinutes(int minutes) {
        if (minutes == 0) {
            return "0";
        }

        String text = getResources().getQuantityString(R.plurals.Nminutes, minutes);
        return String.format(text, minutes);
    }

    /**
     * Since isAdvancedInstancesSupported always returns true, the platform Instances.CONTENT_URI
     * is returned.
     */
    private Uri getInstancesContentUri() {
        Uri uri;

        if (isAdvancedInstancesSupported()) {
            uri = Instances.CONTENT_URI;
        } else {
            uri = Uri.parse("content://com.android.calendar/instances/when");
        }

        return uri;
    }

    /**
     * Any running task is cancelled before a new one starts, so an older, slower result cannot
     * arrive after the current one. The blur radius has a floor of 5: progress 2 is sent as 5.
     * Without permission it only asks for it, and the code 200 result calls back in through
     * getCachedBitmap.
     */
    private void refreshBackground() {
        if (!hasCalendarPermissions()) {
            requestStoragePermission();
            return;
        }
        if (backgroundTask != null) backgroundTask.cancel(true);
        backgroundTask = new BackgroundImageTask(this, bgImage, this, viewWidth, viewHeight);
        int blurProgress = blurSeekBar.getProgress();
        if (blurProgress < 5) {
            blurProgress = 5;
        }

        backgroundTask.setBlurRadius(blurProgress);
        backgroundTask.execute();
    }

    /**
     * presetNames and presetIds are parallel arrays, so position selects matching entries; the id
     * must parse as an int. The loaded settings replace config and the coordinator's config before
     * the views are refreshed. drawCoordinator is used directly, so this must run after the first
     * layout.
     */
    protected void loadPreset(String[] presetNames,
                              String[] presetIds,
                              String defaultPresetName,
                              int position) {
        selectedPresetId = Integer.parseInt(presetIds[position]);
        String presetName = presetNames[position];

        SharedPreferences prefs = getPresetPrefs();
        WidgetConfigFull presetSettings =
                WidgetSettingsLoader.load(this, prefs, selectedPresetId);
        config = presetSettings;
        drawCoordinator.setConfig(presetSettings);

        // Reload the events when the preset shows other calendars
        if (!TextUtils.equals(config.calendarIds, defaultPresetName)) {
            scheduleRedraw();
        }

        loadSettingsIntoViews(config);
        updatePreview();
        updatePresetMenuItems();
        String message = String.format(getResources().getString(R.string.preset_loaded),
                presetName);
        getSupportActionBar().setTitle(presetName);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        onPresetsChanged();
    }

    protected abstract void onPresetsChanged();

    /**
     * Seeds the picker with the current start or end hour and minute; the fragment tag keeps the
     * two pickers apart, and only the positive button applies the choice.
     */
    protected void showTimePicker(final boolean isStartTime) {
        int hours = (isStartTime ? startTime : endTime).hour;
        int minutes = (isStartTime ? startTime : endTime).minute;
        String tag = isStartTime ? "startHourFrag" : "endHourFrag";
        boolean use24hFormat = use24HourFormat();

        final MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                .setHour(hours)
                .setMinute(minutes)
                .setTimeFormat(use24hFormat ? TimeFormat.CLOCK_24H :
                        TimeFormat.CLOCK_12H)
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .build();

        timePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isStartTime)
                    onStartTimeSet(timePicker.getHour(), timePicker.getMinute());
                else
                    onEndTimeSet(timePicker.getHour(), timePicker.getMinute());
            }
        });

        timePicker.show(getSupportFragmentManager(), tag);
    }

    /**
     * ensurePermissions returns true when it had to send a request, so the calendar picker only
     * opens when both calendar permissions are already granted.
     */
    protected void handleCalendarsButtonClick() {
        if (ensurePermissions()) {
            return;
        }
        showCalendarsPicker();
    }

    /**
     * Opened only after both calendar permissions are held.
     */
    protected abstract void showCalendarsPicker();

    protected boolean use24HourFormat() {
        return config.use24Hour;
    }

    protected boolean isSevenDayView() {
        return config.dayCount == 7;
    }

    /**
     * True when the widget host launched the screen to configure a new widget; confirmDiscard then
     * always asks before leaving.
     */
    protected boolean isConfigureIntent() {
        return TextUtils.equals(getIntent().getAction(), AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
    }

    /**
     * Called from saveWidget once settings are stored; saveWidget may still call openThemeEditor
     * or finish afterwards.
     */
    protected abstract void finishWithResult();

    /**
     * Depends on readSettingsFromViews having run first, since several values are only copied from
     * the controls there.
     */
    protected boolean hasUnsavedChanges() {
        return !config.isSame(savedConfig);
    }

    /**
     * Defers the loader restart by 100 ms on the handler created in onCreate; restartLoader drops
     * the running query in favour of one built from the config at run time.
     */
    public void scheduleRedraw() {
        handler.postDelayed(loaderRunnable, 100);
    }

    /**
     * Returns without a dialog when either preset string is missing. A string without the
     * separator is one preset. The current calendarIds are captured before loading so loadPreset
     * can tell whether the calendars change; tapping an entry dismisses the dialog and loads it.
     */
    protected void showLoadPresetDialog() {
        final String defaultPresetName = config.calendarIds;
        String okString = getString(android.R.string.ok);
        String cancelString = getString(android.R.string.cancel);

        final SharedPreferences prefs = getPresetPrefs();
        String presetNamesString = prefs.getString("day_and_week_widget_preset_names", null);
        String presetIdsString = prefs.getString("day_and_week_widget_preset_ids", null);
        if (presetNamesString == null || presetIdsString == null) return;
        final String[] names;
        final String[] ids;

        if (presetNamesString.contains("*&_")) {
            names =
                    presetNamesString.split(Pattern.quote("*&_"));
        } else {
            names = new String[]{presetNamesString};
        }

        if (presetIdsString.contains("*&_")) {
            ids = presetIdsString.split(Pattern.quote("*&_"));
        } else {
            ids = new String[]{presetIdsString};
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);

        new MaterialAlertDialogBuilder(this)
                .setPositiveButton(okString, null)
                .setNegativeButton(cancelString, null)
                .setAdapter(adapter,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadPreset(names, ids, defaultPresetName, which);
                            }
                        }).show();
    }

    /**
     * Copies into config the values that listeners do not always keep current. Transparency uses
     * integer arithmetic: 50 percent gives 50 * 255 / 100 = 127, and loadSettingsIntoViews maps
     * 127 back to ceil(49.8) = 50. Blur is parsed from its label, which the blur listener keeps as
     * a plain integer.
     */
    protected void readSettingsFromViews() {
        config.theme = themeSpinner.getSelectedItemPosition();
        config.hourTextColor = (hourTextColorPanel.getColor());
        config.hourBgColor = (hourBgColorPanel.getColor());
        config.primaryBgColor = (primaryBgColorPanel.getColor());

        config.secondaryBgColor = (secondaryBgColorPanel.getColor());

        config.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);

        config.hideDeclinedEvents = (hideDeclinedEventsCheckbox.isChecked());
        String blurValueString = blurValueText.getText().toString();
        config.blur = Integer.parseInt(blurValueString);
        config.firstDayOfWeek = dayCountValues[weekStartSpinner.getSelectedItemPosition()];
        config.eventColorHighlight = eventColorHighlightSpinner.getSelectedItemPosition();
        config.alldayEventDisplay = alldayEventDisplaySpinner.getSelectedItemPosition();

        config.titleSize = titleSeekBar.getProgress();
    }

    /**
     * An end hour earlier than the start hour is ignored without a message, except 0, which is
     * stored as 24 so midnight means the end of the day; endTime keeps 0 for display. Example:
     * start 9, picking 8 does nothing; picking 0 stores endHour 24.
     */
    protected void onEndTimeSet(int hour, int minute) {
        if (hour != 0 && hour < startTime.hour) return;
        config.endHour = hour == 0 ? 24 : hour;
        config.endMinute = minute;
        endTime.hour = hour;
        endTime.minute = minute;
        updateEndHourText();
        updatePreview();
        if (minute != 0) showMinutesWarning();
    }

    /**
     * The first result fixes instancesUri if nothing has yet; any result whose URI differs from
     * the one last built by onCreateLoader is stale and dropped, so an old range never overwrites
     * a newer one. The lock is shared with loaderRunnable and onCreateLoader.
     */
    public void onEventsLoaded(Loader loader,
                               Cursor cEvents) {
        synchronized (loaderRunnable) {
            CursorLoader eventLoader = (CursorLoader) loader;
            if (instancesUri == null) {
                instancesUri = eventLoader.getUri();
            }

            if (eventLoader.getUri().compareTo(instancesUri) != 0) {
                return;
            }

            presetEvents = readEventsFromCursor(cEvents);
            if (drawCoordinator != null) {
                drawCoordinator.setEvents(CalendarUris.buildEventList(presetEvents));
            }
            updatePreview();
        }
    }

    /**
     * A start hour later than the end hour is ignored, unless the end hour is 0; equal hours are
     * accepted. Example: end 17, picking 18 does nothing.
     */
    protected void onStartTimeSet(int hour, int minute) {
        if (endTime.hour != 0 && hour > endTime.hour) return;
        config.startHour = hour;
        config.startMinute = minute;

        startTime.hour = hour;
        startTime.minute = minute;

        updateStartHourText();
        updatePreview();

        if (minute != 0) showMinutesWarning();
    }

    /**
     * The printer is created on first use and then reused. The file name comes from the current
     * time with "T" removed; the title is the same date range text as the preview, without the
     * week number.
     */
    protected void printWidget() {
        if (pdfPrinter == null) pdfPrinter = new PdfPrinter();
        pdfPrinter.setConfig(config);
        pdfPrinter.setPremium(isPremiumUser());
        pdfPrinter.setStartTime(getWidgetStartTime());

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTimeInMillis(getWidgetStartTime());
        DateRange range = getDayRange(cal);

        String now = DateUtils2.format(Calendar.getInstance(), false, false).replace("T", "");
        String fileName = "widget_" + now + ".pdf";
        titleBuilder.setLength(0);
        titleBuilder.append(formatDateRangeTitle(range, formatBuilder, formatter));
        pdfPrinter.print(this, widgetId, titleBuilder.toString(), "CalendarWidgetPrint",
                fileName);
    }

    /**
     * The flag is passed the double-header setting. True gives a 48 dp header with 20 sp plain
     * title, left-aligned, with prev and next chained at the right, and hides the settings and
     * today icons. False gives 32 dp, a bold 14 sp centred title with prev and next against it.
     * These heights match the ones the layout listener subtracts.
     */
    protected void updateHeaderLayout(boolean isPremium, boolean force) {
        ConstraintLayout headerView = findViewById(R.id.widget_header);

        int headerHeight = DimensionUtils.dpToPx(this, isPremium ? 48 : 32);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(-1,
                headerHeight);

        headerView.setLayoutParams(layoutparams);

        int fontSize = isPremium ? 20 : 14;
        int textSize = fontSize;

        int buttonVisbility = isPremium ? View.GONE : View.VISIBLE;

        int textMargin = DimensionUtils.dpToPx(this, 16);
        int iconMargin = DimensionUtils.dpToPx(this, 8);

        ConstraintSet constraints = new ConstraintSet();
        constraints.clone(headerView);
        if (isPremium) {
            constraints.clear(R.id.title, ConstraintSet.END);
            constraints.clear(R.id.next, ConstraintSet.START);

            constraints.connect(R.id.title, ConstraintSet.START, R.id.widget_header, ConstraintSet.START,
                    textMargin);
            constraints.connect(R.id.next, ConstraintSet.END, R.id.widget_header, ConstraintSet.END,
                    iconMargin);
            constraints.connect(R.id.prev, ConstraintSet.END, R.id.next, ConstraintSet.START,
                    iconMargin);
        } else {
            constraints.clear(R.id.next, ConstraintSet.END);

            constraints.connect(R.id.title, ConstraintSet.START, R.id.widget_header, ConstraintSet.START,
                    0);
            constraints.connect(R.id.title, ConstraintSet.END, R.id.widget_header, ConstraintSet.END, 0);
            constraints.connect(R.id.prev, ConstraintSet.END, R.id.title, ConstraintSet.START, 0);
            constraints.connect(R.id.next, ConstraintSet.START, R.id.title, ConstraintSet.END, 0);
        }

        constraints.applyTo(headerView);

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        if (isPremium) {
            titleTextView.setTypeface(null, Typeface.NORMAL);
        } else {
            titleTextView.setTypeface(null, Typeface.BOLD);
        }
        settingImage.setVisibility(buttonVisbility);
        todayImage.setVisibility(buttonVisbility);

        if (force) updatePreview();
    }

    /**
     * Hides both the upgrade button and its divider for premium users so no stray divider remains.
     */
    public void updateUpgradeVisibility(boolean isPremium) {
        int visibility = isPremium ? View.GONE : View.VISIBLE;
        upgradeButton.setVisibility(visibility);
        upgradeDivider.setVisibility(visibility);
    }

    /**
     * Runs last in bindViews, after loadSettingsIntoViews, so the initial setChecked calls do not
     * reach these listeners. Spinners can still report their initial selection once laid out, so
     * each spinner handler has to accept being called with the value config already holds.
     */
    protected void setupListeners() {
        final Button save = (Button) findViewById(R.id.save_button);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveWidget(widgetId);
            }
        });

        showDateCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.showDate = isChecked;
                updatePreview();
            }
        });

        use24hCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.use24Hour = isChecked;
                updateStartHourText();
                updateEndHourText();
                updatePreview();
            }
        });

        showWeekNumberCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.showWeekNumber = isChecked;
                updatePreview();

                weekNumberStandardGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // config.theme holds the position in the filtered theme list built by
                // setupThemeSpinner, not the index into the raw themes array.
                config.theme = position;

                if (position > 0) {
                    if (!isPremiumUser()) {
                        setSpinnerError(themeSpinner, premiumErrorMessage);
                        showUpgradeMessage(true, R.string.want_to_upgrade);
                    } else {
                        setSpinnerError(themeSpinner, null);
                    }

                    // Any theme above 0 resets the color scheme to its first entry.
                    config.colorScheme = 0;
                    colorSchemeSpinner.setSelection(config.colorScheme);
                }

                updateColorFilters();
                // Group visibility is switched first and the drawables second, then the permission
                // check runs for themes that need a stored bitmap.
                updateBackgroundImage(config.theme);
                updateBackgroundImage2(config.theme);

                checkPermissionForMode();

                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        colorSchemeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                config.colorScheme = position;

                updateColorFilters();
                updatePreview();

                if (!isPremiumUser() && position > 0) {
                    setSpinnerError(colorSchemeSpinner, premiumErrorMessage);
                    showUpgradeMessage(true, R.string.want_to_upgrade);
                } else {
                    setSpinnerError(colorSchemeSpinner, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        timedEventAsAlldaySpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int position,
                                               long id) {
                        config.timedEventAsAllday = position;
                        scheduleRedraw();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });

        startHourTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartHourClick();
            }
        });

        endHourTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEndHourClick();
            }
        });

        weekStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                config.firstDayOfWeek = dayCountValues[position];
                scheduleRedraw();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        alldayEventDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                config.alldayEventDisplay = position;
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
        viewSettingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // Spinner position 0 means one day and position 6 means seven;
                // loadSettingsIntoViews selects dayCount - 1 for the reverse mapping. Week-start
                // choice only applies to the seven-day view, so its group hides below 7.
                config.dayCount = position + 1;
                weekStartsGroup.setVisibility(config.dayCount < 7 ? View.GONE : View.VISIBLE);
                updatePreview();
                scheduleRedraw();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        // Toggling visible-hours-only changes the grid height, so the coordinator layout is
        // invalidated before the events are queried again; the hour labels and indent switch
        // follow the new state.
        showVisibleHoursOnlyCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.showVisibleHoursOnly = isChecked;
                if (drawCoordinator != null) {
                    drawCoordinator.invalidateLayout();
                }
                startHourTextView.setEnabled(isChecked);
                endHourTextView.setEnabled(isChecked);
                updateIndentControl();
                scheduleRedraw();
            }
        });

        indentEventsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.indentEvents = isChecked;
                // drawCoordinator is used directly; this listener is attached after the first
                // settings load, so it fires only on user taps.
                drawCoordinator.invalidateLayout();
                scheduleRedraw();
            }
        });

        hideDeclinedEventsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.hideDeclinedEvents = isChecked;
                scheduleRedraw();
            }
        });

        drawBgOverSkinCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.drawBgOverSkin = isChecked;
                updatePreview();
            }
        });

        dimPastEventsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.dimPastEvents = isChecked;
                updatePreview();
            }
        });

        useDoubleHeaderCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.useDoubleHeader = isChecked;

                // The double header needs the double-line theme drawable and the taller header
                // layout; the hint dialog then shows unless the user already chose not to see it
                // again.
                updateBackgroundImage2(config.theme);

                updateHeaderLayout(isChecked, true);

                if (isChecked) {
                    boolean dontShowHeaderTapMessage =
                            widgetPrefs.getBoolean("preferences_dont_show_header_tap_message", false);
                    if (dontShowHeaderTapMessage) return;

                    DialogInterface.OnClickListener neutralButtonListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor editor = widgetPrefs.edit();
                                    editor.putBoolean("preferences_dont_show_header_tap_message",
                                            true);
                                    editor.apply();
                                }
                            };

                    DialogUtils.showDialogWithNeutral(DayAndWeekWidgetSettingsActivityBase.this,
                            R.string.use_double_header_toast,
                            android.R.string.ok, null,
                            R.string.dont_show_again, neutralButtonListener);
                }
            }
        });

        adjustTextColorCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.adjustTextColor = isChecked;
                updatePreview();
            }
        });

        highlightTodayCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.highlightToday = isChecked;
                updatePreview();
            }
        });

        autoAdvancingCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Auto-advance does not change the preview, so no redraw is triggered.
                config.autoAdvance = isChecked;
            }
        });

        calendarsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleCalendarsButtonClick();
            }
        });

        eventColorHighlightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                config.eventColorHighlight = position;
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        // Each color panel uses colorClickListener; showColorPicker decides which config field a
        // choice updates by comparing the panel against each field.
        headerColorPanel.setOnClickListener(colorClickListener);

        headerColorPanel.setOnClickListener(colorClickListener);
        headerTextColorPanel.setOnClickListener(colorClickListener);
        dayOfWeekTextColorPanel.setOnClickListener(colorClickListener);
        dayOfWeekBgColorPanel.setOnClickListener(colorClickListener);
        hourTextColorPanel.setOnClickListener(colorClickListener);
        hourBgColorPanel.setOnClickListener(colorClickListener);
        primaryBgColorPanel.setOnClickListener(colorClickListener);
        secondaryBgColorPanel.setOnClickListener(colorClickListener);
        lineColorPanel.setOnClickListener(colorClickListener);
        todayColorPanel.setOnClickListener(colorClickListener);
        eventColorPanel.setOnClickListener(colorClickListener);

        // The percent label always follows the bar; config changes only on user drags, since
        // programmatic setProgress in loadSettingsIntoViews already matches config. Example: 25
        // percent gives 25 * 255 / 100 = 63.
        alphaSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alphaValueText.setText(Integer.toString(progress) + "%");
                if (fromUser) {
                    config.transparency = (int) Math.ceil(alphaSeekBar.getProgress() * 255 / 100);

                    updateBgAlpha();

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

        titleSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                titleSizeValue.setText(Integer.toString(progress));
                if (fromUser) {
                    config.titleSize = progress;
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

        // With events already cached, the coordinator is given the new threshold and rebuilt
        // events for an immediate redraw; with none cached, a new query is scheduled instead.
        thresholdSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                thresholdText.setText(formatMinutes(progress));
                if (fromUser) {
                    config.threshold = progress;
                    drawCoordinator.setThreshold(config.threshold);

                    if (presetEvents != null) {
                        drawCoordinator.setEvents(CalendarUris.buildEventList(presetEvents));
                        updatePreview();
                    } else {
                        scheduleRedraw();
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

        // config.blur follows every change, programmatic ones too, so readSettingsFromViews and
        // the bar agree. User drags remove the pending refresh before posting a new one 500 ms
        // out, so a drag causes one background task.
        blurSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                config.blur = progress;
                blurValueText.setText(Integer.toString(progress));
                if (fromUser) {
                    uiHandler.removeCallbacks(updateRunnable);
                    uiHandler.postDelayed(updateRunnable, 500);
                }
            }
        });

        // The upgrade button may be absent from a layout, so it is null-checked here.
        if (upgradeButton != null) upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeButtonClick();
            }
        });
    }

    /**
     * Index 0 is the color-driven look: the custom color groups and the tinted header image are
     * shown. Any higher theme uses background images and shows the skin switch; from 5 up a user
     * bitmap with skin and blur controls is added.
     */
    protected void updateBackgroundImage(int index) {
        if (index >= 1) {
            headerColorGroup.setVisibility(View.GONE);
            colorSchemesGroup.setVisibility(View.GONE);
            primaryBgColorGroup.setVisibility(View.GONE);
            secondaryBgColorGroup.setVisibility(View.GONE);
            dayLabelsBgColorGroup.setVisibility(View.GONE);
            hourBgColorGroup.setVisibility(View.GONE);
            headerBgImage.setVisibility(View.GONE);
            drawBgOverSkinGroup.setVisibility(View.VISIBLE);
            bgImage.setVisibility(View.VISIBLE);
            if (index >= 5) {
                skinImage.setVisibility(View.VISIBLE);
                blurContainer.setVisibility(View.VISIBLE);
                blurSeekBar.setVisibility(View.VISIBLE);
            } else {
                skinImage.setVisibility(View.GONE);
                blurContainer.setVisibility(View.GONE);
                blurSeekBar.setVisibility(View.GONE);
            }
        } else {
            headerBgImage.setVisibility(View.VISIBLE);
            bgImage.setVisibility(View.GONE);
            skinImage.setVisibility(View.GONE);
            blurContainer.setVisibility(View.GONE);
            blurSeekBar.setVisibility(View.GONE);
            drawBgOverSkinGroup.setVisibility(View.GONE);
            headerColorGroup.setVisibility(View.VISIBLE);
            colorSchemesGroup.setVisibility(View.VISIBLE);
            primaryBgColorGroup.setVisibility(View.VISIBLE);
            secondaryBgColorGroup.setVisibility(View.VISIBLE);
            dayLabelsBgColorGroup.setVisibility(View.VISIBLE);
            hourBgColorGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After a save, a stored scale factor for this widget is reset to -1, the absent value;
     * nothing is written when none is stored or the platform flag is off.
     */
    protected void setupScaleFactorReset() {
        if (FeatureFlags.supportsScaleFactor()) {
            String key = String.format("appwidget%d_scale_factor", widgetId);
            float scaleFactor = widgetPrefs.getFloat(key, -1.0f);
            if (scaleFactor != -1) {
                SharedPreferences.Editor editor = widgetPrefs.edit();
                editor.putFloat(key, -1.0f);
                editor.apply();
            }
        }
    }

    /**
     * canSavePreset gates saving. With a preset selected, the current controls overwrite that
     * preset's settings and its name is found by id in the parallel lists for the toast;
     * selectedPresetId is expected to be in the stored id list, since it came from loadPreset or
     * createPreset. Without a selection a new preset is created instead.
     */
    protected void savePresetChanges() {
        boolean allowed = canSavePreset();
        if (!allowed) {
            DialogUtils.showMessage(this,
                    R.string.preset_save_error);
            return;
        }

        SharedPreferences prefs = getPresetPrefs();

        if (selectedPresetId != 0) {
            readSettingsFromViews();
            int size = widgetSizeSpinner.getSelectedItemPosition();

            String presetNamesString = prefs.getString("day_and_week_widget_preset_names", null);
            String presetIdsString = prefs.getString("day_and_week_widget_preset_ids", null);
            String[] ids = presetIdsString.split(Pattern.quote("*&_"));
            String[] names = presetNamesString.split(Pattern.quote("*&_"));

            int index = -1;
            for (int i = 0; i < ids.length; i++) {
                int id = Integer.parseInt(ids[i]);
                if (id == selectedPresetId) {
                    index = i;
                    break;
                }
            }

            WidgetSettingsLoader.save(this, config, prefs, selectedPresetId, size);
            Toast.makeText(this, String.format(getResources().getString(R.string.preset_saved),
                    names[index]), Toast.LENGTH_SHORT).show();
        } else { // Creating a new preset
            createPreset();
        }

        onPresetsChanged();
    }

    protected void setupBottomInsets() {
        LinearLayout bottomLinearLayout = (LinearLayout) findViewById(R.id.bottom_container);
        CalendarUtils.applyInsets(this,
                appBarLayout, bottomLinearLayout);
    }

    /**
     * The new id is the last stored id plus one: ids "5*&_8" give 9. With no presets the id stays
     * Integer.MIN_VALUE, and the id list is then seeded with that same value as a string, so the
     * settings key and the list agree.
     */
    protected void createPreset() {
        final boolean allowed = canSavePreset();
        if (!allowed) {
            DialogUtils.showMessage(this,
                    R.string.preset_save_error);
            return;
        }

        final String okString = getString(android.R.string.ok);
        final String cancelString = getString(android.R.string.cancel);
        final SharedPreferences prefs = getPresetPrefs();

        int intId = Integer.MIN_VALUE;
        final String presetIdsString = prefs.getString("day_and_week_widget_preset_ids", null);
        final String presetNames = prefs.getString("day_and_week_widget_preset_names", null);
        final int res = R.string.create_preset;

        if (presetIdsString != null) {
            String[] presetIds;
            if (presetIdsString.contains("*&_")) {
                presetIds = presetIdsString.split(Pattern.quote("*&_"));
            } else {
                presetIds = new String[]{presetIdsString};
            }

            String lastIdString = presetIds[presetIds.length - 1];
            intId = Integer.parseInt(lastIdString) + 1;
        }

        final int finalId = intId;

        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.new_preset, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.preset_name_edittext);

        // All writes happen in the positive callback: settings under finalId first, then the name
        // and id strings each extended by one entry so the two lists stay parallel.
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(res)
                .setPositiveButton(okString,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Save settings
                                readSettingsFromViews();
                                int selectedItemPosition = widgetSizeSpinner.getSelectedItemPosition();
                                WidgetSettingsLoader.save(DayAndWeekWidgetSettingsActivityBase.this,
                                        config, prefs,
                                        finalId, selectedItemPosition);

                                // Modify preset names & ids
                                SharedPreferences.Editor editor = prefs.edit();
                                String presetName = editText.getText().toString();
                                String newPresetNames = presetNames == null ? presetName
                                        : presetNames + "*&_" + presetName;
                                String newPresetIds = presetIdsString == null
                                        ? String.valueOf(Integer.MIN_VALUE)
                                        : presetIdsString + "*&_" + finalId;

                                editor.putString("day_and_week_widget_preset_names",
                                        newPresetNames);

                                editor.putString("day_and_week_widget_preset_ids", newPresetIds);

                                editor.apply();

                                String message =
                                        String.format(getResources().getString(R.string.preset_saved)
                                                , presetName);

                                Toast.makeText(DayAndWeekWidgetSettingsActivityBase.this, message,
                                        Toast.LENGTH_LONG).show();

                                getSupportActionBar().setTitle(presetName);

                                // Use the newly created preset
                                selectedPresetId = finalId;
                                updatePresetMenuItems();

                                onPresetsChanged();
                            }
                        })
                .setNegativeButton(cancelString, null)
                .setView(dialogView)
                .create();

        // The OK button is enabled only while the trimmed name is non-empty, so a blank name
        // cannot be saved.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dialog.getButton(
                        DialogInterface.BUTTON_POSITIVE).setEnabled(
                        s.toString().trim().length() > 0);
            }
        });


        // The text watcher only runs on edits, so the button is disabled when the dialog first
        // shows; without this an empty name could be accepted at once.
        dialog.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(false);
            }
        });

        dialog.show();
    }

    /**
     * Themes 1 to 4 use fixed drawables with a double-line variant for the double header; 5 and 6
     * put the stored user bitmap under a translucent skin. Other indices leave both images as they
     * are.
     */
    protected void updateBackgroundImage2(int index) {
        switch (index) {
            case 1:
                bgImage.setImageResource(config.useDoubleHeader ?
                        R.drawable.darkness_double_line :
                        R.drawable.darkness);
                break;
            case 2:
                bgImage.setImageResource(config.useDoubleHeader ?
                        R.drawable.brightness_double_line :
                        R.drawable.brightness);
                break;
            case 3:
                bgImage.setImageResource(config.useDoubleHeader ?
                        R.drawable.modern_double_line :
                        R.drawable.modern);
                break;
            case 4:
                bgImage.setImageResource(config.useDoubleHeader ?
                        R.drawable.classic_double_line :
                        R.drawable.classic);
                break;
            case 5:
                bgImage.setImageBitmap(getCachedBitmap());
                skinImage.setImageResource(config.useDoubleHeader ?
                        R.drawable.translucent_double_line :
                        R.drawable.translucent);
                break;
            case 6:
                bgImage.setImageBitmap(getCachedBitmap());
                skinImage.setImageResource(config.useDoubleHeader ?
                        R.drawable.translucent_dark_double_line :
                        R.drawable.translucent_dark);
                break;
        }
    }

    /**
     * RESULT_OK with the widget id is set before anything else. The controls are read, then
     * settings are written only if they differ from savedConfig; unchanged settings with size
     * option 0 and a stored explicit size reset both explicit dimensions to -1. After any branch,
     * size option 1 opens the theme editor and every other option finishes, so finishWithResult
     * may be followed by either.
     */
    public void saveWidget(int appWidgetId) {
        WidgetAnalytics.logSave(appWidgetId);
        final boolean allowed = canSavePreset();
        if (!allowed) {
            showUpgradeMessage(true, R.string.want_to_upgrade_before_finish);
            return;
        }
        int size = widgetSizeSpinner.getSelectedItemPosition();

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId);
        setResult(Activity.RESULT_OK, resultValue);

        readSettingsFromViews();

        if (hasUnsavedChanges()) {
            WidgetSettingsLoader.save(this, config, widgetPrefs,
                    widgetId, size);
            setupScaleFactorReset();
            finishWithResult();
        } else if (size == 0 && hasExplicitWidth()) {

            String explicitWidthKey =
                    (String.format("appwidget%d_explicit_width", widgetId));
            String explicitHeightKey =
                    (String.format("appwidget%d_explicit_height", widgetId));

            SharedPreferences.Editor editor = widgetPrefs.edit();
            editor.putInt(explicitWidthKey, -1);
            editor.putInt(explicitHeightKey, -1);
            editor.apply();

            finishWithResult();
        } else if (calendarPermissionGranted) {
            finishWithResult();
        }

        if (size == 1) {
            openThemeEditor();
        } else {
            finish();
        }
    }

    protected void onPrepareSettings() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Back goes through the same discard check as the toolbar close button.
     */
    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * Ignored once onDestroy has run. The bitmap is cached even when bgImage is hidden, so a later
     * switch to themes 5 or 6 can show it at once.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if (loaderDisabled) return;

        cachedBitmap = bitmap;
        if (bgImage.getVisibility() == View.VISIBLE) {
            bgImage.setImageBitmap(bitmap);
        }

        updatePreview();
    }

    /**
     * The loader is a CursorLoader, so the data is a Cursor or null; onEventsLoaded handles both.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        onEventsLoaded(loader, cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The theme is applied before super.onCreate so the inflated views pick it up. widgetPrefs,
     * timeZoneId, the Julian day and handler are set before bindViews because it reads the
     * preferences, checks the day range and starts the loader.
     */
    @Override
    public void onCreate(Bundle icicle) {
        CalendarUtils.applyTheme(this);
        super.onCreate(icicle);

        premiumErrorMessage = getResources().getString(R.string.premium_version_only_error);

        CalendarUtils.prepareActivity(this);

        if (icicle != null) dismissColorPicker(getSupportFragmentManager());

        ensurePermissions();

        onPrepareSettings();
        widgetPrefs = CalendarUtils.getDefaultSharedPreferences(this);
        // Sets the field and the local together; the local builds today's calendar in the widget
        // time zone.
        String tz = timeZoneId = CalendarUtils.getTimeZone(this, null);
        currentCalendar = Calendar.getInstance(TimeZone.getTimeZone(tz));
        todayDayMillis = DateUtils2.getJulianDay(currentCalendar);

        handler = new Handler();
        setContentView(R.layout.week_widget_settings_activity_layout_tab_base);
        bindViews();

        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar);

        iconColor = ColorUtils.getThemeColor(this, android.R.attr.textColorPrimary);
        toolbar.setNavigationIcon(R.drawable.outline_close_24);
        // The close icon is tinted to the theme's primary text color so it reads on the app bar.
        toolbar.getNavigationIcon().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        setSupportActionBar(toolbar);

        applyAppBarColor(appBarLayout);

        getSupportActionBar().setTitle("");
        setupBottomInsets();
    }

    protected void applyAppBarColor(AppBarLayout appbarLayout) {
        CalendarUtils.setAppBarColor(this, appbarLayout,
                SurfaceColors.SURFACE_2.getColor(this));
    }

    /**
     * Finds the views, loads the widget's config, wires the tabs, starts the event loader and
     * registers the one-shot layout listener. Spinner adapters are set before loadCurrentSettings
     * so setSelection has valid positions, and setupListeners runs last.
     */
    protected void bindViews() {
        tabLayout = findViewById(R.id.tabs);
        generalTab = findViewById(R.id.general_tab);
        themeTab = findViewById(R.id.theme_tab);
        advancedTab = findViewById(R.id.advanced_tab);
        rootLayout = findViewById(R.id.root);
        widgetDrawView = findViewById(R.id.image);
        themeSpinner = findViewById(R.id.theme_spinner);
        colorSchemeSpinner = findViewById(R.id.color_scheme_spinner);
        timedEventAsAlldaySpinner = findViewById(R.id.timed_event_as_allday_spinner);
        titleTextView = findViewById(R.id.title);
        titleSizeValue = findViewById(R.id.titleSizeValue);
        todayImage = findViewById(R.id.today);
        settingImage = findViewById(R.id.setting);
        bgImage = findViewById(R.id.bg);
        skinImage = findViewById(R.id.skin);
        nextImage = findViewById(R.id.next);
        prevImage = findViewById(R.id.prev);
        headerBgImage = findViewById(R.id.headerBg);
        weekStartsGroup = findViewById(R.id.weekStartsGroup);
        weekStartSpinner = findViewById(R.id.week_start_days);
        showDateCheckbox = findViewById(R.id.show_date_checkbox);
        use24hCheckbox = findViewById(R.id.use_24h_checkbox);
        showWeekNumberCheckbox = findViewById(R.id.show_week_number_checkbox);
        weekNumberStandardGroup = findViewById(R.id.weekNumberStandardGroup);
        weekNumberStandardSpinner = findViewById(R.id.week_number_standard_spinner);
        overlappingEventDisplaySpinner = findViewById(R.id.overlapping_event_display_spinner);
        startHourTextView = findViewById(R.id.start_hour_textview);
        endHourTextView = findViewById(R.id.end_hour_textview);
        showVisibleHoursOnlyCheckbox = findViewById(R.id.show_visible_hours_only_checkbox);
        indentEventsCheckbox = findViewById(R.id.indent_events_base_time_checkbox);
        hideDeclinedEventsCheckbox = findViewById(R.id.hide_declined_events_checkbox);
        drawBgOverSkinGroup = findViewById(R.id.draw_bg_over_skin_group);
        drawBgOverSkinCheckbox = findViewById(R.id.draw_bg_over_skin_checkbox);
        dimPastEventsCheckbox = findViewById(R.id.dim_past_events_checkbox);
        useDoubleHeaderCheckbox = findViewById(R.id.use_double_header_checkbox);
        adjustTextColorCheckbox = findViewById(R.id.adjust_text_color_checkbox);
        highlightTodayCheckbox = findViewById(R.id.highlight_today_day_of_week_checkbox);
        autoAdvancingCheckbox = findViewById(R.id.auto_advancing_checkbox);
        calendarsButton = findViewById(R.id.calendars_to_display_button);
        headerColorPanel = findViewById(R.id.header_color_panel);
        headerTextColorPanel = findViewById(R.id.header_text_color_panel);
        dayOfWeekTextColorPanel = findViewById(R.id.day_of_week_text_color_panel);
        dayOfWeekBgColorPanel = findViewById(R.id.day_of_week_bg_color_panel);
        hourTextColorPanel = findViewById(R.id.hour_text_color_panel);
        hourBgColorPanel = findViewById(R.id.hour_bg_color_panel);
        primaryBgColorPanel = findViewById(R.id.primary_bg_color_panel);
        secondaryBgColorPanel = findViewById(R.id.secondary_bg_color_panel);
        eventColorPanel = findViewById(R.id.event_color_panel);
        lineColorPanel = findViewById(R.id.line_color_panel);
        todayColorPanel = findViewById(R.id.today_color_panel);
        alphaSeekBar = findViewById(R.id.alphaSeekBar);
        titleSeekBar = findViewById(R.id.titleSeekBar);
        alphaValueText = findViewById(R.id.alphaValue);
        thresholdGroup = findViewById(R.id.threshold_group);
        thresholdSeekBar = findViewById(R.id.threshold_seekbar);
        thresholdText = findViewById(R.id.threshold);
        blurSeekBar = findViewById(R.id.blurSeekBar);
        blurValueText = findViewById(R.id.blurValue);
        alldayEventDisplaySpinner = findViewById(R.id.allday_event_display_spinner);
        viewSettingsSpinner = findViewById(R.id.view_settings_spinner);
        eventColorHighlightSpinner = findViewById(R.id.event_color_highlight_spinner);
        tapSpinner = findViewById(R.id.tap_spinner);
        emptyCellTapSpinner = findViewById(R.id.empty_cell_tap_spinner);
        widgetSizeSpinner = findViewById(R.id.widget_size_spinner);

        // The screen opens on the general tab; the tab listener keeps exactly one of the three
        // panels visible.
        generalTab.setVisibility(View.VISIBLE);
        themeTab.setVisibility(View.GONE);
        advancedTab.setVisibility(View.GONE);

        prevImage.setVisibility(View.VISIBLE);
        nextImage.setVisibility(View.VISIBLE);
        todayImage.setVisibility(View.VISIBLE);
        settingImage.setVisibility(View.VISIBLE);

        headerColorGroup = findViewById(R.id.header_color_panel_group);
        colorSchemesGroup = findViewById(R.id.color_schemes_group);
        primaryBgColorGroup = findViewById(R.id.primaryBgColorGroup);
        secondaryBgColorGroup = findViewById(R.id.secondaryBgColorGroup);
        dayLabelsBgColorGroup = findViewById(R.id.dayLabelsBgColorGroup);
        hourBgColorGroup = findViewById(R.id.hourBgColorGroup);
        blurContainer = findViewById(R.id.blurContainer);

        upgradeDivider = findViewById(R.id.upgrade_button_divider);
        upgradeButton = findViewById(R.id.upgrade);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves widgetId at -1, which then keys every preference lookup.
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        }

        titleSeekBar.setMax(30);

        // The clone keeps savedConfig untouched by edits so unsaved changes can be detected.
        savedConfig = WidgetSettingsLoader.load(this, widgetPrefs, widgetId);
        config = savedConfig.clone();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs 0 and 1 fall through to hiding the advanced panel; tab 2 shows it and
                // returns.
                switch (tab.getPosition()) {
                    case 0:
                        generalTab.setVisibility(View.VISIBLE);
                        themeTab.setVisibility(View.GONE);
                        break;
                    case 1:
                        generalTab.setVisibility(View.GONE);
                        themeTab.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        generalTab.setVisibility(View.GONE);
                        themeTab.setVisibility(View.GONE);
                        advancedTab.setVisibility(View.VISIBLE);
                        return;
                    default:
                        return;
                }
                advancedTab.setVisibility(View.GONE);
            }
        });

        // Computed once at startup from the stored start time.
        currentDayVisible = isDayInRange();

        startEventLoader();

        // Runs once: it removes itself, records the root size and builds the coordinator with the
        // height left after the header. Example: root 1200 px high, density 2 and a single header
        // of 32 dp leave 1200 - 64 = 1136 px. The first run binds the coordinator to the view and
        // draws.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                viewWidth = rootLayout.getWidth();
                viewHeight = rootLayout.getHeight();
                int width = viewWidth;
                int height = viewHeight - DimensionUtils.dpToPx(DayAndWeekWidgetSettingsActivityBase.this,
                        config.useDoubleHeader ? 48 : 32);

                // The feature flag picks the removal method that exists on the running platform.
                if (FeatureFlags.canRemoveOnGlobalLayoutListener()) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                layoutReady = true;

                drawCoordinator = new WidgetDrawCoordinator();
                drawCoordinator.width = width;
                drawCoordinator.height = height;
                drawCoordinator.setConfig(config);

                drawCoordinator.setTimeZone(timeZoneId);

                scheduleRedraw();

                if (!initialized) {
                    initialized = true;
                    widgetDrawView.setCoordinator(drawCoordinator);
                    updatePreview();
                    updateColorFilters();
                }
            }
        });

        setupWeekNumberSpinner();
        setupThemeSpinner();
        setupColorSchemeSpinner();
        setupWeekStartSpinner();

        setupTapSpinner();
        setupTapEmptyCellSpinner();

        setupOverlapSpinner();
        setupWidgetSizeSpinner();
        loadCurrentSettings();

        setupBlurSeekBar();

        setupListeners();
    }

    /**
     * Returns false when both calendar permissions are already granted and true after sending a
     * request with code 100; callers read true as "wait for the permission result".
     */
    protected boolean ensurePermissions() {
        boolean result = false;

        if (ContextCompat.checkSelfPermission(this, calendarPermissions[0]) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, calendarPermissions[1]) ==
                        PackageManager.PERMISSION_GRANTED) {
            return result;
        }

        ActivityCompat.requestPermissions(this, calendarPermissions, 100);

        result = true;
        return result;
    }

    /**
     * Hides load when no preset names are stored, and save and delete while no preset is selected.
     * Each icon is mutated before tinting so the tint does not leak into other users of the same
     * drawable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.month_widget_settings_menu, menu);
        String presetNamesString = getPresetPrefs().getString("day_and_week_widget_preset_names",
                null);

        boolean hide = presetNamesString == null;
        optionsMenu = menu;
        for (int i = 0; i < menu.size(); i++) {
            if (hide && menu.getItem(i).getItemId() == R.id.load) {
                menu.getItem(i).setVisible(false);
            }
            if (selectedPresetId == 0) {
                if (menu.getItem(i).getItemId() == R.id.save_current_preset ||
                        menu.getItem(i).getItemId() == R.id.delete_current_preset) {
                    menu.getItem(i).setVisible(false);
                }
            }
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate();
                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        return true;
    }

    /**
     * Flags the activity as gone and removes the pending loader restart and blur refresh, and
     * cancels the bitmap task, so none of them touch views after destruction.
     */
    @Override
    protected void onDestroy() {
        loaderDisabled = true;
        if (handler != null) handler.removeCallbacks(loaderRunnable);
        uiHandler.removeCallbacks(updateRunnable);
        if (backgroundTask != null) backgroundTask.cancel(true);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmDiscard();
            return true;
        } else if (item.getItemId() == R.id.create_preset) {
            createPreset();
            return true;
        } else if (item.getItemId() == R.id.save_current_preset) {
            savePresetChanges();
            return true;
        } else if (item.getItemId() == R.id.load) {
            showLoadPresetDialog();
            return true;
        } else if (item.getItemId() == R.id.delete_current_preset) {
            confirmDeletePreset();
            return true;
        } else if (item.getItemId() == R.id.print) {
            printWidget();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The controls are read first so the comparison sees the current state. Unchanged settings
     * close at once unless the screen configures a new widget, in which case the user is always
     * asked. Keep editing does nothing; discard finishes.
     */
    protected void confirmDiscard() {
        boolean isConfigureIntent = isConfigureIntent();
        readSettingsFromViews();

        if (!isConfigureIntent && config.isSame(savedConfig)) {
            finish();
            return;
        }

        int titleString = isConfigureIntent ? R.string.discard_widget_title :
                R.string.discard_widget_changes_title;
        DialogInterface.OnClickListener positiveButtonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };

        DialogUtils.showTwoButtonDialog(this, titleString,
                R.string.keep_editing, null,
                R.string.discard, positiveButtonListener);
    }

    /**
     * Loaded on first use and reused for each color picker.
     */
    protected String getDefaultLabel() {
        if (defaultLabel == null) {
            defaultLabel = getResources().getString(R.string.default_label);
        }
        return defaultLabel;
    }

    /**
     * Adds dayCount calendar days and steps back one second: a Monday 00:00 start with dayCount 7
     * ends on Sunday at 23:59:59.
     */
    protected long getEndMillisForDays(long startMillis) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTimeInMillis(startMillis);
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + config.dayCount);
        return cal.getTimeInMillis() - 1000;
    }

    /**
     * Code 100 looks only at the first result, the read permission; it creates the loader if none
     * exists yet, otherwise it queues a restart. Code 200 asks for the background bitmap again,
     * which starts a load when none is cached.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                calendarPermissionGranted = true;
                if (calendarLoader == null) {
                    calendarLoader = (CursorLoader) getSupportLoaderManager().initLoader(loaderId, null,
                            this);
                } else {
                    scheduleRedraw();
                }
            }
        } else if (requestCode == 200) {
            if (grantResults != null && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bgImage.setImageBitmap(getCachedBitmap());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds instancesUri from the current start time and day count and stores it, so
     * onEventsLoaded can drop results from older ranges. Events come back by start time, longer
     * events first at equal starts, then by title; the 500 ms throttle limits reloads on provider
     * changes.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        synchronized (loaderRunnable) {
            instancesUri = buildInstancesUri();
            String selection = buildCalendarSelection(widgetId);
            AsyncTaskLoader loader = new CursorLoader(
                    DayAndWeekWidgetSettingsActivityBase.this, instancesUri,
                    CalendarUris.getProjection(), selection, null,
                    "begin ASC, end DESC, title ASC");
            loader.setUpdateThrottle(500);

            return loader;
        }
    }

    /**
     * Presets are kept in their own preferences file, apart from the per-widget preferences in
     * widgetPrefs.
     */
    protected SharedPreferences getPresetPrefs() {
        return CalendarUtils.getSharedPreferences(this,
                "com.example.vera.calendarplus.widgets.day_and_week_widget_presets");
    }

    protected void setupWeekNumberSpinner() {
        String[] names = getResources().getStringArray(R.array.week_number_standard);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, names);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        weekNumberStandardSpinner.setAdapter(adapter);

        weekNumberStandardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                config.weekNumberStandard = position;
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * One label per entry of dayCountValues, so spinner positions line up with the values the
     * listener stores.
     */
    protected void setupWeekStartSpinner() {
        if (dayCountLabels == null) {
            dayCountLabels = new String[3];
            for (int i = 0; i < 3; i++) {
                dayCountLabels[i] = TimeUtils.getDayOfWeekName(dayCountValues[i], false);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                dayCountLabels);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        weekStartSpinner.setAdapter(adapter);
    }

    /**
     * For seven days the range starts at the week start for config.firstDayOfWeek and ends through
     * getEndMillisForDays. Otherwise it starts on the anchor's day at 00:00 and ends one second
     * before midnight after dayCount days: Wednesday 15:30 with dayCount 3 gives Wednesday 00:00
     * to Friday 23:59:59.
     */
    protected DateRange getDayRange(Calendar calendar) {
        long weekStart;
        long weekEnd;
        if (isSevenDayView()) {
            int dayCount = config.firstDayOfWeek;

            weekStart = computeWeekStart(calendar.getTimeInMillis(), dayCount);
            weekEnd = getEndMillisForDays(weekStart);
        } else {
            weekStart = calendar.getTimeInMillis();
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            cal.setTimeInMillis(weekStart);
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + config.dayCount);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            weekEnd = cal.getTimeInMillis() - 1000;
        }

        Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        startDate.setTimeInMillis(weekStart);
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);
        startDate.set(Calendar.MILLISECOND, 0);

        Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        endDate.setTimeInMillis(weekEnd);

        return new DateRange(startDate, endDate);
    }

    /**
     * Only the first two size options are offered unless an explicit width is stored;
     * loadSettingsIntoViews selects the third only in that case, so the array needs at least three
     * entries.
     */
    protected void setupWidgetSizeSpinner() {
        widgetSizeOptions = getResources().getStringArray(R.array.widget_size_option);
        ArrayAdapter<String> adapter;
        if (hasExplicitWidth()) {
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                    widgetSizeOptions);
        } else {
            String[] options = new String[2];
            for (int i = 0; i < 2; i++) {
                options[i] = widgetSizeOptions[i];
            }
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
        }
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        widgetSizeSpinner.setAdapter(adapter);
    }

    protected void onPrepareSettingsDone() {
    }

    /**
     * Delegates to TimeUtils with the widget time zone.
     */
    protected long computeWeekStart(long anchorTime, int dayCount) {
        return TimeUtils.getWeekStart(anchorTime, dayCount, timeZoneId);
    }

    /**
     * Closes any open picker first, then seeds a new one with the panel's color. The positive
     * button stores the color in the config field that matches the panel by identity and redraws.
     * Primary, secondary and event colors are premium-only and get an error mark for other users;
     * each default button stores Integer.MIN_VALUE and clears that mark.
     */
    protected void showColorPicker(final ColorPanelView panel) {
        FragmentManager fm = getSupportFragmentManager();
        dismissColorPicker(fm);

        int color = panel.getColor();

        final ColorPickerDialogFragment builder = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("color", color);
        builder.setArguments(args);

        builder.setDefaultLabel(getDefaultLabel());
        builder.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectedColor = builder.getSelectedColor();
                panel.setColor(selectedColor);
                // The header background is tinted directly so the header changes even before the
                // preview redraw.
                if (panel == headerColorPanel) {
                    config.headerColor = selectedColor;
                    headerBgImage.setColorFilter(selectedColor);
                } else if (panel == headerTextColorPanel) {
                    config.headerTextColor = selectedColor;
                    updateColorFilters();
                } else if (panel == dayOfWeekTextColorPanel) {
                    config.dayOfWeekTextColor = selectedColor;
                } else if (panel == dayOfWeekBgColorPanel) {
                    config.dayOfWeekBgColor = selectedColor;
                } else if (panel == hourTextColorPanel) {
                    config.hourTextColor = selectedColor;
                } else if (panel == hourBgColorPanel) {
                    config.hourBgColor = selectedColor;
                } else if (panel == primaryBgColorPanel) {
                    config.primaryBgColor = selectedColor;
                    if (!isPremiumUser()) {
                        setColorError(panel, premiumErrorMessage);
                        showUpgradeMessage(true, R.string.want_to_upgrade);
                    }
                } else if (panel == secondaryBgColorPanel) {
                    config.secondaryBgColor = selectedColor;
                    if (!isPremiumUser()) {
                        setColorError(panel, premiumErrorMessage);
                        showUpgradeMessage(true, R.string.want_to_upgrade);
                    }
                } else if (panel == lineColorPanel) {
                    config.lineColor = selectedColor;
                } else if (panel == todayColorPanel) {
                    config.todayColor = selectedColor;
                } else if (panel == eventColorPanel) {
                    config.eventColor = selectedColor;
                    if (!isPremiumUser()) {
                        setColorError(panel, premiumErrorMessage);
                        showUpgradeMessage(true, R.string.want_to_upgrade);
                    }
                }

                updatePreview();
            }
        });

        // Each panel gets its own default action because each one resets a different config field
        // and refreshes either the header tints or the whole preview.
        if (panel == headerColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.headerColor = Integer.MIN_VALUE;
                    updateColorFilters();
                }
            });
        } else if (panel == headerTextColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.headerTextColor = Integer.MIN_VALUE;
                    updateColorFilters();
                }
            });
        } else if (panel == dayOfWeekTextColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.dayOfWeekTextColor = Integer.MIN_VALUE;
                    updatePreview();
                }
            });
        } else if (panel == dayOfWeekBgColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.dayOfWeekBgColor = Integer.MIN_VALUE;
                    updatePreview();
                }
            });
        } else if (panel == hourTextColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.hourTextColor = Integer.MIN_VALUE;
                    updatePreview();
                }
            });
        } else if (panel == hourBgColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.hourBgColor = Integer.MIN_VALUE;
                    updatePreview();
                }
            });
        } else if (panel == primaryBgColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.primaryBgColor = Integer.MIN_VALUE;
                    setColorError(panel, null);
                    updatePreview();
                }
            });
        } else if (panel == secondaryBgColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.secondaryBgColor = Integer.MIN_VALUE;
                    setColorError(panel, null);
                    updatePreview();
                }
            });
        } else if (panel == eventColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.eventColor = Integer.MIN_VALUE;
                    setColorError(panel, null);
                    updatePreview();
                }
            });
        } else if (panel == lineColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.lineColor = Integer.MIN_VALUE;
                    updatePreview();
                }
            });
        } else if (panel == todayColorPanel) {
            builder.setOnDefaultClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    panel.setColor(Integer.MIN_VALUE);
                    config.todayColor = Integer.MIN_VALUE;
                    updatePreview();
                }
            });
        }

        builder.setTitleResource(R.string.select_color_label);
        builder.show(fm, "ColorPickerDialogFragment");
    }

    /**
     * Assumes the first child of the panel's parent is the label TextView that carries the error.
     */
    protected void setColorError(ColorPanelView panel, String errorMessage) {
        ViewGroup parent = (ViewGroup) panel.getParent();
        ((TextView) parent.getChildAt(0)).setError(errorMessage);
    }

    /**
     * A non-premium user choosing any action but the first gets an error mark and the upgrade
     * prompt, yet the choice is still stored in config; canSavePreset is left to gate saving.
     */
    protected void setupTapSpinner() {
        if (tapActionNames == null) {
            tapActionNames = getResources().getStringArray(R.array.tap_actions);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                tapActionNames);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        tapSpinner.setAdapter(adapter);
        tapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter,
                                       View view,
                                       int position,
                                       long id) {
                if (!isPremiumUser() && position > 0) {
                    setSpinnerError(tapSpinner, premiumErrorMessage);
                    showUpgradeMessage(true, R.string.want_to_upgrade);
                } else {
                    setSpinnerError(tapSpinner, null);
                }
                config.tapAction = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    protected void setupTapEmptyCellSpinner() {
        if (emptyCellTapActionNames == null)
            emptyCellTapActionNames = getResources().getStringArray(R.array.tap_actions_for_empty_cells);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                emptyCellTapActionNames);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        emptyCellTapSpinner.setAdapter(adapter);
        emptyCellTapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter,
                                       View view,
                                       int position,
                                       long id) {
                if (!isPremiumUser() && position > 0) {
                    setSpinnerError(emptyCellTapSpinner, premiumErrorMessage);
                    showUpgradeMessage(true, R.string.want_to_upgrade);
                } else {
                    setSpinnerError(emptyCellTapSpinner, null);
                }

                config.emptyCellTapAction = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * Pushes every value of cfg into the controls and then refreshes the dependent enabling,
     * visibility, tints and images. When called again from loadPreset the listeners are attached,
     * so they echo the same values back into config. Both hour labels use flags from
     * config.use24Hour, which equals cfg there because loadPreset assigns config first.
     */
    protected void loadSettingsIntoViews(WidgetConfigFull cfg) {
        int hours = cfg.startHour;
        startTime = new Time();
        startTime.minute = cfg.startMinute;
        startTime.second = 0;
        startTime.hour = hours;
        int startFlags = use24HourFormat() ? DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_12HOUR | DateUtils.FORMAT_SHOW_TIME;

        // Only the three values in dayCountValues are known; any other stored value leaves the
        // spinner where it was.
        for (int i = 0; i < 3; i++) {
            if (dayCountValues[i] == cfg.firstDayOfWeek) {
                weekStartSpinner.setSelection(i);
                break;
            }
        }

        themeSpinner.setSelection(cfg.theme);
        colorSchemeSpinner.setSelection(cfg.colorScheme);

        timedEventAsAlldaySpinner.setSelection(cfg.timedEventAsAllday);
        startHourTextView.setText(
                DateUtils.formatDateTime(this, startTime.toMillis(true), startFlags));

        int endHours = cfg.endHour;
        endTime = new Time();
        endTime.hour = endHours;
        endTime.minute = cfg.endMinute;
        endTime.second = 0;
        endHourTextView.setText(
                DateUtils.formatDateTime(this, endTime.toMillis(true), startFlags));

        headerColorPanel.setColor(cfg.headerColor);
        headerTextColorPanel.setColor(cfg.headerTextColor);

        showDateCheckbox.setChecked(cfg.showDate);
        use24hCheckbox.setChecked(cfg.use24Hour);
        showWeekNumberCheckbox.setChecked(cfg.showWeekNumber);
        showVisibleHoursOnlyCheckbox.setChecked(cfg.showVisibleHoursOnly);

        dayOfWeekTextColorPanel.setColor(cfg.dayOfWeekTextColor);
        dayOfWeekBgColorPanel.setColor(cfg.dayOfWeekBgColor);

        hourTextColorPanel.setColor(cfg.hourTextColor);
        hourBgColorPanel.setColor(cfg.hourBgColor);
        primaryBgColorPanel.setColor(cfg.primaryBgColor);
        secondaryBgColorPanel.setColor(cfg.secondaryBgColor);
        eventColorPanel.setColor(cfg.eventColor);
        lineColorPanel.setColor(cfg.lineColor);
        todayColorPanel.setColor(cfg.todayColor);

        eventColorHighlightSpinner.setSelection(cfg.eventColorHighlight);

        // Inverse of the seek bar mapping: transparency 127 gives ceil(127 * 100 / 255) =
        // ceil(49.8) = 50 percent.
        double cellLuminance = (double) cfg.transparency * 100.0 / 255.0;
        int progress = (int) Math.ceil(cellLuminance);

        alphaSeekBar.setProgress(progress);
        alphaValueText.setText(Integer.toString(progress) + "%");
        titleSeekBar.setProgress(cfg.titleSize);
        titleSizeValue.setText(Integer.toString(cfg.titleSize));

        // The max is raised before setting progress so thresholds between 101 and 120 are not
        // clamped by the default max of 100.
        thresholdSeekBar.setMax(120);
        thresholdSeekBar.setProgress(cfg.threshold);
        thresholdText.setText(formatMinutes(cfg.threshold));

        blurSeekBar.setProgress(cfg.blur);
        blurValueText.setText(Integer.toString(cfg.blur));
        weekNumberStandardSpinner.setSelection(cfg.weekNumberStandard);

        alldayEventDisplaySpinner.setSelection(cfg.alldayEventDisplay);
        viewSettingsSpinner.setSelection(cfg.dayCount - 1);

        indentEventsCheckbox.setChecked(cfg.indentEvents);
        hideDeclinedEventsCheckbox.setChecked(cfg.hideDeclinedEvents);
        drawBgOverSkinCheckbox.setChecked(cfg.drawBgOverSkin);
        dimPastEventsCheckbox.setChecked(cfg.dimPastEvents);
        useDoubleHeaderCheckbox.setChecked(cfg.useDoubleHeader);
        adjustTextColorCheckbox.setChecked(cfg.adjustTextColor);
        highlightTodayCheckbox.setChecked(cfg.highlightToday);
        autoAdvancingCheckbox.setChecked(cfg.autoAdvance);

        tapSpinner.setTag(cfg.tapAction);
        tapSpinner.setSelection(cfg.tapAction);
        emptyCellTapSpinner.setTag(cfg.emptyCellTapAction);
        emptyCellTapSpinner.setSelection(cfg.emptyCellTapAction);

        overlappingEventDisplaySpinner.setSelection(cfg.overlappingEventDisplay);

        if (cfg.dayCount < 7) {
            weekStartsGroup.setVisibility(View.GONE);
        } else {
            weekStartsGroup.setVisibility(View.VISIBLE);
        }

        updateHeaderLayout(cfg.useDoubleHeader, true);

        // The third size option exists only when an explicit width is stored, matching
        // setupWidgetSizeSpinner.
        if (hasExplicitWidth()) widgetSizeSpinner.setSelection(2);

        updateHourControls();
        updateWeekNumberGroupVisibility();
        updateThresholdControls();

        updateColorFilters();
        updateBackgroundImage(cfg.theme);
        updateBackgroundImage2(cfg.theme);
        updateBgAlpha();
    }

    /**
     * Only the first two scheme names from the resource array are offered.
     */
    protected void setupColorSchemeSpinner() {
        String[] stringArray = getResources().getStringArray(R.array.color_schemes_day_week);
        colorSchemeNames = new String[2];
        for (int i = 0; i < colorSchemeNames.length; ++i) {
            colorSchemeNames[i] = stringArray[i];
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_spinner_item,
                colorSchemeNames);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        colorSchemeSpinner.setAdapter(adapter);
    }

    /**
     * An overlap change re-evaluates the threshold controls; once the coordinator exists it
     * rebuilds cached events at once or schedules a new query when none are cached.
     */
    protected void setupOverlapSpinner() {
        String[] options = getResources().getStringArray(R.array.overlapping_events_display_options);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, options);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        overlappingEventDisplaySpinner.setAdapter(adapter);
        overlappingEventDisplaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                config.overlappingEventDisplay = position;
                updateThresholdControls();
                if (drawCoordinator != null) {
                    drawCoordinator.setOverlapMode(config.overlappingEventDisplay);

                    if (presetEvents != null) {
                        drawCoordinator.setEvents(CalendarUris.buildEventList(presetEvents));
                        updatePreview();
                    } else {
                        scheduleRedraw();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });
    }

    /**
     * Overridable hook; the base version shows the config loaded for this widget.
     */
    protected void loadCurrentSettings() {
        loadSettingsIntoViews(config);
    }

    /**
     * Called after loadCurrentSettings in bindViews, so the first setProgress on the blur bar runs
     * against the default max.
     */
    protected void setupBlurSeekBar() {
        blurSeekBar.setMax(50);
    }

    /**
     * Raw entries 1 and 2 are left out, so spinner positions, and with them config.theme, refer to
     * the filtered list: from a raw array of 9, 7 names remain and position 1 is raw entry 3.
     */
    protected void setupThemeSpinner() {
        String[] stringArray = getResources().getStringArray(R.array.themes);
        filteredThemeNames = new String[stringArray.length - 2];
        int index = 0;
        // The second and third theme entries are not offered here
        for (int i = 0; i < stringArray.length; i++) {
            if (i == 0 || i > 2) {
                filteredThemeNames[index] = stringArray[i];
                index++;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, filteredThemeNames);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);
    }

    /**
     * Finds the name of the selected preset through the parallel lists; with one preset its name
     * is used directly. With no preset selected the name stays null in the prompt. Deletion only
     * happens on confirmation.
     */
    protected void confirmDeletePreset() {
        String presetName = null;
        if (selectedPresetId != 0) {
            SharedPreferences prefs = getPresetPrefs();
            String presetNamesString = prefs.getString("day_and_week_widget_preset_names", null);
            String presetIdsString = prefs.getString("day_and_week_widget_preset_ids", null);
            String[] presetNames;
            if (presetNamesString.contains("*&_")) {
                presetNames = presetNamesString.split(Pattern.quote("*&_"));
            } else {
                presetNames = new String[]{presetNamesString};
            }
            String[] presetIds = presetIdsString.contains("*&_")
                    ? presetIdsString.split(Pattern.quote("*&_")) : new String[]{presetIdsString};

            int length = presetNames.length;
            if (length == 1) {
                presetName = presetNames[0];
            } else {
                for (int i = 0; i < length; i++) {
                    if (Integer.parseInt(presetIds[i]) == selectedPresetId) {
                        presetName = presetNames[i];
                        break;
                    }
                }
            }
        }

        DialogUtils.showConfirmDialog(this, String.format(getString(R.string.preset_delete_alert), presetName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deletePreset();
                    }
                }, null);
    }

    /**
     * True when any premium-gated choice is in effect: theme, color scheme, event, primary or
     * secondary color, or either tap action. The three colors are read from the panels, which
     * showColorPicker keeps equal to config.
     */
    protected boolean hasCustomColors() {
        if (config.theme > 0) {
            return true;
        }
        if (config.colorScheme > 0) {
            return true;
        }
        if (eventColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }
        if (primaryBgColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }
        if (secondaryBgColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }
        if (config.tapAction > 0) {
            return true;
        }
        return config.emptyCellTapAction > 0;
    }

    /**
     * Rebuilds both lists without the selected id so names and ids stay paired; deleting the only
     * preset writes null for both keys, which the loaders treat as no presets. The preset's
     * settings are then removed and the screen returns to the unselected state.
     */
    protected void deletePreset() {
        if (selectedPresetId != 0) {
            SharedPreferences prefs = getPresetPrefs();
            String presetNamesString = prefs.getString("day_and_week_widget_preset_names", null);
            String presetIdsString = prefs.getString("day_and_week_widget_preset_ids", null);
            String[] presetNames;
            String[] presetIds;

            if (presetNamesString.contains("*&_")) {
                presetNames = presetNamesString.split(Pattern.quote("*&_"));
            } else {
                presetNames = new String[]{presetNamesString};
            }

            if (presetIdsString.contains("*&_")) {
                presetIds = presetIdsString.split(Pattern.quote("*&_"));
            } else {
                presetIds = new String[]{presetIdsString};
            }

            // Remove deleted preset name & id from list
            int length = presetNames.length;
            StringBuilder namesBuilder = new StringBuilder();
            StringBuilder idsBuilder = new StringBuilder();
            String presetName = null;
            if (length == 1) { // Deleting the only preset
                presetName = presetNames[0];
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("day_and_week_widget_preset_names", null);
                editor.putString("day_and_week_widget_preset_ids", null);
                editor.apply();
            } else {
                for (int i = 0; i < length; i++) {
                    int presetId = Integer.parseInt(presetIds[i]);
                    if (presetId == selectedPresetId) {
                        presetName = presetNames[i];
                    } else {
                        namesBuilder.append(presetNames[i]).append("*&_");
                        idsBuilder.append(presetIds[i]).append("*&_");
                    }
                }

                //Update the prefs
                SharedPreferences.Editor editor = prefs.edit();
                String presetNamesString2 = namesBuilder.toString();
                String presetIdsString2 = idsBuilder.toString();

                // Each kept entry was followed by the separator, so one trailing separator is cut:
                // "A*&_C*&_" becomes "A*&_C".
                if (presetNamesString2.endsWith("*&_")) {
                    int lastTokenIndex = presetNamesString2.lastIndexOf("*&_");
                    presetNamesString2 = presetNamesString2.substring(0, lastTokenIndex);
                }
                if (presetIdsString2.endsWith("*&_")) {
                    int lastTokenIndex = presetIdsString2.lastIndexOf("*&_");
                    presetIdsString2 = presetIdsString2.substring(0, lastTokenIndex);
                }

                editor.putString("day_and_week_widget_preset_names", presetNamesString2);
                editor.putString("day_and_week_widget_preset_ids", presetIdsString2);
                editor.apply();
            }

            //Delete the preset
            CalendarUtils.deletePresetSettings(prefs, selectedPresetId);
            selectedPresetId = 0;
            updatePresetMenuItems();
            Toast.makeText(this,
                    String.format(getResources().getString(R.string.preset_deleted), presetName),
                    Toast.LENGTH_SHORT).show();
            getSupportActionBar().setTitle(null);
            onPresetsChanged();
        }
    }

    /**
     * Returns until the layout listener has created the coordinator. The title is the date range,
     * followed by " (W14)" style text when week numbers are on; the coordinator gets the same
     * range. Exceptions from the redraw are dropped so a failed draw leaves the old preview.
     */
    protected void updatePreview() {
        if (!initialized) return;
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        cal.setTimeInMillis(getWidgetStartTime());
        DateRange range = getDayRange(cal);

        titleBuilder.setLength(0);
        titleBuilder.append(formatDateRangeTitle(range, formatBuilder, formatter));

        if (config.showWeekNumber) {
            int weekNumber = getWeekNumber();
            titleBuilder.append(" ");
            titleBuilder.append("(W").append(weekNumber).append(")");
        }
        titleTextView.setText(titleBuilder.toString());

        drawCoordinator.setDateRange(range);
        try {
            widgetDrawView.redraw();
        } catch (Exception ex) {
        }
    }

    /**
     * Shown after a start or end time with non-zero minutes unless the user asked to hide it; the
     * neutral button stores that choice in widgetPrefs.
     */
    protected void showMinutesWarning() {
        boolean dontShowMinutesErrorMessage =
                widgetPrefs.getBoolean("preferences_dont_show_minutes_error_message",
                        false);
        if (dontShowMinutesErrorMessage) return;

        DialogInterface.OnClickListener neutralButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = widgetPrefs.edit();
                editor.putBoolean("preferences_dont_show_minutes_error_message", true);
                editor.apply();
            }
        };

        DialogUtils.showDialogWithNeutral(this, R.string.minutes_set_error_message, android.R.string.ok,
                null, R.string.dont_show_again, neutralButtonListener);
    }

    /**
     * Reuses one calendar, resetting its time zone each call, and counts weeks from the widget
     * start time with the configured first day and week number standard.
     */
    public int getWeekNumber() {
        if (weekCalendar == null) {
            weekCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        }
        weekCalendar.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        weekCalendar.setTimeInMillis(getWidgetStartTime());
        return CalendarUtils.getWeekNumber(config.firstDayOfWeek, weekCalendar, config.weekNumberStandard);
    }

    protected void onStartHourClick() {
        showTimePicker(true);
    }

    protected void onEndHourClick() {
        showTimePicker(false);
    }

    /**
     * Gate shared by savePresetChanges, createPreset and saveWidget.
     */
    protected abstract boolean canSavePreset();
}
