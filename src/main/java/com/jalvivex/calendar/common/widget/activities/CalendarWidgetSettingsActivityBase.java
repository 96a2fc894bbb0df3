/*
 * Drives the settings screen for one calendar home-screen widget: it reads the widget id from the
 * launching intent, loads the stored WidgetPreferences into savedPreferences, mirrors them into
 * many spinners, switches and color panels, and clones them into editPreferences, which the
 * listeners then edit. A live preview, made of header images, background and skin images and a
 * WidgetDrawView fed by a PreviewDrawer, is redrawn after changes, with events loaded from the
 * calendar Instances provider through a CursorLoader whose URI spans the displayed weeks or month.
 * The one-time preview binding waits for both initialize() and the first global layout pass, and
 * previewLoaded makes it run once. On OK, saveAndFinish copies the control state into
 * editPreferences, stores it through WidgetSettingsStore and broadcasts an update. When a
 * first-time configuration is left unfinished, onPause deletes the widget id.
 */
package com.jalvivex.calendar.common.widget.activities;

import afzkl.development.colorpickerview.view.ColorPanelView;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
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
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import com.jalvivex.calendar.common.PreviewImageTask;
import com.jalvivex.calendar.common.R;
import com.jalvivex.calendar.common.WidgetDrawView;
import com.jalvivex.calendar.common.WidgetSettingsStore;
import com.jalvivex.calendar.common.callback.ResultCallback;
import com.jalvivex.calendar.common.log.DebugLog;
import com.jalvivex.calendar.common.model.EventItem;
import com.jalvivex.calendar.common.model.EventRecord;
import com.jalvivex.calendar.common.prefs.WidgetPreferences;
import com.jalvivex.calendar.common.util.CalendarUtils;
import com.jalvivex.calendar.common.util.ColorSchemeHelper;
import com.jalvivex.calendar.common.util.DeviceUtils;
import com.jalvivex.calendar.common.util.DisplayUtils;
import com.jalvivex.calendar.common.util.DurationOptions;
import com.jalvivex.calendar.common.util.EventCursorUtils;
import com.jalvivex.calendar.common.util.PreviewDrawer;
import com.jalvivex.calendar.core.util.CalendarDayUtils;
import com.jalvivex.calendar.core.util.CalendarRangeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.b;

/**
 * The activity serves as loader callbacks for the event cursor, as the ResultCallback that
 * receives the blurred background bitmap in onBitmapLoaded, and as the time-picker set, cancel and
 * dismiss listener for the custom duration entry. The two single-letter callback methods c and e
 * at the end have empty bodies. Protected hooks such as showRewardAd, showUpgradePrompt,
 * onSaveAndConfigure and onUpgradeClicked are also empty here, so nothing happens at their call
 * sites unless a subclass overrides them.
 */
public class CalendarWidgetSettingsActivityBase extends AppCompatActivity implements
                        LoaderManager.LoaderCallbacks<Cursor>, ResultCallback, b.a,
                        TimePickerDialog.OnTimeSetListener, DialogInterface.OnDismissListener,
                        DialogInterface.OnCancelListener {
    /**
     * Spinner label arrays. The setup methods that test them for null read them from resources
     * once and reuse them on later calls. They keep the order of the resource arrays because
     * several spinner positions are stored directly as preference values.
     */
    private String[] wordwrapLabels = null;
    private String[] themeColors = null;
    private String[] widgetSizeOptions = null;
    private String[] tapActions = null;
    private String[] tapActionsForEmptyCells = null;
    private String[] todayHighlightTypes = null;
    /**
     * Tag passed to DebugLog for the lifecycle and binding trace messages in this class.
     */
    private static String logTag = "호출";
    /**
     * Shared by every instance in the process. Each new activity takes the next value as its
     * loaderId when the field initializer runs, so a recreated activity asks the loader manager
     * for a different id than its predecessor did.
     */
    private static AtomicInteger loaderIdCounter = new AtomicInteger();
    /**
     * Widget being configured. It stays -1 until readIntentExtras runs. onCreate finishes the
     * activity when the extra yields AppWidgetManager.INVALID_APPWIDGET_ID, and every per-widget
     * preference key below is built from this value.
     */
    protected int appWidgetId = -1;
    /**
     * When false, setDurationUtcVisibility leaves the UTC group untouched for every duration.
     */
    protected boolean durationGroupEnabled = true;
    /**
     * Starts true. pickColor clears it once a today color is accepted, and saveAndFinish then
     * keeps that picked color instead of writing the Integer.MIN_VALUE system-color marker.
     */
    protected boolean useSystemColorAllowed = true;
    private TimePickerDialog timePickerDialog;
    protected AppCompatSpinner themeSpinner;
    protected AppCompatSpinner colorSchemeSpinner;
    protected LinearLayout colorSchemesGroup;
    protected LinearLayout dayLabelsBgColorGroup;
    protected LinearLayout weekNumberBgColorGroup;
    protected LinearLayout primaryMonthColorGroup;
    protected LinearLayout secondaryMonthColorGroup;
    protected ColorPanelView weekNumberTextColorPanel;
    protected ColorPanelView weekNumberBgColorPanel;
    protected LinearLayout headerRadiusContainer;
    protected LinearLayout weekNumberStandardGroup;
    protected LinearLayout useArrowEdgeCheckboxGroup;
    protected SwitchCompat highlightMultiweekEventsCheckbox;
    protected SwitchCompat useArrowEdgeCheckbox;
    protected SwitchCompat useLtrCheckbox;
    protected LinearLayout useLtrGroup;
    protected LinearLayout useLtrArrowsGroup;
    protected SwitchCompat useLtrArrowCheckbox;
    protected SwitchCompat showWeekNumberCheckbox;
    protected SwitchCompat showLunarDateCheckbox;
    protected SwitchCompat fadeSideMonthsCheckbox;
    protected SwitchCompat showVerticalLineCheckbox;
    protected SwitchCompat showSaturdayCheckbox;
    protected SwitchCompat showSundayCheckbox;
    protected SwitchCompat useDoubleHeaderCheckbox;
    protected AppCompatSpinner weekStartDaysSpinner;
    protected AppCompatSpinner weekNumberStandardSpinner;
    protected AppCompatSpinner dayOfWeekAlignmentSpinner;
    protected AppCompatSpinner wordwrapSpinner;
    protected LinearLayout typeGroup;
    protected AppCompatSpinner typeSpinner;
    protected SwitchCompat hideDeclinedEventsCheckbox;
    protected LinearLayout widgetSizeTrackingGroup;
    protected AppCompatSpinner widgetSizeSpinner;
    protected LinearLayout durationUtcGroup;
    protected SwitchCompat utcCheckbox;
    protected SeekBar blurSeekBar;
    protected TextView blurValue;
    protected LinearLayout blurContainer;
    protected SeekBar headerSeekBar;
    protected SwitchCompat drawNonallDayEventAsRectCheckbox;
    /**
     * Time zone id read in onCreate from CalendarUtils.getTimeZone and used for the weekly title
     * formatting. Other time calculations ask CalendarUtils again on each call.
     */
    private String timeZoneId = null;
    protected AppCompatSpinner headerSpinner;
    protected AppCompatSpinner tapSpinner;
    protected AppCompatSpinner emptyCellTapSpinner;
    protected LinearLayout headerSpinnerGroup;
    protected LinearLayout headerColorPanelGroup;
    protected SwitchCompat startHourCheckbox;
    protected SwitchCompat adjustColorCheckbox;
    protected SwitchCompat adjustAlldayTextColorCheckbox;
    protected ImageButton okButton;
    protected ImageButton cancelButton;
    protected AppCompatSeekBar alphaSeekBar;
    protected TextView alphaValue;
    protected TextView headerRadiusValue;
    protected SeekBar dateSeekBar;
    protected TextView dateLabel;
    protected TextView dateSizeValue;
    protected SeekBar titleSeekBar;
    protected TextView titleLabel;
    protected TextView titleSizeValue;
    protected ColorPanelView defaultBackgroundColorPanel;
    protected ColorPanelView defaultLabelColorPanel;
    protected ColorPanelView defaultDateColorPanel;
    protected AppCompatButton calendarsToDisplayButton;
    protected AppCompatButton addHolidaysCalendarButton;
    protected LinearLayout defaultBackgroundColorGroup;
    protected AppCompatSpinner durationSpinner;
    protected ColorPanelView alldayColorPanel;
    protected ColorPanelView nonAlldayColorPanel;
    protected ColorPanelView headerColorPanel;
    protected ColorPanelView headerTextColorPanel;
    protected ColorPanelView dayOfWeekTextColorPanel;
    protected ColorPanelView dayOfWeekBgColorPanel;
    protected ColorPanelView primaryMonthColorPanel;
    protected ColorPanelView secondaryMonthColorPanel;
    protected ColorPanelView weekdayColorPanel;
    protected ColorPanelView sundayColorPanel;
    protected ColorPanelView saturdayColorPanel;
    protected ColorPanelView holidayColorPanel;
    protected LinearLayout todayHighlightColorGroup;
    protected ColorPanelView todayColorPanel;
    protected SwitchCompat drawRoundRectCheckbox;
    protected LinearLayout tapSpinnerGroup;
    protected AppCompatSpinner todayHighlightSpinner;
    protected View upgradeButtonDivider;
    protected AppCompatButton upgradeButton;
    /**
     * Parallel lists for the duration spinner: label i names the minute value at index i. Both are
     * read once from resources, then the Integer.MAX_VALUE custom entry is appended, and
     * DurationOptions.addDuration may add more pairs. The two lists must therefore keep the same
     * length and order.
     */
    protected ArrayList<String> durationMinutesLabels;
    protected ArrayList<Integer> durationMinutesValues;
    protected String providerClassName;
    /**
     * Backing store for the per-widget flags and sizes, read with keys of the form
     * appwidget<id>_name. It is assigned first in onCreate because almost every later step reads
     * it.
     */
    protected SharedPreferences preferences = null;
    protected boolean isTablet = false;
    /**
     * Settings as loaded by WidgetSettingsStore in initialize. bindPreferencesToViews pushes them
     * into the controls, and the restore paths use them to reset selections.
     */
    protected WidgetPreferences savedPreferences = null;
    /**
     * Working copy cloned from savedPreferences at the end of bindPreferencesToViews. Listeners
     * and pickers write here, the preview drawer reads this same object, and saveAndFinish stores
     * it. isPreferenceChanged compares it against savedPreferences.
     */
    protected WidgetPreferences editPreferences = null;
    private TabLayout tabLayout;
    private FrameLayout generalTab;
    private FrameLayout themeTab;
    private FrameLayout advancedTab;
    /**
     * Set in bindViews when the provider class name contains Week. It hides the type row and makes
     * getDisplayedType take the week count from the class name instead of returning 6.
     */
    private boolean isWeekWidget = false;
    private RelativeLayout previewRoot = null;
    /**
     * Preview size in pixels, captured by the first global layout pass and zero before that. Both
     * updatePreviewDrawer and previewRefreshRunnable skip their work until width and height are
     * positive.
     */
    private int previewWidth;
    private int previewHeight = 0;
    /**
     * isLayoutReady marks that the first layout has happened, and previewLoaded marks that the
     * one-time preview binding has run. initialize and the layout listener each check these flags,
     * so bindInitialPreferencesToPreview runs once, from whichever path first finds its conditions
     * met.
     */
    private boolean isLayoutReady = false;
    private boolean previewLoaded = false;
    private TextView titleView = null;
    private ImageView todayImage = null;
    private ImageView settingImage = null;
    private ImageView bgImage = null;
    private ImageView skinImage = null;
    private ImageView nextImage = null;
    private ImageView prevImage = null;
    private ImageView headerBgImage = null;
    private WidgetDrawView previewView = null;
    private PreviewDrawer previewDrawer = null;
    /**
     * Becomes true when the calendar permission is granted or a color scheme is chosen.
     * saveAndFinish uses it to send an update broadcast even when the stored settings are
     * unchanged.
     */
    private boolean permissionsGranted = false;
    /**
     * Read from the launching intent. False means a first-time placement: the settings always
     * count as changed, and leaving without configuring deletes the widget id in onPause.
     */
    private boolean launchedFromWidget = false;
    private String[] themeNames = null;
    private String[] colorSchemeNames = null;
    private String[] weekStartNames = null;
    /**
     * Requested with code 200 by requestStoragePermission. A grant reloads the bitmap background
     * used by themes 7 and 8.
     */
    final String[] readStoragePermissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Both are requested together with code 100. checkCalendarPermissions needs both to be
     * granted, while onRequestPermissionsResult looks only at the first result.
     */
    final String[] calendarPermissions = new String[] {
        Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR
    };
    private String resetButtonText;
    private String[] typeNames = null;
    /**
     * Maps week-start spinner positions 0, 1 and 2 to Calendar.MONDAY, SATURDAY and SUNDAY.
     * setupWeekStartSpinner builds the labels in the same order, and saveAndFinish and the
     * week-start listener index into this array by position.
     */
    final int[] weekStartValues = {
        Calendar.MONDAY, Calendar.SATURDAY, Calendar.SUNDAY
    };
    /**
     * True between onPause and onResume. It blocks calendar reloads and discards preview bitmaps
     * that arrive in the meantime.
     */
    private boolean paused = false;
    private List<EventItem> eventList = null;
    /**
     * URI of the most recently created loader. onLoadFinished drops cursors whose URI differs from
     * it.
     */
    private Uri loaderUri;
    private CursorLoader cursorLoader;
    private Bitmap previewBitmap = null;
    final int loaderId = loaderIdCounter.incrementAndGet();
    private Handler delayedHandler = null;
    /**
     * Reused buffer and the Formatter that writes into it. getTitleText creates both lazily, and
     * the buffer is cleared before each format because a Formatter only appends.
     */
    private StringBuilder dateRangeBuilder;
    private Formatter dateFormatter;
    private PreviewImageTask previewTask = null;
    /**
     * Deferred calendar reload, posted by scheduleCalendarReload. It locks on itself, which is the
     * same monitor onCreateLoader and onLoadFinished use, so a reload cannot interleave with
     * creating a loader or consuming its cursor.
     */
    private final Runnable loaderRunnable = new Runnable() {

        @Override public void run() {
            // Inside the anonymous class, this refers to the Runnable, i.e. the loaderRunnable
            // object that the loader callbacks also synchronize on.
            synchronized (this) {
                // A null loader means neither initLoader nor the permission callback has created
                // one yet, so there is nothing to reload.
                if (cursorLoader == null) {
                    return;
                }
                // Skipped while paused. onResume only clears the flag and does not repost, so a
                // reload dropped here waits for the next scheduleCalendarReload.
                if (paused) {
                    return;
                }
                try {
                    // Permission can be revoked while the screen is open, so readability is
                    // checked again before loaderId and this activity are passed to the loader
                    // manager. Any exception from that call is swallowed.
                    if (CalendarUtils.canReadCalendar(
                            CalendarWidgetSettingsActivityBase.this)) {
                        getSupportLoaderManager().e(loaderId, null,
                            CalendarWidgetSettingsActivityBase.this);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    };
    /**
     * Main-thread handler used only for the debounced blur refresh. onPause removes its pending
     * callback.
     */
    final Handler uiHandler = new Handler();
    /**
     * Runs 500 ms after the last blur slider move and rebuilds the blurred background bitmap, but
     * only once the preview has a measured size.
     */
    Runnable previewRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (previewWidth > 0 && previewHeight > 0) {
                loadPreviewBitmap();
            }
        }
    };
    /**
     * Per-app preferences from CalendarUtils. onCreate stores the result in preferences before
     * anything reads a per-widget key.
     */
    protected SharedPreferences getPreferences() {
        return CalendarUtils.getSharedPreferences(this);
    }

    /**
     * Resolves the frame image for themes 1 and 2 from a header-color spinner position: 0 is blue,
     * 1 green, 2 pink and anything else blue. Each uses its double-line variant when
     * useDoubleHeader is set. For example, theme 2 at position 1 with the double header gives
     * whiteframe_green_double_line. Any other theme returns -1.
     */
    private int getFrameDrawable(int selectedItemPosition) {
        int frameDrawable = -1;
        switch (editPreferences.theme) {
            case 1:
                if (selectedItemPosition == 0) {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.colorboard_blue_double_line
                            : R.drawable.colorboard_blue;
                } else if (selectedItemPosition == 1) {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.colorboard_green_double_line
                            : R.drawable.colorboard_green;
                } else if (selectedItemPosition == 2) {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.colorboard_pink_double_line
                            : R.drawable.colorboard_pink;
                } else {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.colorboard_blue_double_line
                            : R.drawable.colorboard_blue;
                }
                break;
            case 2:
                if (selectedItemPosition == 0) {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.whiteframe_blue_double_line
                            : R.drawable.whiteframe_blue;
                } else if (selectedItemPosition == 1) {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.whiteframe_green_double_line
                            : R.drawable.whiteframe_green;
                } else if (selectedItemPosition == 2) {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.whiteframe_pink_double_line
                            : R.drawable.whiteframe_pink;
                } else {
                    frameDrawable =
                        editPreferences.useDoubleHeader ? R.drawable.whiteframe_blue_double_line
                            : R.drawable.whiteframe_blue;
                }
                break;
            default:
                break;
        }
        return frameDrawable;
    }

    /**
     * Start of the displayed period: the long stored under <id>.startTime (this key has no
     * appwidget prefix), or the current time when the value is missing (-1). Setting the value on
     * a Calendar and reading it back returns the same milliseconds, so the time zone here does not
     * change the result.
     */
    private long getStartTimeMillis() {
        Calendar t = GregorianCalendar.getInstance(TimeZone.getTimeZone(
            CalendarUtils.getTimeZone(CalendarWidgetSettingsActivityBase.this,
                null)));

        SharedPreferences prefs = preferences;
        long startTime = prefs.getLong(Integer.toString(appWidgetId) + ".startTime", -1);
        if (startTime == -1) {
            t.setTimeInMillis(System.currentTimeMillis());
        } else {
            t.setTimeInMillis(startTime);
        }
        return t.getTimeInMillis();
    }

    /**
     * Base URI for event instances. API 15 and later use CalendarContract.Instances.CONTENT_URI,
     * and earlier builds parse the instances/when path directly. getLoaderUri appends /start/end
     * in milliseconds to either one.
     */
    @TargetApi(14) private Uri getInstancesUri() {
        if (isApi15OrLater()) {
            return CalendarContract.Instances.CONTENT_URI;
        } else {
            return Uri.parse("content://com.android.calendar/instances/when");
        }
    }

    /**
     * Fallback displayed type (2), used by getDisplayedType and passed to PreviewDrawer.setup.
     */
    private int getDefaultViewType() {
        return 2;
    }

    /**
     * Starts a PreviewImageTask sized to the preview, which reports back through onBitmapLoaded. A
     * running task is cancelled first so that an older size or blur cannot overwrite a newer one.
     * The blur radius is the slider value raised to at least 5: progress 2 sends 5, and progress
     * 18 sends 18. Nothing starts when hasCalendarPermission is false.
     */
    private void loadPreviewBitmap() {
        if (hasCalendarPermission()) {
            if (previewTask != null) {
                previewTask.cancel(true);
            }
            previewTask = new PreviewImageTask(CalendarWidgetSettingsActivityBase.this, bgImage,
                CalendarWidgetSettingsActivityBase.this, previewWidth, previewHeight);
            int blur = blurSeekBar.getProgress();
            if (blur < 5) {
                blur = 5;
            }
            previewTask.setBlurRadius(blur);
            previewTask.execute();
        }
    }

    private void onPreInit() {
    }

    /**
     * Used by applyBackgroundImage for themes 1 and 2, which it passes as the argument. It refills
     * the header-color spinner, selects its first entry and shows the blue frame. Argument 1 picks
     * the colorboard family and any other value the whiteframe family, with the double-line
     * variant when the double header is on.
     */
    private void setBackgroundForColorScheme(final int selectedItemPosition) {
        setupThemeColorSpinner();

        // The tag is set to 0 before 0 is selected, so the header spinner listener, which acts
        // only when tag and position differ, does not replace the image again.
        headerSpinner.setTag(Integer.valueOf(0));
        headerSpinner.setSelection(0);
        if (selectedItemPosition == 1) {
            bgImage.setImageResource(editPreferences.useDoubleHeader ? R.drawable.colorboard_blue_double_line
                : R.drawable.colorboard_blue);
        } else {
            bgImage.setImageResource(editPreferences.useDoubleHeader ? R.drawable.whiteframe_blue_double_line
                : R.drawable.whiteframe_blue);
        }
    }

    /**
     * Gate for loading the background bitmap and for the storage request in
     * maybeRequestStoragePermission. It returns the result of CalendarUtils.hasStoragePermission.
     */
    private boolean hasCalendarPermission() {
        return CalendarUtils.hasStoragePermission(CalendarWidgetSettingsActivityBase.this);
    }

    /**
     * checkCalendarPermissions returns true when it had to start a permission request.
     * requestCalendarLoad therefore runs only when both calendar permissions are already held.
     */
    private void ensureCalendarPermission() {
        if (checkCalendarPermissions()) {
            return;
        } else {
            requestCalendarLoad();
        }
    }

    /**
     * A stored explicit width, meaning anything other than -1 under appwidget<id>_explicit_width,
     * adds a third widget-size option and preselects it. It also lets saveAndFinish clear the
     * stored size when the first option is chosen.
     */
    private boolean hasExplicitWidth() {
        SharedPreferences prefs = this.preferences;
        String widthKey = String.format("appwidget%d_explicit_width", this.appWidgetId);
        int width = prefs.getInt(widthKey, -1);
        return width != -1;
    }

    /**
     * Themes 1 and 2 use the header-color spinner, so its adapter is rebuilt for them. Other
     * themes leave it alone.
     */
    private void refreshColorSchemeIfNeeded() {
        int widgetType = editPreferences.theme;
        if (widgetType == 1) {
            setupThemeColorSpinner();
        } else if (widgetType == 2) {
            setupThemeColorSpinner();
        }
    }

    /**
     * Theme 0 shows the tinted header background and its corner-radius controls and hides the
     * frame image. Themes 1 to 6 show the frame and hide the header controls, and themes 7 and 8
     * also show the skin overlay. Cases 7, 8 and unknown values return before the final line, so
     * only themes 0 to 6 hide the skin. An unknown theme changes nothing.
     */
    private void setHeaderVisibility(int type) {
        switch (type) {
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
                return;
            default:
                return;
        }

        skinImage.setVisibility(View.GONE);
    }

    /**
     * Blur controls apply only to themes 7 and above, which draw a bitmap background.
     */
    private void setBlurVisibility(int type) {
        int visibility = View.GONE;
        if (type >= 7) {
            visibility = View.VISIBLE;
        }
        blurContainer.setVisibility(visibility);
        blurSeekBar.setVisibility(visibility);
    }

    /**
     * ICE_CREAM_SANDWICH_MR1 is API level 15. This check picks the provider URI and chooses
     * between the visible and selected columns in buildEventQuery.
     */
    public static boolean isApi15OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * The default background color row is shown only for theme 0.
     */
    private void setDefaultBackgroundGroupVisibility(int type) {
        int visibility = View.VISIBLE;
        if (type != 0) {
            visibility = View.GONE;
        }
        defaultBackgroundColorGroup.setVisibility(visibility);
    }

    /**
     * The color scheme and background-color rows belong to theme 0, and any positive theme hides
     * them.
     */
    private void setDayLabelGroupsVisibility(int type) {
        int visibility = View.VISIBLE;
        if (type > 0) {
            visibility = View.GONE;
        }
        colorSchemesGroup.setVisibility(visibility);
        dayLabelsBgColorGroup.setVisibility(visibility);
        weekNumberBgColorGroup.setVisibility(visibility);
        primaryMonthColorGroup.setVisibility(visibility);
        secondaryMonthColorGroup.setVisibility(visibility);
    }

    /**
     * Theme 0 edits the header color with a color panel, themes 1 and 2 choose it from the header
     * spinner, and every other theme hides both rows.
     */
    private void setHeaderSpinnerVisibility(int type) {
        if (type == 0) {
            headerColorPanelGroup.setVisibility(View.VISIBLE);
            headerSpinnerGroup.setVisibility(View.GONE);
        } else if (type != 1 && type != 2) {
            headerSpinnerGroup.setVisibility(View.GONE);
            headerColorPanelGroup.setVisibility(View.GONE);
        } else {
            headerSpinnerGroup.setVisibility(View.VISIBLE);
            headerColorPanelGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Highlight position 0 hides the highlight color row, and any higher position shows it.
     */
    private void setTodayHighlightVisibility() {
        int visibility = View.GONE;
        if (editPreferences.todayHighlight > 0) {
            visibility = View.VISIBLE;
        }
        todayHighlightColorGroup.setVisibility(visibility);
    }

    /**
     * The theme argument is not consulted: the drawer's preview flag is cleared for every theme.
     */
    private void applyPreviewFlags(int type) {
        previewDrawer.setPreviewFlag(false);
    }

    /**
     * A first-time configuration counts as changed, so its settings get stored. When the screen is
     * reopened from an existing widget, isSame against the loaded settings decides.
     */
    private boolean isPreferenceChanged() {
        if (!launchedFromWidget) {
            return true;
        } else {
            return !editPreferences.isSame(savedPreferences);
        }
    }

    /**
     * The arrow-edge switch is usable only when rounded rectangles and multi-week highlighting are
     * both on. It is re-evaluated whenever either of them changes.
     */
    private void updateArrowEdgeEnabled(WidgetPreferences prefs) {
        useArrowEdgeCheckbox.setEnabled(prefs.drawRoundRect && prefs.highlightMultiweekEvents);
    }

    /**
     * Sets the preview drawer's frame inset, content padding and header alpha per theme, using dp
     * values converted to pixels. In case 1 the later setHeaderAlpha call, 0x7f (127), is the one
     * that takes effect. Themes 0 and 1 do not set the content padding, and themes 7 and 8 do not
     * set the header alpha, so those keep the drawer's previous values.
     */
    private void applyPreviewStyle() {
        switch (editPreferences.theme) {
            case 0:
                previewDrawer.setFrameInset(0);
                previewDrawer.setHeaderAlpha(255);
                break;
            case 1:
                previewDrawer.setFrameInset(0);
                previewDrawer.setHeaderAlpha(0xff);
                previewDrawer.setHeaderAlpha(0x7f);
                break;
            case 2:
                previewDrawer.setFrameInset(0);
                previewDrawer.setContentPadding(DisplayUtils.dpToPx(this, 3));
                previewDrawer.setHeaderAlpha(127);
                break;
            case 3:
                previewDrawer.setFrameInset(DisplayUtils.dpToPx(this, 3));
                previewDrawer.setContentPadding(DisplayUtils.dpToPx(this, 4));
                previewDrawer.setHeaderAlpha(127);
                break;
            case 4:
                previewDrawer.setFrameInset(DisplayUtils.dpToPxPrecise(this, 2.8));
                previewDrawer.setContentPadding(DisplayUtils.dpToPx(this, 4));
                previewDrawer.setHeaderAlpha(127);
                break;
            case 5:
                previewDrawer.setFrameInset(0);
                previewDrawer.setContentPadding(DisplayUtils.dpToPx(this, 6));
                previewDrawer.setHeaderAlpha(255);
                break;
            case 6:
                previewDrawer.setFrameInset(0);
                previewDrawer.setContentPadding(DisplayUtils.dpToPx(this, 7));
                previewDrawer.setHeaderAlpha(255);
                break;
            case 7:
            case 8:
                previewDrawer.setFrameInset(0);
                previewDrawer.setContentPadding(DisplayUtils.dpToPx(this, 1));
                break;
            default:
                break;
        }

        applyPreviewFlags(editPreferences.theme);
    }

    /**
     * Boxes a resource int array into a growable ArrayList, so that setupDurationSpinner and
     * DurationOptions can append entries.
     */
    public static ArrayList<Integer> readIntArray(Resources res, int id) {
        int[] intArray = res.getIntArray(id);

        final int length = intArray.length;
        ArrayList<Integer> list = new ArrayList<Integer>(length);
        for (int i = 0; i < length; i++) {
            list.add(Integer.valueOf(intArray[i]));
        }
        return list;
    }

    /**
     * Reapplies every theme-dependent visibility rule from editPreferences. It is called for the
     * first binding and on each theme change.
     */
    private void updateVisibilities() {
        setWeekNumberGroupVisibility();
        setDayLabelGroupsVisibility(editPreferences.theme);
        setHeaderSpinnerVisibility(editPreferences.theme);
        setBlurVisibility(editPreferences.theme);
        setHeaderVisibility(editPreferences.theme);
        setDefaultBackgroundGroupVisibility(editPreferences.theme);
        setTodayHighlightVisibility();
    }

    /**
     * Copies into a new ArrayList because the list from Arrays.asList has a fixed size, and the
     * custom-duration label is appended later.
     */
    public static ArrayList<String> readStringArray(Resources res, int id) {
        String[] stringArray = res.getStringArray(id);

        return new ArrayList<String>(Arrays.asList(stringArray));
    }

    private void setWeekNumberGroupVisibility() {
        weekNumberStandardGroup.setVisibility(editPreferences.showWeekNumber ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the picked time into minutes: 1:30 becomes 90. selectDurationIndex may add 90 to the
     * option lists if it is absent. Storing the index in the tag lets the dismiss callback
     * reselect this entry instead of the custom one.
     */
    private void setDurationFromTime(final int hourOfDay, final int minute) {
        int duration = hourOfDay * 60 + minute;
        editPreferences.duration = duration;

        int i = selectDurationIndex(duration);
        durationSpinner.setSelection(i);
        durationSpinner.setTag(i);
        setDurationUtcVisibility(editPreferences);
    }

    /**
     * The header tint applies only to theme 0's header image. The arrows, the today and settings
     * icons and the title follow headerTextColor for every theme.
     */
    private void applyColorFilters() {
        if (editPreferences.theme == 0) {
            headerBgImage.setColorFilter(editPreferences.headerColor);
        }

        nextImage.setColorFilter(editPreferences.headerTextColor);
        prevImage.setColorFilter(editPreferences.headerTextColor);
        todayImage.setColorFilter(editPreferences.headerTextColor);
        settingImage.setColorFilter(editPreferences.headerTextColor);
        titleView.setTextColor(editPreferences.headerTextColor);
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it returns one EventRecord per row, each
     * filled by EventCursorUtils.fillEvent, in the cursor's order: begin ascending, end
     * descending, then title.
     */
    private List<EventItem> readEvents(Cursor cursor) {
        List<EventItem> events = null;
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            return null;
        }
        events = new ArrayList<EventItem>();

        cursor.moveToFirst();
        do {
            EventItem e = new EventRecord();
            EventCursorUtils.fillEvent((EventRecord) e, this, cursor);
            events.add(e);
        } while (cursor.moveToNext());

        return events;
    }

    /**
     * Updates the color panels from editPreferences. The header, day-of-week background,
     * week-number background and month panels are refreshed only for theme 0, while the text,
     * weekday and Saturday panels are refreshed for every theme. The Sunday and holiday panels are
     * not touched here.
     */
    private void applyPanelColors(int type) {
        if (type == 0) {
            headerColorPanel.setColor(editPreferences.headerColor);
        }
        headerTextColorPanel.setColor(editPreferences.headerTextColor);
        dayOfWeekTextColorPanel.setColor(editPreferences.dayOfWeekTextColor);
        weekNumberTextColorPanel.setColor(editPreferences.weekNumberTextColor);
        if (type == 0) {
            dayOfWeekBgColorPanel.setColor(editPreferences.dayOfWeekBgColor);
            weekNumberBgColorPanel.setColor(editPreferences.weekNumberBgColor);
            primaryMonthColorPanel.setColor(editPreferences.primaryMonthColor);
            secondaryMonthColorPanel.setColor(editPreferences.secondaryMonthColor);
        }

        weekdayColorPanel.setColor(editPreferences.weekdayColor);
        saturdayColorPanel.setColor(editPreferences.saturdayColor);
    }

    /**
     * Creates the loader only when the calendar is readable. The stored cursorLoader lets
     * loaderRunnable and the permission callback tell whether a loader exists.
     */
    private void initLoader() {
        if (CalendarUtils.canReadCalendar(CalendarWidgetSettingsActivityBase.this)) {
            cursorLoader = (CursorLoader)
                getSupportLoaderManager().c(loaderId, null, CalendarWidgetSettingsActivityBase.this);
        }
    }

    /**
     * Returns the preview to the saved look for the current theme. Alpha is 255 minus
     * transparency, so transparency 64 gives 191. Tags are set before selections so the spinner
     * listeners ignore these programmatic changes. Theme 0 restores the saved color scheme, themes
     * 1 and 2 restore the saved header color and frame, and other themes redraw their background
     * and apply the alpha.
     */
    private void refreshPreviewAlpha() {
        int alpha = 0xff - editPreferences.transparency;
        applyColorsToPreview();
        switch (editPreferences.theme) {
            case 0:
                headerBgImage.setAlpha(alpha);
                colorSchemeSpinner.setTag(Integer.valueOf(savedPreferences.colorScheme));
                colorSchemeSpinner.setSelection(savedPreferences.colorScheme);
                break;
            case 1:
            case 2:
                int selectedItemPosition =
                    getColorSchemeIndex(savedPreferences.theme, savedPreferences.themeDrawable);
                headerSpinner.setTag(Integer.valueOf(selectedItemPosition));
                headerSpinner.setSelection(selectedItemPosition);

                bgImage.setImageResource(getFrameDrawable(selectedItemPosition));
                break;
            default:
                setPreviewBackground(editPreferences.theme);
                bgImage.setAlpha(alpha);
                break;
        }
    }

    /**
     * Creates the drawer bound to editPreferences itself rather than a copy, so later edits are
     * visible to it. Text sizes default to dimension resources in pixels. A size stored under
     * appwidget<id>_title_size or _date_size replaces the default as size times scaledDensity: 14
     * at 2.0 gives 28 px.
     */
    private void initPreviewDrawer() {
        previewDrawer = new PreviewDrawer();
        previewDrawer.preferences = editPreferences;

        previewDrawer.setUseLtr(savedPreferences.useLtr);
        previewDrawer.alpha = (255 - savedPreferences.transparency);

        Resources res = getResources();
        float density = res.getDisplayMetrics().scaledDensity;

        float resizeLevel = res.getDimensionPixelSize(R.dimen.calendar_content_size);

        String key = String.format("appwidget%d_title_size", appWidgetId);
        int i = preferences.getInt(key, -1);
        if (i != -1) {
            resizeLevel = i * density;
        }
        previewDrawer.titleTextSize = resizeLevel;

        resizeLevel = res.getDimensionPixelSize(R.dimen.calendar_date_size);
        key = String.format("appwidget%d_date_size", appWidgetId);
        i = preferences.getInt(key, -1);
        if (i != -1) {
            resizeLevel = i * density;
        }
        previewDrawer.dateTextSize = resizeLevel;

        previewView.drawer = previewDrawer;
    }

    /**
     * One-time binding that runs once the views are measured and the preferences are mapped. It
     * applies the visibilities, the drawer style, the storage request for bitmap themes, the
     * header spinner, the saved alpha and backgrounds, and then the first redraw.
     */
    private void bindInitialPreferencesToPreview() {
        DebugLog.log(logTag, "bindInitialPReferencesToPreview()");

        updateVisibilities();

        applyPreviewStyle();

        maybeRequestStoragePermission();

        refreshColorSchemeIfNeeded();

        refreshPreviewAlpha();

        refreshPreview();
    }

    /**
     * hideDeclined is taken from editPreferences once the preview drawer exists and is false
     * before that. The calendar list always comes from editPreferences.calendarIds.
     */
    private String getEventSelectionClause(int widgetId) {
        boolean hideDeclined = false;
        if (previewDrawer != null) {
            hideDeclined = editPreferences.hideDeclinedEvents;
        }
        return buildEventQuery(hideDeclined, editPreferences.calendarIds);
    }

    private void applyColorsToPreview() {
        applyPanelColors(savedPreferences.theme);
        applyColorFilters();
    }

    /**
     * Builds the weekly title. The start comes from computeWeekStartMillis and the end from
     * computeEndTime. The date copy is normalized and moved back to the configured first weekday:
     * if the weekday offset is -2, adding 7 moves it 5 days back. That copy and the end only
     * choose the format flags; the text itself formats timeMillis to dateEnd. Returns null while
     * the drawer is missing.
     */
    private String formatDateRangeLabel(Calendar calendar, StringBuilder dateRangeBuilder,
        Formatter dateFormatter, int widgetId) {
        if (previewDrawer != null) {
            int weekStart = editPreferences.firstDayOfWeek;
            long timeMillis = computeWeekStartMillis(calendar.getTimeInMillis(), weekStart, widgetId);
            long dateEnd = computeEndTime(timeMillis);
            Calendar date = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            date.setTimeInMillis(timeMillis);
            CalendarDayUtils.normalize(date);

            int difference = (CalendarUtils.convertDayOfWeek(date.get(Calendar.DAY_OF_WEEK)) - (weekStart - 1));
            if (difference != 0) {
                if (difference < 0) {
                    difference += 7;
                }
                date.set(Calendar.DATE, date.get(Calendar.DATE) - difference);
            }

            Calendar endDate = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            endDate.setTimeInMillis(dateEnd);

            int flags;
            // A range within one month shows dates without the year, a range that crosses a month
            // abbreviates the month, and a range that crosses a year abbreviates everything. The
            // year check runs last and overrides the month choice.
            if (date.get(Calendar.MONTH) != endDate.get(Calendar.MONTH)) {
                flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR;
            } else {
                flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
            }
            if (date.get(Calendar.YEAR) != endDate.get(Calendar.YEAR)) {
                flags = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_YEAR;
            }

            // The formatter appends to this buffer, so the buffer is emptied before each use to
            // keep old text out.
            dateRangeBuilder.setLength(0);
            String result = DateUtils
                .formatDateRange(this, dateFormatter, timeMillis, dateEnd, flags, timeZoneId)
                .toString();
            return result;
        }
        return null;
    }

    /**
     * Code 200 is matched in onRequestPermissionsResult, where a grant refreshes the background
     * bitmap.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(CalendarWidgetSettingsActivityBase.this, readStoragePermissions, 200);
    }

    /**
     * Builds the WHERE clause for the instances query. With ids "1,3" and hideDeclined on API 15
     * or later, the result is calendar_id in (1,3) and selfAttendeeStatus !=2. With no ids, it
     * filters on visible = 1, or on selected = 1 before API 15. The id string is pasted in
     * unchanged, so it must already be a comma-separated list of numbers.
     */
    private static String buildEventQuery(boolean hideDeclined, String selectedCalendarIds) {
        StringBuilder where = new StringBuilder();

        if (hideDeclined) {
            if (isApi15OrLater()) {
                where.append(selectedCalendarIds == null ? "visible = 1 and "
                    : "calendar_id in (" + selectedCalendarIds + ") and ");
                where.append(Events.SELF_ATTENDEE_STATUS);
                where.append(" !=");
                where.append(Attendees.ATTENDEE_STATUS_DECLINED);
            } else {
                where.append(selectedCalendarIds == null ? "selected = 1 and "
                    : "calendar_id in (" + selectedCalendarIds + ") and ");
                where.append(Events.SELF_ATTENDEE_STATUS);
                where.append(" !=");
                where.append(Attendees.ATTENDEE_STATUS_DECLINED);
            }
        } else {
            if (isApi15OrLater()) {
                where.append(selectedCalendarIds == null ? "visible = 1"
                    : "calendar_id in (" + selectedCalendarIds + ")");
            } else {
                where.append(selectedCalendarIds == null ? "selected = 1"
                    : "calendar_id in (" + selectedCalendarIds + ")");
            }
        }

        return where.toString();
    }

    /**
     * Themes 7 and 8 draw a bitmap background, so they request the storage permission when
     * hasCalendarPermission reports it missing.
     */
    private void maybeRequestStoragePermission() {
        int widgetType = editPreferences.theme;
        boolean wallpaperBased = widgetType == 7 || widgetType == 8;
        if (wallpaperBased &&
            !hasCalendarPermission()) {
            requestStoragePermission();
        }
    }

    /**
     * Returns null when the manager has no provider info for this id. In that case isWeekWidget
     * stays false, and broadcasts go out without an explicit class.
     */
    private String getProviderClassName() {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
        if (info != null) {
            return info.provider.getClassName();
        }
        return null;
    }

    /**
     * Instances URI for the displayed period, in the form <base>/<start>/<end> in milliseconds.
     * For displayed type 6 the end is the start plus 6 weeks less 1 s, i.e. start + 3,628,799,000.
     */
    private Uri getLoaderUri() {
        Calendar t = GregorianCalendar.getInstance(TimeZone.getTimeZone(
            CalendarUtils.getTimeZone(CalendarWidgetSettingsActivityBase.this,
                null)));
        long now = getStartTimeMillis();
        t.setTimeInMillis(now);

        int firstDay = editPreferences.firstDayOfWeek;
        long startTime = computeWeekStartMillis(now, firstDay, appWidgetId);
        long endTime = computeEndTime(startTime);

        Uri uri = Uri.withAppendedPath(getInstancesUri(),
            Long.toString(startTime) + "/" + Long.toString(endTime));
        return uri;
    }

    /**
     * Redraws only after the preview has been measured. The drawer gets the height minus the
     * header, which is 48 dp with a double header and 32 dp otherwise: a 400 px preview at density
     * 2 with a single header leaves 336 px. Types 5 and above draw as a month.
     */
    private void updatePreviewDrawer(Context context, PreviewDrawer drawer, Calendar calendar,
        int widgetId) {

        int width = previewWidth;
        int height = previewHeight;
        if (width > 0 && height > 0) {

            final int configHeight = height - DisplayUtils
                .dpToPx(context, useDoubleHeaderCheckbox.isChecked() ? 48 : 32);

            int firstDay = editPreferences.firstDayOfWeek;
            long weekStartTime =
                computeWeekStartMillis(calendar.getTimeInMillis(), firstDay, widgetId);

            drawer.setup(context, width, configHeight, calendar.getTimeInMillis(),
                weekStartTime, getDefaultViewType(), widgetId);

            boolean isMonth = (getDisplayedType() >= 5);

            drawer.setMonthView(isMonth);

            previewView.redraw();
        }
    }

    /**
     * Redraws from the persisted start time rather than the current moment, so the preview follows
     * the stored start of the period.
     */
    private void refreshPreview() {
        DebugLog.isEnabled();
        Calendar t = GregorianCalendar.getInstance(TimeZone.getTimeZone(
            CalendarUtils.getTimeZone(CalendarWidgetSettingsActivityBase.this,
                null)));

        long now = getStartTimeMillis();
        t.setTimeInMillis(now);

        updatePreviewDrawer(this, previewDrawer, t, appWidgetId);
    }

    /**
     * Copies each color of the selected scheme from ColorSchemeHelper into editPreferences, and
     * Saturday takes the weekday color. The panels and header tints are refreshed afterwards so
     * the controls match.
     */
    private void applyColorSchemeValues() {
        editPreferences.headerColor = ColorSchemeHelper.getHeaderColor(editPreferences.colorScheme);
        editPreferences.dayOfWeekTextColor =
            ColorSchemeHelper.getDayOfWeekTextColor(editPreferences.colorScheme);
        editPreferences.dayOfWeekBgColor =
            ColorSchemeHelper.getDayOfWeekBgColor(editPreferences.colorScheme);

        editPreferences.weekNumberTextColor =
            ColorSchemeHelper.getWeekNumberTextColor(editPreferences.colorScheme);
        editPreferences.weekNumberBgColor =
            ColorSchemeHelper.getWeekNumberBgColor(editPreferences.colorScheme);

        editPreferences.weekdayColor = ColorSchemeHelper.getWeekdayColor(editPreferences.colorScheme);
        editPreferences.saturdayColor = editPreferences.weekdayColor;

        editPreferences.primaryMonthColor =
            ColorSchemeHelper.getPrimaryMonthColor(editPreferences.colorScheme);
        editPreferences.secondaryMonthColor =
            ColorSchemeHelper.getSecondaryMonthColor(editPreferences.colorScheme);

        editPreferences.headerTextColor = ColorSchemeHelper.getHeaderTextColor(editPreferences.colorScheme);

        applyPanelColors(editPreferences.theme);
        applyColorFilters();
    }

    /**
     * Resets colors when the theme changes. Theme 0 returns to scheme 0, takes that scheme's
     * colors and returns early. Other themes set black or white text colors per theme, then force
     * the header, day-of-week background, week-number background and month colors to white. An
     * unknown theme gets only those white values.
     */
    private void resetColorsForType() {
        int type = editPreferences.theme;
        switch (type) {
            case 0:
                editPreferences.colorScheme = 0;
                // The tag is set before the selection, so the color scheme listener sees no change
                // and does not run onColorSchemeChanged a second time.
                colorSchemeSpinner.setTag(Integer.valueOf(0));
                colorSchemeSpinner.setSelection(editPreferences.colorScheme);

                applyColorSchemeValues();
                return;
            case 1:
                editPreferences.headerTextColor = 0xff000000;
                editPreferences.dayOfWeekTextColor = 0xff000000;
                editPreferences.dayOfWeekBgColor = 0xffffffff;
                editPreferences.weekNumberTextColor = 0xff000000;
                editPreferences.weekNumberBgColor = 0xffffffff;
                editPreferences.weekdayColor = 0xff000000;
                editPreferences.saturdayColor = 0xff000000;
                break;
            case 2:
            case 3:
                editPreferences.headerTextColor = 0xffffffff;
                editPreferences.dayOfWeekTextColor = 0xffffffff;

                editPreferences.weekNumberTextColor = 0xffffffff;

                editPreferences.weekdayColor = 0xffffffff;
                editPreferences.saturdayColor = 0xffffffff;

                break;
            case 4:
            case 6:
            case 7:
                editPreferences.headerTextColor = 0xff000000;
                editPreferences.dayOfWeekTextColor = 0xffffffff;
                editPreferences.weekNumberTextColor = 0xff000000;

                editPreferences.weekdayColor = 0xff000000;
                editPreferences.saturdayColor = 0xff000000;
                break;
            case 5:
                editPreferences.headerTextColor = 0xff000000;
                editPreferences.dayOfWeekTextColor = 0xff000000;

                editPreferences.weekNumberTextColor = 0xff000000;

                editPreferences.weekdayColor = 0xff000000;
                editPreferences.saturdayColor = 0xff000000;
                break;
            case 8:
                editPreferences.headerTextColor = 0xffffffff;
                editPreferences.dayOfWeekTextColor = 0xff000000;

                editPreferences.weekNumberTextColor = 0xffffffff;

                editPreferences.weekdayColor = 0xffffffff;
                editPreferences.saturdayColor = 0xffffffff;
                break;
            default:
                break;
        }

        editPreferences.headerColor = 0xffffffff;

        editPreferences.dayOfWeekBgColor = 0xffffffff;
        editPreferences.weekNumberBgColor = 0xffffffff;

        editPreferences.primaryMonthColor = 0xffffffff;
        editPreferences.secondaryMonthColor = 0xffffffff;

        applyColorFilters();
    }

    /**
     * Returns the cached blurred bitmap, or starts loading one and returns null. The result
     * arrives later in onBitmapLoaded, which sets it on the background if that image is visible.
     */
    private Bitmap getPreviewBitmap() {
        if (previewBitmap != null) {
            return previewBitmap;
        } else {
            loadPreviewBitmap();
            return null;
        }
    }

    /**
     * Sets the background image for the current theme and applies the alpha 255 - transparency, so
     * a transparency of 255 makes the image fully clear. Theme 0 only fades the header image.
     * Themes 7 and 8 combine the cached bitmap with a skin overlay and fade both.
     */
    private void applyBackgroundImage() {
        final int alpha = (255 - editPreferences.transparency);
        switch (editPreferences.theme) {
            case 0:
                headerBgImage.setAlpha(alpha);
                break;
            case 1:
                setBackgroundForColorScheme(1);
                bgImage.setAlpha(alpha);
                break;
            case 2:
                setBackgroundForColorScheme(2);
                bgImage.setAlpha(alpha);
                break;
            case 3:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.darkness_double_line : R.drawable.darkness);
                bgImage.setAlpha(alpha);
                break;
            case 4:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.brightness_double_line : R.drawable.brightness);
                bgImage.setAlpha(alpha);
                break;
            case 5:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.modern_double_line : R.drawable.modern);
                bgImage.setAlpha(alpha);
                break;
            case 6:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.classic_double_line : R.drawable.classic);
                bgImage.setAlpha(alpha);
                break;
            case 7:
                {
                    bgImage.setImageBitmap(getPreviewBitmap());
                    skinImage.setImageResource(editPreferences.useDoubleHeader
                        ? R.drawable.translucent_double_line
                        : R.drawable.translucent);
                    bgImage.setAlpha(alpha);
                    skinImage.setAlpha(alpha);
                    break;
                }
            case 8:
                bgImage.setImageBitmap(getPreviewBitmap());
                skinImage.setImageResource(editPreferences.useDoubleHeader ?
                    R.drawable.translucent_dark_double_line : R.drawable.translucent_dark);
                bgImage.setAlpha(alpha);
                skinImage.setAlpha(alpha);
                break;

            default:
                break;
        }

    }

    /**
     * The order matters. Preferences are read before applyNightMode and the notice, the result is
     * set to cancelled before anything can finish, and the layout is inflated before views are
     * looked up. readIntentExtras sets appWidgetId before the per-widget flag is written, and
     * bindViews comes before initialize, which fills and wires the views.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getPreferences();
        applyNightMode();
        showPermissionsNotice();
        checkCalendarPermissions();

        onPreInit();

        timeZoneId = CalendarUtils.getTimeZone(this, null);

        delayedHandler = new Handler();

        CalendarUtils.prepare(this);

        // Until saveAndFinish sets RESULT_OK, leaving the screen reports cancellation to the host.
        setResult(RESULT_CANCELED);
        setTitle(R.string.widget_settings_title);
        setContentView(getLayoutResId());

        // Read from R.bool.tablet_config. setSeekBarMaxes uses it to choose the font slider range.
        isTablet = CalendarUtils.getBoolean(CalendarWidgetSettingsActivityBase.this, R.bool.tablet_config);
        readIntentExtras();

        markSettingsInitialized();

        // finish() does not stop this method, so the rest of onCreate still runs with the invalid
        // id.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        DeviceUtils.init();
        checkCalendarPermissions();

        bindViews();

        initialize();
    }

    /**
     * saveAndFinish calls this instead of finish when widget-size option 1 is chosen. It is empty
     * here.
     */
    protected void onSaveAndConfigure() {

    }

    /**
     * Called from the listeners when a locked option is chosen. It is empty here.
     */
    protected void showRewardAd(final Activity activity, boolean finishAfterLoad) {

    }

    /**
     * saveAndFinish calls this when premium features are used without an unlock and returns right
     * after, so the activity stays open.
     */
    protected void showUpgradePrompt(Activity activity, boolean finishAfterUpgrade,
        int stringId) {

    }

    /**
     * Themes at index 3 and above count as premium.
     */
    protected boolean isPremiumType(int type) {
        return type >= 3;
    }

    protected boolean isPremiumUnlocked() {
        if (CalendarUtils.isPremium(this)) {
            return true;
        }

        if (isRewardAdsQualified()) {
            return true;
        }

        return true;
    }

    /**
     * Per-widget flag stored under appwidget<id>_reward_ads_qualified. It is false when it has
     * never been written.
     */
    protected boolean isRewardAdsQualified() {
        String key = String.format("appwidget%d_reward_ads_qualified", appWidgetId);
        return preferences.getBoolean(key, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The spinner tag holds the last confirmed duration position, so closing the picker moves the
     * spinner from the custom entry back to it. After onTimeSet, the tag already points at the new
     * entry.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        durationSpinner.setSelection((Integer) durationSpinner.getTag());
    }

    /**
     * Applies the same restore as onCancel, so every way of closing the picker leaves the spinner
     * on the tagged entry.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        durationSpinner.setSelection((Integer) durationSpinner.getTag());
    }

    /**
     * Stores the picked time as the duration in minutes, through setDurationFromTime.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        setDurationFromTime(hourOfDay, minute);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Stops a pending blur refresh so that it cannot start a bitmap task after the activity is
     * paused.
     */
    @Override public void onPause() {
        super.onPause();
        paused = true;

        Handler handler = uiHandler;
        if (handler != null) {
            try {
                handler.removeCallbacks(previewRefreshRunnable);
            } catch (Exception e) {
                // ignore
            }
        }

        // Runs only on a real exit. A first-time placement that was never configured has its
        // widget id deleted through AppWidgetHost with host id 1. A widget opened from itself
        // without the flag just gets appwidget<id>_configured set to true.
        if (isFinishing()) {
            Context context = this;
            // delete the app widget if config not done
            // and the activity is not launched from widget.
            String key = String.format("appwidget%d_configured", appWidgetId);
            boolean isConfigured = preferences.getBoolean(key, false);
            if (!isConfigured && !launchedFromWidget) {
                AppWidgetHost host = new AppWidgetHost(context, 1);
                host.deleteAppWidgetId(appWidgetId);
            } else if (launchedFromWidget && !isConfigured) {
                SharedPreferences prefs = preferences;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, true);
                editor.commit();
            }
        }
    }

    /**
     * Clears the pause flag. No reload is queued here.
     */
    @Override public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    /**
     * Code 100 is the calendar request, and only the first result (READ_CALENDAR) is checked. If
     * no loader exists yet, one is created; otherwise a reload is scheduled. Code 200 is the
     * storage request: its grant puts the cached bitmap on bgImage, or null while the load started
     * by getPreviewBitmap is still running.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100 && grantResults != null && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionsGranted = true;
            if (cursorLoader == null) {
                LoaderManager supportLoaderManager = getSupportLoaderManager();
                cursorLoader = (CursorLoader) supportLoaderManager.c(loaderId, null, this);
            } else {
                scheduleCalendarReload();
            }
        } else if (requestCode == 200 && grantResults != null && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            bgImage.setImageBitmap(getPreviewBitmap());
        }
    }

    /**
     * Reads the controls directly. Premium use means any of: a theme from index 3, start-hour or
     * rectangle drawing on, an all-day or timed color set to anything other than the
     * Integer.MIN_VALUE marker, multi-week highlighting on, or Saturday or Sunday hidden.
     */
    protected boolean usesPremiumFeatures() {
        if (isPremiumType(editPreferences.theme)) {
            return true;
        }

        if (startHourCheckbox.isChecked()) {
            return true;
        }

        if (drawNonallDayEventAsRectCheckbox.isChecked()) {
            return true;
        }

        if (alldayColorPanel.getColor() != Integer.MIN_VALUE) {
            return true;
        }

        if (nonAlldayColorPanel.getColor() != Integer.MIN_VALUE) {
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
     * Sends the update action with the widget id in the appWidgetId extra. If the provider class
     * loads, the intent is explicit. A failed lookup is ignored, and the broadcast then goes out
     * with only the action.
     */
    protected void sendWidgetUpdateBroadcast() {
        final String ACTION = "com.exampledev.vera.calendarplus.widgets.APPWIDGET_UPDATE";

        Context context = CalendarWidgetSettingsActivityBase.this;

        Intent intent = new Intent();

        if (providerClassName != null) {
            try {
                intent.setClass(context, Class.forName(providerClassName));
            } catch (Exception e) {
                // ignore
            }
        }
        intent.setAction(ACTION);
        intent.putExtra("appWidgetId", appWidgetId);

        context.sendBroadcast(intent);
    }

    protected void requestCalendarLoad() {
        CalendarUtils.canReadCalendar(CalendarWidgetSettingsActivityBase.this);
    }

    /**
     * Public entry point for a new calendar selection. The id string becomes part of the SQL of
     * the next query, and a reload is scheduled so the preview picks it up.
     */
    public void setSelectedCalendarIds(String calendarIdsStr) {
        editPreferences.calendarIds = calendarIdsStr;

        scheduleCalendarReload();
    }

    /**
     * Fills the today-highlight spinner from R.array.today_highlight_type. setupColorSchemeNames
     * is the method that fills the color scheme spinner.
     */
    protected void setupColorSchemeSpinner() {
        todayHighlightTypes =
            CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(
                R.array.today_highlight_type);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            todayHighlightTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        todayHighlightSpinner.setAdapter(adapter);
    }


    /**
     * Fills the color scheme spinner. saveAndFinish stores the selected position as
     * editPreferences.colorScheme.
     */
    protected void setupColorSchemeNames() {
        colorSchemeNames =
            CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(R.array.color_schemes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            colorSchemeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSchemeSpinner.setAdapter(adapter);

    }

    /**
     * Preselects the saved alignment before setupListeners attaches the listener that writes it to
     * editPreferences.
     */
    protected void setupDayOfWeekSpinner() {
        String dayOfWeekNames[] =
            CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(
                R.array.day_of_week_alignment);
        ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(CalendarWidgetSettingsActivityBase.this,
                android.R.layout.simple_spinner_item, dayOfWeekNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayOfWeekAlignmentSpinner.setAdapter(adapter);

        dayOfWeekAlignmentSpinner.setSelection(savedPreferences.dayOfWeekAlignment);
    }

    /**
     * Returns the number of weeks shown; 5 and above means a month view. A stored
     * appwidget<id>_type maps 4 to 6 and any other value v to v + 1, so 0 gives 1. Without a
     * stored type, month widgets get 6, and week widgets take 1, 2 or 3 from 1Week, 2Week or 3Week
     * in the provider class name, or else the default 2.
     */
    protected int getDisplayedType() {
        String type_key = String.format("appwidget%d_type", appWidgetId);
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(this);
        int oldMonthWidgetType = prefs.getInt(type_key, -1);
        if (oldMonthWidgetType != -1) {
            if (oldMonthWidgetType == 4) {
                return 6;
            }
            return oldMonthWidgetType + 1;
        }

        if (!isWeekWidget && oldMonthWidgetType == -1) {
            return 6;
        }

        if (isWeekWidget) {
            if (providerClassName.contains("1Week")) {
                return 1;
            }
            if (providerClassName.contains("2Week")) {
                return 2;
            }
            if (providerClassName.contains("3Week")) {
                return 3;
            }
        }

        return getDefaultViewType();
    }

    protected int getLayoutResId() {
        return R.layout.widget_settings_activity_layout_tab_base;
    }

    /**
     * The lists are read once, but each call appends another custom entry (Integer.MAX_VALUE with
     * the custom label), so this runs once, from initialize. The saved duration is then located,
     * and added if needed, and its index is stored as the tag that the picker callbacks restore.
     */
    protected void setupDurationSpinner() {
        if (durationMinutesValues == null) {
            durationMinutesValues =
                readIntArray(CalendarWidgetSettingsActivityBase.this.getResources(),
                    R.array.duration_minutes_values);
            durationMinutesLabels =
                readStringArray(CalendarWidgetSettingsActivityBase.this.getResources(),
                    R.array.duration_minutes_labels);
        }

        durationMinutesValues.add(Integer.MAX_VALUE);
        durationMinutesLabels.add(getCustomNotificationLabel());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            durationMinutesLabels);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        durationSpinner.setAdapter(adapter);
        int selection = selectDurationIndex(savedPreferences.duration);
        durationSpinner.setTag(Integer.valueOf(selection));
        durationSpinner.setSelection(selection);

        durationSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                // The last position is the custom entry. When unlocked it opens the time picker;
                // otherwise the spinner returns to the tagged position and a reward ad is offered.
                // Any other position stores its minutes and becomes the new tag.
                if (position == durationMinutesValues.size() - 1) {
                    if (isPremiumUnlocked()) {
                        showTimePicker();

                    } else {
                        int i;
                        if (parent == null || parent.getTag() == null) {
                            i = 0;
                        } else {
                            i = (Integer) ((AppCompatSpinner) parent).getTag();
                        }
                        ((AppCompatSpinner) parent).setSelection(i);
                        showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                    }
                } else {
                    editPreferences.duration = durationMinutesValues.get(position);

                    parent.setTag(position);

                    setDurationUtcVisibility(editPreferences);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        // The initial UTC row visibility follows the saved duration.
        setDurationUtcVisibility(savedPreferences);
    }

    protected String getCustomNotificationLabel() {
        return this.getResources().getString(R.string.edit_custom_notification);
    }

    /**
     * Positions above 0 are premium. When locked, the spinner snaps back to 0 and offers a reward
     * ad; otherwise the position is kept in the tag.
     */
    protected void setupEmptyCellTapSpinner() {
        if (tapActionsForEmptyCells == null) {
            tapActionsForEmptyCells =
                CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(
                    R.array.tap_actions_for_empty_cells);
        }
        ArrayAdapter<String> adapter = new StringSpinnerAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            tapActionsForEmptyCells);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        emptyCellTapSpinner.setAdapter(adapter);
        emptyCellTapSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                if (!isPremiumUnlocked() && position > 0) {
                    ((AppCompatSpinner) parent).setSelection(0);
                    showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                } else {
                    parent.setTag(position);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    /**
     * End of the displayed period: the start plus getDisplayedType weeks, less one second so the
     * end stays before the next period begins. Type 2 gives start + 1,209,599,000 ms, and type 6
     * gives start + 3,628,799,000 ms.
     */
    protected long computeEndTime(long startTime) {
        int numOfWeek = getDisplayedType();
        final long endTime = startTime + numOfWeek * 7 * 86400000L - 1000L;
        return endTime;
    }

    /**
     * Refills the header-color spinner from R.array.theme_colors. Positions 0, 1 and 2 correspond
     * to the blue, green and pink frames in getFrameDrawable.
     */
    protected void setupThemeColorSpinner() {
        if (themeColors == null) {
            themeColors =
                CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(
                    R.array.theme_colors);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            themeColors);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        headerSpinner.setAdapter(adapter);
    }

    /**
     * Runs only when both event colors are still the Integer.MIN_VALUE marker. It only records
     * appwidget<id>_color_migrated as true, once, and changes no colors.
     */
    protected void migrateColors() {
        WidgetPreferences prefs = savedPreferences;
        if (prefs.allDayColor == Integer.MIN_VALUE && prefs.nonAllDayColor == Integer.MIN_VALUE) {
            SharedPreferences preferences = this.preferences;
            String key = String.format("appwidget%d_color_migrated", appWidgetId);
            boolean isMigrated = preferences.getBoolean(key, false);
            if (!isMigrated) {
                SharedPreferences prefs2 = this.preferences;
                SharedPreferences.Editor editor = prefs2.edit();
                key = String.format("appwidget%d_color_migrated", appWidgetId);
                editor.putBoolean(key, true);
                editor.commit();
            }
        }
    }

    /**
     * Opens the color dialog seeded with the panel's current color. The reset label is the first
     * entry of R.array.visibility and is read once. OK writes the value from dialog.c() to the
     * panel and to the matching editPreferences fields, then redraws. The three default panels fan
     * one color out to several fields and panels.
     */
    protected void pickColor(final ColorPanelView panelView) {
        if (resetButtonText == null) {
            resetButtonText = getResources().getStringArray(R.array.visibility)[0];
        }

        int initialColor = panelView.getColor();
        final afzkl.development.colorpickerview.a.a dialog =
            new afzkl.development.colorpickerview.a.a(CalendarWidgetSettingsActivityBase.this, initialColor);

        dialog.setTitle(R.string.select_color_label);
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int which) {

                    final int color = dialog.c();
                    panelView.setColor(color);
                    // The default background fills every background slot: day of week, both month
                    // colors and week number.
                    if (panelView == defaultBackgroundColorPanel) {
                        editPreferences.dayOfWeekBgColor = color;

                        editPreferences.primaryMonthColor = color;
                        editPreferences.secondaryMonthColor = color;

                        editPreferences.weekNumberBgColor = color;

                        dayOfWeekBgColorPanel.setColor(color);
                        primaryMonthColorPanel.setColor(color);
                        secondaryMonthColorPanel.setColor(color);

                        weekNumberBgColorPanel.setColor(color);
                    } else if (panelView == defaultLabelColorPanel) {
                        editPreferences.headerTextColor = color;
                        editPreferences.weekNumberTextColor = color;
                        editPreferences.dayOfWeekTextColor = color;

                        headerTextColorPanel.setColor(color);
                        weekNumberTextColorPanel.setColor(color);
                        dayOfWeekTextColorPanel.setColor(color);
                        applyColorFilters();
                    } else if (panelView == defaultDateColorPanel) {
                        editPreferences.weekdayColor = color;
                        editPreferences.saturdayColor = color;
                        editPreferences.sundayColor = color;
                        editPreferences.holidayColor = color;

                        weekdayColorPanel.setColor(color);
                        saturdayColorPanel.setColor(color);
                        sundayColorPanel.setColor(color);
                        holidayColorPanel.setColor(color);
                    } else {
                        // Every other panel maps to exactly one field. The header panel also
                        // retints the header image, and the header text panel also retints the
                        // icons and title.
                        if (panelView == headerColorPanel) {
                            editPreferences.headerColor = color;
                            headerBgImage.setColorFilter(color);
                        } else if (panelView == headerTextColorPanel) {
                            editPreferences.headerTextColor = color;
                            applyColorFilters();
                        } else if (panelView == dayOfWeekTextColorPanel) {
                            editPreferences.dayOfWeekTextColor = color;
                        } else if (panelView == dayOfWeekBgColorPanel) {
                            editPreferences.dayOfWeekBgColor = color;
                        } else if (panelView == weekNumberTextColorPanel) {
                            editPreferences.weekNumberTextColor = color;
                        } else if (panelView == weekNumberBgColorPanel) {
                            editPreferences.weekNumberBgColor = color;
                        } else if (panelView == primaryMonthColorPanel) {
                            editPreferences.primaryMonthColor = color;
                        } else if (panelView == secondaryMonthColorPanel) {
                            editPreferences.secondaryMonthColor = color;
                        } else if (panelView == weekdayColorPanel) {
                            editPreferences.weekdayColor = color;
                        } else if (panelView == sundayColorPanel) {
                            editPreferences.sundayColor = color;
                        } else if (panelView == saturdayColorPanel) {
                            editPreferences.saturdayColor = color;
                        } else if (panelView == holidayColorPanel) {
                            editPreferences.holidayColor = color;
                        } else if (panelView == todayColorPanel) {
                            editPreferences.todayColor = color;
                            useSystemColorAllowed = false;
                        }
                    }

                    refreshPreview();
                }
            });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int which) {
                    // ignore
                }
            });

        // Only the today panel gets a reset button.
        if (panelView == todayColorPanel) {
            dialog.setButton(Dialog.BUTTON_NEUTRAL, resetButtonText,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int which) {
                        // Where system colors are supported, the marker Integer.MIN_VALUE is
                        // stored and the panel shows the current system color. Otherwise the
                        // default today color is stored and shown.
                        if (DeviceUtils.supportsSystemColors()) {
                            editPreferences.todayColor = Integer.MIN_VALUE;
                            panelView
                                .setColor(ColorSchemeHelper.getSystemTodayColor(
                                    CalendarWidgetSettingsActivityBase.this));
                        } else {
                            editPreferences.todayColor = ColorSchemeHelper.getDefaultTodayColor();
                            panelView.setColor(editPreferences.todayColor);
                        }
                        refreshPreview();
                    }
                });
        }

        // Every close of the dialog reaches onColorPickerDismissed, which is an empty hook here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                onColorPickerDismissed();
            }
        });
        dialog.show();
    }

    /**
     * Without extras the id stays -1, and onCreate finishes. The id is written back into the
     * intent under EXTRA_APPWIDGET_ID, whose key is appWidgetId, which bindViews reads again
     * later. providerClassName is resolved here, so it is set before bindViews tests it for Week.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        launchedFromWidget =
            intent.getBooleanExtra("launchedFromWidget", false);

        providerClassName = getProviderClassName();
    }

    /**
     * Shows the permission notice once: the confirmed flag is written right after the dialog is
     * shown, whatever the user then does with it.
     */
    protected void showPermissionsNotice() {
        if (!shouldShowPermissionsNotice()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.o(R.string.permissions_notice);
        builder.k(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // nothing
            }
        });
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.permissions_notice, null);
        builder.q(view);

        final Resources res = getResources();
        final String text = res.getString(R.string.permissions_opt_out);
        final SpannableString ss = new SpannableString(text);
        // The span removes the default underline and opens this app's system details settings. A
        // failure to start that activity is ignored.
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(final TextPaint textPaint) {
                super.updateDrawState(textPaint);
                textPaint.setUnderlineText(false);
            }

            @Override
            public void onClick(final View widget) {
                final Intent intent = new Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS",
                    Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception ignore) {
                    // nothing
                }
            }
        };

        final String str = getResources().getString(R.string.settings_app_link);
        // The link covers the settings_app_link text inside permissions_opt_out. If that text is
        // not found, start is -1 and no link is added.
        final int start = text.indexOf(str);
        final int end = start + str.length();
        if (start >= 0) {
            ss.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        final TextView textView = (TextView) view.findViewById(R.id.more_textview);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog alertDialog = builder.a();
        alertDialog.show();

        // store the preference
        SharedPreferences prefs = this.preferences;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("preferences_permissions_notice_confirmed", true);
        editor.commit();
    }

    /**
     * The order matters. Adapters are set before savedPreferences is loaded because
     * bindPreferencesToViews selects positions in them. The week-start, alignment, week-number and
     * duration spinners read savedPreferences, so they come after the load. Listeners are attached
     * last, and programmatic selections set the tag first so the guarded listeners ignore them.
     */
    protected void initialize() {
        setupThemeSpinner();
        setupColorSchemeNames();
        setupTypeSpinner();
        setupColorSchemeSpinner();
        setupWordwrapSpinner();
        setupTapActionSpinner();
        setupEmptyCellTapSpinner();
        setSeekBarMaxes();
        setupWidgetSizeSpinner();

        savedPreferences = WidgetSettingsStore.load(this, appWidgetId);

        migrateColors();

        bindPreferencesToViews();
        setupWeekStartSpinner();
        setupDayOfWeekSpinner();
        setupWeekNumberSpinner();
        setupDurationSpinner();
        setupListeners();

        DebugLog.isEnabled();

        // Layout normally happens after onCreate returns, so the global layout listener usually
        // performs the one-time preview binding. This branch covers the case where layout has
        // already happened.
        if (isLayoutReady) {
            if (DebugLog.isEnabled()) {
                DebugLog.log(logTag, "initialize");
                DebugLog.log(logTag, new Object() {
                }.getClass().getEnclosingMethod().getName());
            }

            if (!previewLoaded) {
                previewLoaded = true;
                bindInitialPreferencesToPreview();
            }
        }
    }

    /**
     * Opens a 24-hour picker at the current duration, so 90 minutes shows 1:30. The cancel and
     * dismiss listeners restore the spinner position.
     */
    @TargetApi(11)
    protected void showTimePicker() {
        int duration = editPreferences.duration;
        int hour = duration / 60;
        int minute = duration % 60;

        timePickerDialog = new TimePickerDialog(this, this, hour, minute, true);

        timePickerDialog.show();
        timePickerDialog.setOnCancelListener(this);
        timePickerDialog.setOnDismissListener(this);
    }

    /**
     * True until the notice has been shown once.
     */
    protected boolean shouldShowPermissionsNotice() {
        SharedPreferences prefs = preferences;
        return !prefs
            .getBoolean("preferences_permissions_notice_confirmed",
                false);
    }

    /**
     * Theme change pipeline: visibilities, background image, per-theme colors, panels, drawer
     * style, the storage request for bitmap themes, then a redraw.
     */
    protected void refreshAll() {
        updateVisibilities();
        applyBackgroundImage();
        resetColorsForType();
        applyPanelColors(editPreferences.theme);
        applyPreviewStyle();
        maybeRequestStoragePermission();
        refreshPreview();
    }

    /**
     * The sense is inverted: it returns false when both read and write calendar permissions are
     * held. Otherwise it requests them with code 100 and returns true.
     */
    @TargetApi(Build.VERSION_CODES.M) protected boolean checkCalendarPermissions() {
        if ((ContextCompat.checkSelfPermission(
            CalendarWidgetSettingsActivityBase.this, calendarPermissions[0])
            == PackageManager.PERMISSION_GRANTED)
            && (ContextCompat.checkSelfPermission(
            CalendarWidgetSettingsActivityBase.this, calendarPermissions[1])
            == PackageManager.PERMISSION_GRANTED)) {
            return false;
        } else {
            ActivityCompat.requestPermissions(this, calendarPermissions, 100);
            return true;
        }
    }

    protected void onColorPickerDismissed() {
    }

    public void cancelAndFinish() {
        finish();
    }

    protected void onUpgradeClicked() {
    }

    /**
     * If premium features are used without an unlock, this stops here with the upgrade prompt.
     * Otherwise RESULT_OK with the widget id is set, the controls are copied into editPreferences,
     * and the settings are stored when they changed.
     */
    public void saveAndFinish() {
        boolean isAdUnlocked = isPremiumUnlocked();
        boolean usesPremiumFeatures = usesPremiumFeatures();
        if (!isAdUnlocked && usesPremiumFeatures) {
            showUpgradePrompt((Activity) CalendarWidgetSettingsActivityBase.this, true,
                R.string.want_to_upgrade_before_finish);
            return;
        }

        // Size option 0, 1 or 2. Option 2 exists only when an explicit width is stored.
        int widgetSize = widgetSizeSpinner.getSelectedItemPosition();
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        editPreferences.useLtr = useLtrCheckbox.isChecked();
        editPreferences.useLtrArrows = useLtrArrowCheckbox.isChecked();
        editPreferences.type = typeSpinner.getSelectedItemPosition();
        editPreferences.colorScheme = colorSchemeSpinner.getSelectedItemPosition();
        editPreferences.headerRadius = headerSeekBar.getProgress();
        // This is integer math: slider 50 gives 255 * 50 / 100 = 127, and ceil receives a whole
        // number. Reading back in bindPreferencesToViews, 127 gives ceil(49.8) = 50, so the slider
        // round-trips.
        editPreferences.transparency =
            (int) Math.ceil(0xff * alphaSeekBar.getProgress() / 100);
        editPreferences.showWeekNumber = showWeekNumberCheckbox.isChecked();

        editPreferences.showLunarDate = showLunarDateCheckbox.isChecked();

        editPreferences.showVerticalLine = showVerticalLineCheckbox.isChecked();
        editPreferences.hideDeclinedEvents = hideDeclinedEventsCheckbox.isChecked();

        editPreferences.themeDrawable = getThemeDrawableRes(editPreferences.theme);
        // The size and blur labels hold plain integers, written by their slider listeners and by
        // bindPreferencesToViews, so parsing them recovers the slider values.
        editPreferences.dateSize =
            Integer.parseInt(dateSizeValue.getText().toString());
        editPreferences.titleSize =
            Integer.parseInt(titleSizeValue.getText().toString());
        editPreferences.blur =
            Integer.parseInt(blurValue.getText().toString());
        editPreferences.tapAction = tapSpinner.getSelectedItemPosition();
        editPreferences.emptyCellTapAction = emptyCellTapSpinner.getSelectedItemPosition();
        editPreferences.startHour = startHourCheckbox.isChecked() ? 1 : 0;
        // Position 0, 1 or 2 maps to Monday, Saturday or Sunday.
        editPreferences.firstDayOfWeek = weekStartValues[weekStartDaysSpinner.getSelectedItemPosition()];
        editPreferences.weekdayColor = weekdayColorPanel.getColor();

        editPreferences.saturdayColor = saturdayColorPanel.getColor();
        editPreferences.sundayColor = sundayColorPanel.getColor();

        if (holidayColorPanel != null) {
            editPreferences.holidayColor = holidayColorPanel.getColor();

        }
        editPreferences.adjustColor = adjustColorCheckbox.isChecked();

        editPreferences.adjustAllDayTextColor = adjustAlldayTextColorCheckbox.isChecked();

        editPreferences.drawRoundRect = drawRoundRectCheckbox.isChecked();

        editPreferences.drawNonAllDayEventAsRect = drawNonallDayEventAsRectCheckbox.isChecked();

        editPreferences.useUtc = utcCheckbox.isChecked();
        editPreferences.todayHighlight = todayHighlightSpinner.getSelectedItemPosition();
        // Unless the user picked a today color, devices with system colors store the
        // Integer.MIN_VALUE marker.
        if (DeviceUtils.supportsSystemColors() && useSystemColorAllowed) {
            editPreferences.todayColor = Integer.MIN_VALUE;

        }
        editPreferences.fadeSideMonths = fadeSideMonthsCheckbox.isChecked();
        editPreferences.highlightMultiweekEvents = highlightMultiweekEventsCheckbox.isChecked();
        editPreferences.dayOfWeekAlignment = dayOfWeekAlignmentSpinner.getSelectedItemPosition();
        editPreferences.weekNumberStandard = weekNumberStandardSpinner.getSelectedItemPosition();

        // Changed settings are stored and broadcast. If nothing changed but size option 0 is
        // chosen while an explicit size is stored, the explicit width and height are both reset to
        // -1 and the widget is told to update. Otherwise a broadcast goes out only when
        // permissionsGranted is set.
        boolean changed = isPreferenceChanged();
        if (changed) {
            WidgetSettingsStore.save(this, editPreferences, appWidgetId,
                isWeekWidget, widgetSize);
            sendWidgetUpdateBroadcast();
        } else {
            boolean explicitWidth = hasExplicitWidth();
            if (widgetSize == 0 && explicitWidth) {
                SharedPreferences preferences = this.preferences;
                String key1 = String.format("appwidget%d_explicit_width", appWidgetId);
                String key2 = String.format("appwidget%d_explicit_height", appWidgetId);

                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(key1, -1);
                editor.putInt(key2, -1);
                editor.commit();
                sendWidgetUpdateBroadcast();
            } else {
                if (permissionsGranted) {
                    sendWidgetUpdateBroadcast();
                }
            }
        }

        // Option 1 hands over to onSaveAndConfigure and leaves the activity open. Any other option
        // finishes.
        if (widgetSize == 1) {
            onSaveAndConfigure();
        } else {
            finish();
        }
    }

    /**
     * Maps savedPreferences into the controls, then clones them into editPreferences and prepares
     * the header, drawer and loader. Spinner tags are set before the selections, so the listeners,
     * which act only when tag and position differ, treat these selections as no change.
     */
    protected void bindPreferencesToViews() {
        useLtrCheckbox.setChecked(savedPreferences.useLtr);
        // Forced LTR on a platform with RTL support lays the whole preview out left to right and
        // hides the arrows option. Otherwise, in an RTL locale, the arrows option is shown and can
        // turn just the header to LTR.
        if (savedPreferences.useLtr && DeviceUtils.supportsRtl()) {
            previewRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            useLtrArrowsGroup.setVisibility(View.GONE);
        } else {
            if (DeviceUtils.supportsRtl()) {
                int direction = getResources().getConfiguration().getLayoutDirection();
                if (direction == View.LAYOUT_DIRECTION_RTL) {
                    useLtrArrowsGroup.setVisibility(View.VISIBLE);
                    useLtrArrowCheckbox.setChecked(savedPreferences.useLtrArrows);
                    if (savedPreferences.useLtrArrows) {
                        View header = findViewById(R.id.widget_header);
                        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }
                }
            }
        }

        showSaturdayCheckbox.setChecked(savedPreferences.showSaturday);
        showSundayCheckbox.setChecked(savedPreferences.showSunday);

        themeSpinner.setTag(savedPreferences.theme);
        themeSpinner.setSelection(savedPreferences.theme);

        colorSchemeSpinner.setTag(savedPreferences.colorScheme);
        colorSchemeSpinner.setSelection(savedPreferences.colorScheme);

        headerSpinner.setTag(Integer.valueOf(
            getColorSchemeIndex(savedPreferences.theme, savedPreferences.themeDrawable)));
        headerSpinner.setSelection(
            getColorSchemeIndex(savedPreferences.theme, savedPreferences.themeDrawable));

        wordwrapSpinner.setTag(Integer.valueOf(savedPreferences.wordwrap));
        wordwrapSpinner.setSelection(savedPreferences.wordwrap);

        if (savedPreferences.theme == 0) {
            headerColorPanel.setColor(savedPreferences.headerColor);
            headerBgImage.setColorFilter(savedPreferences.headerColor);
            headerBgImage
                .setImageResource(WidgetSettingsStore.getHeaderDrawable(savedPreferences.headerRadius));

        }
        headerRadiusValue.setText(String.valueOf(savedPreferences.headerRadius));
        headerSeekBar.setProgress(savedPreferences.headerRadius);

        headerColorPanel.setTag(savedPreferences.headerColor);
        headerColorPanel.setColor(savedPreferences.headerColor);

        dayOfWeekTextColorPanel.setTag(savedPreferences.dayOfWeekBgColor);
        dayOfWeekTextColorPanel.setColor(savedPreferences.dayOfWeekTextColor);

        dayOfWeekBgColorPanel.setTag(savedPreferences.dayOfWeekBgColor);
        dayOfWeekBgColorPanel.setColor(savedPreferences.dayOfWeekBgColor);

        weekNumberTextColorPanel.setTag(savedPreferences.weekNumberTextColor);
        weekNumberTextColorPanel.setColor(savedPreferences.weekNumberTextColor);

        weekNumberBgColorPanel.setTag(savedPreferences.weekNumberBgColor);
        weekNumberBgColorPanel.setColor(savedPreferences.weekNumberBgColor);

        primaryMonthColorPanel.setTag(savedPreferences.primaryMonthColor);
        primaryMonthColorPanel.setColor(savedPreferences.primaryMonthColor);

        secondaryMonthColorPanel.setTag(savedPreferences.secondaryMonthColor);
        secondaryMonthColorPanel.setColor(savedPreferences.secondaryMonthColor);

        typeSpinner.setSelection(savedPreferences.type);

        // Transparency 0..255 becomes a percentage rounded up, so 127 gives 50%.
        double transparency = savedPreferences.transparency;
        int progress = (int) Math.ceil(transparency * 100.0 / 255.0);
        alphaSeekBar.setProgress(progress);
        alphaValue.setText(Integer.toString(progress) + "%");

        blurValue.setText(Integer.toString(savedPreferences.blur));
        blurSeekBar.setProgress(savedPreferences.blur);

        dateSeekBar.setProgress(savedPreferences.dateSize);
        dateSizeValue.setText(Integer.toString(savedPreferences.dateSize));

        setBlurVisibility(savedPreferences.theme);

        titleSeekBar.setProgress(savedPreferences.titleSize);
        titleSizeValue.setText(Integer.toString(savedPreferences.titleSize));

        emptyCellTapSpinner.setTag(Integer.valueOf(savedPreferences.emptyCellTapAction));
        emptyCellTapSpinner.setSelection(savedPreferences.emptyCellTapAction);

        tapSpinner.setTag(savedPreferences.tapAction);
        tapSpinner.setSelection(savedPreferences.tapAction);

        // The three default panels start at the Integer.MIN_VALUE marker. They only fan a color
        // out when one is picked, and they are not saved themselves.
        defaultBackgroundColorPanel.setColor(Integer.MIN_VALUE);
        defaultLabelColorPanel.setColor(Integer.MIN_VALUE);
        defaultDateColorPanel.setColor(Integer.MIN_VALUE);

        alldayColorPanel.setColor(savedPreferences.allDayColor);
        nonAlldayColorPanel.setColor(savedPreferences.nonAllDayColor);

        weekdayColorPanel.setColor(savedPreferences.weekdayColor);
        saturdayColorPanel.setColor(savedPreferences.saturdayColor);
        sundayColorPanel.setColor(savedPreferences.sundayColor);
        holidayColorPanel.setColor(savedPreferences.holidayColor);

        startHourCheckbox.setChecked(savedPreferences.startHour == 1);
        showWeekNumberCheckbox.setChecked(savedPreferences.showWeekNumber);
        showLunarDateCheckbox.setChecked(savedPreferences.showLunarDate);
        showVerticalLineCheckbox.setChecked(savedPreferences.showVerticalLine);
        hideDeclinedEventsCheckbox.setChecked(savedPreferences.hideDeclinedEvents);

        adjustColorCheckbox.setChecked(savedPreferences.adjustColor);

        adjustAlldayTextColorCheckbox.setChecked(savedPreferences.adjustAllDayTextColor);

        drawRoundRectCheckbox.setChecked(savedPreferences.drawRoundRect);

        drawNonallDayEventAsRectCheckbox.setChecked(savedPreferences.drawNonAllDayEventAsRect);

        utcCheckbox.setChecked(savedPreferences.useUtc);
        todayHighlightSpinner.setSelection(savedPreferences.todayHighlight);
        todayColorPanel.setColor(savedPreferences.todayColor);

        useDoubleHeaderCheckbox.setChecked(savedPreferences.useDoubleHeader);
        fadeSideMonthsCheckbox.setChecked(savedPreferences.fadeSideMonths);

        highlightMultiweekEventsCheckbox.setChecked(savedPreferences.highlightMultiweekEvents);

        useArrowEdgeCheckbox.setChecked(savedPreferences.useArrowEdge);
        updateArrowEdgeEnabled(savedPreferences);

        // From here on, edits go to the clone, so savedPreferences keeps the loaded values for
        // isPreferenceChanged and the restore paths.
        editPreferences = savedPreferences.clone();

        // Position 2 exists only in the adapter built when an explicit width is stored.
        if (hasExplicitWidth()) {
            widgetSizeSpinner.setSelection(2);
        }

        if (DebugLog.isEnabled()) {
            DebugLog.log(logTag, "mapCurrentPreferences");
            DebugLog.log(logTag, editPreferences.toLogString());
        }

        // refresh is false because the drawer is only created on the next line.
        updateHeaderLayout(editPreferences.useDoubleHeader, false);

        initPreviewDrawer();

        initLoader();
    }

    /**
     * Follows the system night mode where that is supported, and the battery-saver setting
     * otherwise.
     */
    @SuppressLint("WrongConstant")
    protected void applyNightMode() {
        if (DeviceUtils.supportsFollowSystemNightMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
        }

        // Logs the resulting mode name. An unknown mode returns without logging.
        if (DebugLog.isEnabled()) {
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            String n;
            switch (nightMode) {
                case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                    n = "follow system";
                    break;
                case AppCompatDelegate.MODE_NIGHT_YES:
                    n = "dark";
                    break;
                case AppCompatDelegate.MODE_NIGHT_NO:
                    n = "light";
                    break;
                case AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY:
                    n = "follow battery";
                    break;
                case AppCompatDelegate.MODE_NIGHT_UNSPECIFIED:
                    n = "unspecified";
                    break;
                default:
                    return;
            }
            DebugLog.log("mode", n);
        }
    }

    /**
     * Besides recoloring, this sets permissionsGranted, so saveAndFinish will broadcast an update
     * even if the settings end up unchanged.
     */
    protected void onColorSchemeChanged() {
        applyColorSchemeValues();
        refreshPreview();
        permissionsGranted = true;
    }

    /**
     * Frame drawable for themes 1 and 2 from the header spinner position, with double-line
     * variants when the double header is on. A position above 2 gives the single-line blue frame.
     * The theme-1 branch tests the argument, while the theme-2 branch tests editPreferences.theme.
     * Everything else returns -1, which updateHeaderLayout treats as a signal to call
     * setPreviewBackground.
     */
    protected int getThemeDrawableRes(int i) {
        int id = -1;
        if (i != 0 && i <= 2) {
            int position = headerSpinner.getSelectedItemPosition();
            if (i == 1) {
                switch (position) {
                    case 0:
                        id = editPreferences.useDoubleHeader ? R.drawable.colorboard_blue_double_line
                            : R.drawable.colorboard_blue;
                        break;
                    case 1:
                        id = editPreferences.useDoubleHeader ? R.drawable.colorboard_green_double_line
                            : R.drawable.colorboard_green;
                        break;
                    case 2:
                        id = editPreferences.useDoubleHeader ? R.drawable.colorboard_pink_double_line
                            : R.drawable.colorboard_pink;
                        break;
                    default:
                        id = R.drawable.colorboard_blue;
                        break;
                }
            } else if (editPreferences.theme == 2) {
                switch (position) {
                    case 0:
                        id = editPreferences.useDoubleHeader ? R.drawable.whiteframe_blue_double_line
                            : R.drawable.whiteframe_blue;
                        break;
                    case 1:
                        id = editPreferences.useDoubleHeader ? R.drawable.whiteframe_green_double_line
                            : R.drawable.whiteframe_green;
                        break;
                    case 2:
                        id = editPreferences.useDoubleHeader ? R.drawable.whiteframe_pink_double_line
                            : R.drawable.whiteframe_pink;
                        break;
                    default:
                        id = R.drawable.whiteframe_blue;
                        break;
                }
            }
        }

        return id;
    }

    /**
     * The word-wrap position is stored directly as editPreferences.wordwrap and redrawn at once.
     */
    protected void setupWordwrapSpinner() {
        if (wordwrapLabels == null) {
            wordwrapLabels =
                CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(
                    R.array.preferences_wordwrap_labels);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            wordwrapLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        wordwrapSpinner.setAdapter(adapter);
        wordwrapSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                editPreferences.wordwrap = position;
                refreshPreview();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    /**
     * Color dialog for all-day (true) or timed (false) events, seeded with the current value. OK
     * stores the value and, when not unlocked, offers a reward ad afterwards. The reset button
     * writes Integer.MIN_VALUE, the marker that usesPremiumFeatures treats as no custom color.
     */
    protected void pickEventColor(final boolean isAllDay) {
        if (resetButtonText == null) {
            resetButtonText = getResources().getStringArray(R.array.visibility)[0];
        }
        WidgetPreferences prefs = editPreferences;
        int initialColor;
        if (isAllDay) {
            initialColor = prefs.allDayColor;
        } else {
            initialColor = prefs.nonAllDayColor;
        }
        final afzkl.development.colorpickerview.a.a dialog =
            new afzkl.development.colorpickerview.a.a(CalendarWidgetSettingsActivityBase.this, initialColor);

        dialog.setTitle(R.string.select_color_label);
        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int which) {
                    if (isAllDay) {
                        editPreferences.allDayColor = dialog.c();

                        alldayColorPanel.setColor(editPreferences.allDayColor);
                    } else {
                        editPreferences.nonAllDayColor = dialog.c();

                        nonAlldayColorPanel.setColor(editPreferences.nonAllDayColor);
                    }

                    if (!isPremiumUnlocked()) {
                        showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                    }

                    refreshPreview();
                }
            });
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int which) {
                    // ignore
                }
            });
        dialog.setButton(Dialog.BUTTON_NEUTRAL, resetButtonText,
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialogInterface, int which) {
                    if (isAllDay) {
                        editPreferences.allDayColor = Integer.MIN_VALUE;
                        alldayColorPanel.setColor(Integer.MIN_VALUE);
                    } else {
                        editPreferences.nonAllDayColor = Integer.MIN_VALUE;
                        nonAlldayColorPanel.setColor(Integer.MIN_VALUE);
                    }

                    refreshPreview();
                }
            });
        dialog.show();
    }

    /**
     * Writes appwidget<id>_settings_initalized as true. The key text, spelling included, has to
     * match wherever it is read. It needs appWidgetId from readIntentExtras.
     */
    protected void markSettingsInitialized() {
        SharedPreferences prefs = preferences;
        String key = String.format(
            "appwidget%d_settings_initalized", appWidgetId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.commit();
    }

    /**
     * The argument is a duration in minutes, not a position. DurationOptions.addDuration may
     * insert it into both lists. Its index is then looked up, with 0 used when it is absent, and
     * stored as the spinner tag. For example, 90 minutes returns the index where 90 ends up.
     */
    protected int selectDurationIndex(int spinnerPosition) {
        DurationOptions
            .addDuration(this, durationMinutesValues, durationMinutesLabels,
                spinnerPosition);

        int indexOf = durationMinutesValues.indexOf(spinnerPosition);
        if (indexOf < 0) {
            indexOf = 0;
        }
        durationSpinner.setTag(indexOf);
        return indexOf;
    }

    /**
     * Font sliders go up to 22, or 32 on tablets. Blur runs from 0 to 50 and the header radius
     * from 0 to 7.
     */
    protected void setSeekBarMaxes() {
        int fontMax = 22;

        if (isTablet) {
            fontMax = 32;

            dateSeekBar.setMax(fontMax);
            titleSeekBar.setMax(fontMax);
        } else {
            dateSeekBar.setMax(fontMax);
            titleSeekBar.setMax(fontMax);
        }

        blurSeekBar.setMax(50);

        headerSeekBar.setMax(7);
    }

    /**
     * Reverse of getThemeDrawableRes: a single- or double-line frame of theme 1 or 2 maps back to
     * spinner position 0, 1 or 2 (blue, green, pink). Unknown drawables and other themes give 0.
     */
    protected int getColorSchemeIndex(int magazineWidgetType, int drawable) {
        int selection = 0;
        if (magazineWidgetType == 1) {
            if (drawable == R.drawable.colorboard_blue
                || drawable == R.drawable.colorboard_blue_double_line) {
                selection = 0;
            } else if (drawable == R.drawable.colorboard_green
                || drawable == R.drawable.colorboard_green_double_line) {
                selection = 1;
            } else if (drawable == R.drawable.colorboard_pink
                || drawable == R.drawable.colorboard_pink_double_line) {
                selection = 2;
            }
        } else if (magazineWidgetType == 2) {
            if (drawable == R.drawable.whiteframe_blue
                || drawable == R.drawable.whiteframe_blue_double_line) {
                selection = 0;
            } else if (drawable == R.drawable.whiteframe_green
                || drawable == R.drawable.whiteframe_green_double_line) {
                selection = 1;
            } else if (drawable == R.drawable.whiteframe_pink
                || drawable == R.drawable.whiteframe_pink_double_line) {
                selection = 2;
            }

        }
        return selection;
    }

    /**
     * Same premium rule as the empty-cell spinner: when locked, positions above 0 snap back to 0.
     */
    protected void setupTapActionSpinner() {
        if (tapActions == null) {
            tapActions =
                CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(R.array.tap_actions);
        }
        ArrayAdapter<String> adapter = new StringSpinnerAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            tapActions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tapSpinner.setAdapter(adapter);

        tapSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                if (!isPremiumUnlocked() && position > 0) {
                    ((AppCompatSpinner) parent).setSelection(0);
                    showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                } else {
                    parent.setTag(position);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    /**
     * Theme names in spinner order. The position becomes editPreferences.theme, so the array order
     * defines the theme numbers used throughout this class.
     */
    protected void setupThemeSpinner() {
        Resources res = CalendarWidgetSettingsActivityBase.this.getResources();
        themeNames = res.getStringArray(R.array.themes);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            themeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        themeSpinner.setAdapter(adapter);
    }

    /**
     * Type names. saveAndFinish stores the selected position as editPreferences.type.
     */
    protected void setupTypeSpinner() {
        if (typeNames == null) {
            typeNames =
                CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(R.array.type_list);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            typeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
    }

    /**
     * Start of the displayed period. It is the month start for widgets with no stored type or with
     * type 4, the types getDisplayedType shows as 6 weeks, and the week start otherwise. Both are
     * aligned to firstDay in the app's time zone.
     */
    protected long computeWeekStartMillis(long now, int firstDay, int widgetId) {
        final String timeZone =
            CalendarUtils.getTimeZone(CalendarWidgetSettingsActivityBase.this, null);
        String key = String.format("appwidget%d_type", widgetId);
        int oldMonthWidgetType = preferences.getInt(key, -1);
        long startTime;
        if (oldMonthWidgetType == -1 || oldMonthWidgetType == 4) {
            startTime = CalendarRangeUtils.getMonthStart(now, firstDay, timeZone);
        } else { // weekly
            startTime = CalendarRangeUtils.getWeekStart(now, firstDay, timeZone);
        }
        return startTime;
    }

    /**
     * Finds the views and sets their initial visibility. It must run after setContentView and
     * readIntentExtras, since it tests providerClassName. The layout listener defers the preview
     * work until real sizes exist.
     */
    protected void bindViews() {
        Intent intent = getIntent();

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        generalTab = (FrameLayout) findViewById(R.id.general_tab);
        themeTab = (FrameLayout) findViewById(R.id.theme_tab);
        advancedTab = (FrameLayout) findViewById(R.id.advanced_tab);

        // The general panel is shown first. The listener below shows one of the three panels
        // depending on the value 0, 1 or 2 it reads from the tab.
        generalTab.setVisibility(View.VISIBLE);
        themeTab.setVisibility(View.GONE);
        advancedTab.setVisibility(View.GONE);

        tabLayout.d(new TabLayout.d() {
            @Override
            public void a(TabLayout.g tab) {

            }

            @Override
            public void b(TabLayout.g tab) {

            }

            @Override
            public void c(TabLayout.g tab) {
                switch (tab.g()) {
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
        });

        previewRoot = (RelativeLayout) findViewById(R.id.root);
        titleView = (TextView) findViewById(R.id.title);
        todayImage = (ImageView) findViewById(R.id.today);
        settingImage = (ImageView) findViewById(R.id.setting);
        bgImage = (ImageView) findViewById(R.id.bg);
        skinImage = (ImageView) findViewById(R.id.skin);
        nextImage = (ImageView) findViewById(R.id.next);
        prevImage = (ImageView) findViewById(R.id.prev);
        headerBgImage = (ImageView) findViewById(R.id.headerBg);
        previewView = (WidgetDrawView) findViewById(R.id.image);
        if (intent != null) {
            // Reads the id again from the appWidgetId extra, which readIntentExtras wrote back
            // into the intent, so the value matches.
            appWidgetId = intent.getIntExtra("appWidgetId", -1);
        }
        prevImage.setVisibility(View.VISIBLE);
        nextImage.setVisibility(View.VISIBLE);
        headerBgImage.setVisibility(View.GONE);
        bgImage.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
        todayImage.setVisibility(View.VISIBLE);
        settingImage.setVisibility(View.VISIBLE);
        titleView.setText(getTitleText());
        headerRadiusContainer = (LinearLayout) findViewById(R.id.headerRadiusContainer);
        weekNumberStandardGroup = (LinearLayout) findViewById(R.id.weekNumberStandardGroup);
        useLtrGroup = (LinearLayout) findViewById(R.id.useLtrGroup);
        useLtrArrowsGroup = (LinearLayout) findViewById(R.id.useLtrArrowsGroup);
        defaultBackgroundColorGroup =
            (LinearLayout) findViewById(R.id.default_background_color_panel_group);
        blurContainer = (LinearLayout) findViewById(R.id.blurContainer);
        themeSpinner = (AppCompatSpinner) findViewById(R.id.theme_spinner);
        colorSchemeSpinner = (AppCompatSpinner) findViewById(R.id.color_scheme_spinner);
        headerColorPanelGroup = (LinearLayout) findViewById(R.id.header_color_panel_group);
        headerColorPanel = (ColorPanelView) findViewById(R.id.header_color_panel);
        calendarsToDisplayButton = (AppCompatButton) findViewById(R.id.calendars_to_display_button);
        addHolidaysCalendarButton =
            (AppCompatButton) findViewById(R.id.add_holidays_calendar_button);
        headerSpinnerGroup = (LinearLayout) findViewById(R.id.header_spinner_group);
        typeGroup = (LinearLayout) findViewById(R.id.typeGroup);
        typeSpinner = (AppCompatSpinner) findViewById(R.id.type_spinner);
        todayHighlightColorGroup = (LinearLayout) findViewById(R.id.todayHighlightColorGroup);
        todayHighlightSpinner = (AppCompatSpinner) findViewById(R.id.today_highlight_spinner);
        todayColorPanel = (ColorPanelView) findViewById(R.id.today_color_panel);
        durationUtcGroup = (LinearLayout) findViewById(R.id.eventDurationUTCGroup);
        utcCheckbox = (SwitchCompat) findViewById(R.id.utc_checkbox);
        headerSpinner = (AppCompatSpinner) findViewById(R.id.header_spinner);
        durationSpinner = (AppCompatSpinner) findViewById(R.id.duration_spinner);
        weekStartDaysSpinner = (AppCompatSpinner) findViewById(R.id.week_start_days);
        weekNumberStandardSpinner =
            (AppCompatSpinner) findViewById(R.id.week_number_standard_spinner);
        dayOfWeekAlignmentSpinner =
            (AppCompatSpinner) findViewById(R.id.day_of_week_alignment_spinner);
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
        showLunarDateCheckbox = (SwitchCompat) findViewById(R.id.show_lunar_date_checkbox);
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
        headerSeekBar = (SeekBar) findViewById(R.id.headerSeekBar);
        blurSeekBar = (SeekBar) findViewById(R.id.blurSeekBar);
        dateSeekBar = (SeekBar) findViewById(R.id.dateSeekBar);
        dateLabel = (TextView) findViewById(R.id.dateLabel);
        dateSizeValue = (TextView) findViewById(R.id.dateSizeValue);
        startHourCheckbox = (SwitchCompat) findViewById(R.id.start_hour_checkbox);
        titleSeekBar = (SeekBar) findViewById(R.id.titleSeekBar);
        titleSizeValue = (TextView) findViewById(R.id.titleSizeValue);
        titleLabel = (TextView) findViewById(R.id.titleLabel);
        defaultBackgroundColorPanel =
            (ColorPanelView) findViewById(R.id.default_background_color_panel);
        defaultLabelColorPanel = (ColorPanelView) findViewById(R.id.default_label_color_panel);
        defaultDateColorPanel = (ColorPanelView) findViewById(R.id.default_date_color_panel);
        headerTextColorPanel = (ColorPanelView) findViewById(R.id.header_text_color_panel);
        dayOfWeekTextColorPanel =
            (ColorPanelView) findViewById(R.id.day_of_week_text_color_panel);
        dayOfWeekBgColorPanel = (ColorPanelView) findViewById(R.id.day_of_week_bg_color_panel);
        weekNumberTextColorPanel =
            (ColorPanelView) findViewById(R.id.week_number_text_color_panel);
        weekNumberBgColorPanel =
            (ColorPanelView) findViewById(R.id.week_number_bg_color_panel);

        primaryMonthColorPanel =
            (ColorPanelView) findViewById(R.id.primary_month_color_panel);
        secondaryMonthColorPanel =
            (ColorPanelView) findViewById(R.id.secondary_month_color_panel);
        weekdayColorPanel = (ColorPanelView) findViewById(R.id.weekday_color_panel);
        saturdayColorPanel = (ColorPanelView) findViewById(R.id.saturday_color_panel);
        sundayColorPanel = (ColorPanelView) findViewById(R.id.sunday_color_panel);
        holidayColorPanel = (ColorPanelView) findViewById(R.id.holiday_color_panel);
        alldayColorPanel = (ColorPanelView) findViewById(R.id.allday_color_panel);
        nonAlldayColorPanel = (ColorPanelView) findViewById(R.id.non_allday_color_panel);
        adjustColorCheckbox = (SwitchCompat) findViewById(R.id.adjust_color_checkbox);
        adjustAlldayTextColorCheckbox =
            (SwitchCompat) findViewById(R.id.adjust_adllday_text_color_checkbox);
        drawRoundRectCheckbox =
            (SwitchCompat) findViewById(R.id.draw_round_rect_checkbox);
        drawNonallDayEventAsRectCheckbox =
            (SwitchCompat) findViewById(R.id.draw_nonallday_event_as_rect_checkbox);
        highlightMultiweekEventsCheckbox =
            (SwitchCompat) findViewById(R.id.highlight_multiweek_events_checkbox);
        useArrowEdgeCheckbox =
            (SwitchCompat) findViewById(R.id.use_arrow_edge_checkbox);
        upgradeButtonDivider = findViewById(R.id.upgrade_button_divider);
        upgradeButton = (AppCompatButton) findViewById(R.id.upgrade);
        okButton = (ImageButton) findViewById(R.id.ok);
        cancelButton = (ImageButton) findViewById(R.id.cancel);
        tapSpinnerGroup = (LinearLayout) findViewById(R.id.tapSpinnerGroup);
        widgetSizeTrackingGroup = (LinearLayout) findViewById(R.id.widgetSizeTrackingGroup);
        widgetSizeSpinner = (AppCompatSpinner) findViewById(R.id.widget_size_spinner);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            widgetSizeTrackingGroup.setVisibility(View.GONE);
        }

        // When unlocked, the upgrade button and divider are hidden; setUpgradeVisible hides them
        // whatever its argument. Otherwise they are shown.
        if (isPremiumUnlocked()) {
            setUpgradeVisible(true);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButtonDivider.setVisibility(View.VISIBLE);
        }

        // The calendars button is hidden below API 15, the same boundary that picks the Instances
        // URI and the visible column.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            calendarsToDisplayButton.setVisibility(View.GONE);
        }

        // Week widgets are recognized by Week in the provider class name, and they hide the type
        // row.
        if (providerClassName != null && providerClassName.contains("Week")) {
            isWeekWidget = true;
            typeGroup.setVisibility(View.GONE);
        }

        // Runs on the first layout. It records the preview size, removes itself so it fires once,
        // and marks the layout as ready. Unless initialize already did the one-time preview
        // binding, it performs that binding here.
        previewRoot.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    previewWidth = previewRoot.getWidth();
                    previewHeight = previewRoot.getHeight();

                    DisplayUtils.dpToPx(CalendarWidgetSettingsActivityBase.this, 32);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        previewRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        previewRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    isLayoutReady = true;

                    if (DebugLog.isEnabled()) {
                        editPreferences.toLogString();
                    }

                    if (previewLoaded) return;
                    previewLoaded = true;
                    bindInitialPreferencesToPreview();
                }
            });


        // From API 17, the LTR options are shown only when the device layout is right-to-left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) { // rtl
                useLtrGroup.setVisibility(View.VISIBLE);
                useLtrArrowsGroup.setVisibility(View.VISIBLE);
            } else {
                useLtrGroup.setVisibility(View.GONE);
                useLtrArrowsGroup.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Preselects the saved week-number standard. The listener then writes later choices to
     * editPreferences and redraws.
     */
    protected void setupWeekNumberSpinner() {
        Resources res = CalendarWidgetSettingsActivityBase.this.getResources();
        String weekNumberStandardNames[] =
            res.getStringArray(R.array.week_number_standard);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            weekNumberStandardNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekNumberStandardSpinner.setAdapter(adapter);

        weekNumberStandardSpinner.setSelection(savedPreferences.weekNumberStandard);

        weekNumberStandardSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                editPreferences.weekNumberStandard = position;
                refreshPreview();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });
    }

    /**
     * Labels are built once from weekStartValues, in the same order. The saved first day selects
     * its position; a value that is not among the three leaves the spinner's default selection.
     */
    protected void setupWeekStartSpinner() {
        String weekDayNames[] = weekStartNames;
        if (weekDayNames == null) {
            weekDayNames = weekStartNames = new String[3];
            for (int i = 0; i < 3; i++) {
                weekDayNames[i] = CalendarRangeUtils.getDayOfWeekName(weekStartValues[i], false);
            }

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
            weekDayNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weekStartDaysSpinner.setAdapter(adapter);

        for (int i = 0; i < 3; i++) {
            if (weekStartValues[i] == savedPreferences.firstDayOfWeek) {
                weekStartDaysSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Offers the first two size options, or the whole array when an explicit width is stored. That
     * is what makes position 2 selectable in bindPreferencesToViews.
     */
    protected void setupWidgetSizeSpinner() {
        widgetSizeOptions =
            CalendarWidgetSettingsActivityBase.this.getResources().getStringArray(R.array.widget_size_option);
        ArrayAdapter<String> adapter;
        if (hasExplicitWidth()) {
            adapter = new ArrayAdapter<String>(
                CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
                widgetSizeOptions);
        } else {
            final int optionLength = 2;
            String[] options = new String[optionLength];
            for (int i = 0; i < optionLength; i++) {
                options[i] = widgetSizeOptions[i];
            }
            adapter = new ArrayAdapter<String>(
                CalendarWidgetSettingsActivityBase.this, android.R.layout.simple_spinner_item,
                options);

        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        widgetSizeSpinner.setAdapter(adapter);
    }

    /**
     * Header title for the preview: the month and year of the start time for types 5 and above,
     * and otherwise the week range from formatDateRangeLabel.
     */
    protected String getTitleText() {

        long startMillis = getStartTimeMillis();

        String output = "";
        if (getDisplayedType() >= 5) {
            // monthly
            int flags =
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_NO_MONTH_DAY
                    | DateUtils.FORMAT_SHOW_YEAR;

            String monthViewDate =
                CalendarUtils.formatDateRange(CalendarWidgetSettingsActivityBase.this, startMillis,
                    startMillis, flags);
            output = monthViewDate;
        } else {
            // weekly
            final TimeZone tz = TimeZone.getTimeZone(timeZoneId);

            Calendar c = GregorianCalendar.getInstance(tz);
            c.setTimeInMillis(startMillis);

            if (dateRangeBuilder == null) {
                dateRangeBuilder = new StringBuilder(50);
            }
            if (dateFormatter == null) {
                dateFormatter = new Formatter(dateRangeBuilder, Locale.getDefault());
            }
            dateRangeBuilder.setLength(0);

            String range = formatDateRangeLabel(c, dateRangeBuilder, dateFormatter, appWidgetId);
            output = range;
        }

        return output;
    }

    /**
     * Wires the controls to editPreferences and the preview. Most handlers write one field and
     * call refreshPreview. Spinners whose programmatic selection must be ignored first compare
     * their tag with the new position.
     */
    protected void setupListeners() {
        useLtrCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            // Forced LTR updates the drawer, lays out the preview and header left to right, and
            // hides the arrows option. Turning it off restores the locale direction and lets the
            // arrows switch decide the header direction.
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                previewDrawer.setUseLtr(isChecked);

                refreshPreview();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    if (isChecked) {
                        previewRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                        findViewById(R.id.widget_header)
                            .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                        useLtrArrowsGroup.setVisibility(View.GONE);
                    } else {
                        previewRoot.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

                        useLtrArrowsGroup.setVisibility(View.VISIBLE);

                        if (useLtrArrowCheckbox.isChecked()) {
                            findViewById(R.id.widget_header)
                                .setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        } else {
                            findViewById(R.id.widget_header)
                                .setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

                        }
                    }
                }
            }
        });

        useLtrArrowCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (isChecked) {
                        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    } else {
                        findViewById(R.id.widget_header).setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
                    }
                }
            }
        });

        // Hiding Saturday is applied immediately. When locked, a reward ad is offered, but the
        // change stays.
        showSaturdayCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.showSaturday = isChecked;
                refreshPreview();

                if (!isPremiumUnlocked()) {
                    if (!isChecked) showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                }
            }
        });

        showSundayCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.showSunday = isChecked;
                refreshPreview();

                if (!isPremiumUnlocked()) {
                    if (!isChecked) showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                }
            }
        });

        themeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {
                // Acts only when the position differs from the tag, which programmatic selections
                // set beforehand. A locked premium theme triggers the reward ad, but the theme is
                // still applied and previewed.
                if (themeSpinner.getTag() != null
                    && (Integer) themeSpinner.getTag() != position) {
                    editPreferences.theme = position;
                    if (!isPremiumUnlocked()) {
                        if (isPremiumType(editPreferences.theme)) {
                            showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                        }
                    }

                    refreshAll();

                    themeSpinner.setTag(position);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        colorSchemeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {
                if (colorSchemeSpinner.getTag() != null
                    && (Integer) colorSchemeSpinner.getTag() != position) {
                    editPreferences.colorScheme = position;
                    onColorSchemeChanged();

                    colorSchemeSpinner.setTag(position);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        headerSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {
                if (headerSpinner.getTag() != null && (Integer) headerSpinner.getTag() != position) {

                    // A new header color shows the matching frame at full header alpha.
                    previewDrawer.setHeaderAlpha(255);
                    int frameDrawable = getFrameDrawable(position);
                    bgImage.setImageResource(frameDrawable);
                    refreshPreview();

                    headerSpinner.setTag(position);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        todayHighlightSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                // Position 0 hides the highlight color row.
                todayHighlightColorGroup.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

                editPreferences.todayHighlight = position;
                refreshPreview();

                todayHighlightSpinner.setTag(position);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        calendarsToDisplayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                checkPermissionAndLoad();
            }
        });
        if (addHolidaysCalendarButton != null) {
            addHolidaysCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    ensureCalendarPermission();
                }
            });
        }

        weekStartDaysSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                // The first day changes the displayed range, so the title text is rebuilt as well
                // as the drawing.
                editPreferences.firstDayOfWeek = weekStartValues[position];

                titleView.setText(getTitleText());

                refreshPreview();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        dayOfWeekAlignmentSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, final View view,
                final int position, long id) {

                editPreferences.dayOfWeekAlignment = position;
                refreshPreview();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });


        showWeekNumberCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.showWeekNumber = isChecked;
                refreshPreview();

                // The week-number standard only matters while week numbers are shown.
                weekNumberStandardGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        showLunarDateCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.showLunarDate = isChecked;
                refreshPreview();
            }
        });

        showVerticalLineCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.showVerticalLine = isChecked;
                refreshPreview();
            }
        });

        useDoubleHeaderCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.useDoubleHeader = isChecked;
                // Resizes the header, rewires its constraints and redraws. The toast appears only
                // when the double header is turned on.
                updateHeaderLayout(isChecked, true);
                if (isChecked) {
                    Toast.makeText(CalendarWidgetSettingsActivityBase.this,
                        R.string.use_double_header_toast, Toast.LENGTH_LONG).show();
                }
            }
        });

        fadeSideMonthsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.fadeSideMonths = isChecked;
                refreshPreview();
            }
        });

        hideDeclinedEventsCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                editPreferences.hideDeclinedEvents = isChecked;
                // Declined-event filtering is part of the SQL selection, so the events are
                // reloaded rather than just redrawn.
                scheduleCalendarReload();
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                alphaValue.setText(Integer.toString(progress) + "%");
                if (fromUser) {
                    // Uses the same integer conversion as saveAndFinish: 40% gives 255 * 40 / 100
                    // = 102, and alpha 153. Theme 0 fades the header image and other themes fade
                    // the background; themes 7 and above also fade the skin.
                    editPreferences.transparency =
                        (int) Math.ceil(0xFF * alphaSeekBar.getProgress() / 100);
                    final int alpha = (255 - editPreferences.transparency);
                    if (editPreferences.theme == 0) {
                        headerBgImage.setAlpha(alpha);
                    } else {
                        bgImage.setAlpha(alpha);
                    }
                    if (editPreferences.theme >= 7) {
                        skinImage.setAlpha(alpha);
                    }
                    previewDrawer.alpha = alpha;
                    refreshPreview();
                }
            }
        });

        dateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                dateSizeValue.setText(Integer.toString(progress));
                // The size label updates on every change, but the drawer only on user drags.
                if (fromUser) {
                    if (previewDrawer != null) {
                        previewDrawer.setDateSize(progress);
                        refreshPreview();
                    }
                }
            }
        });

        headerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The radius is shown only on the header image. saveAndFinish reads it from the
                // slider.
                headerRadiusValue.setText(String.valueOf(progress));
                headerBgImage
                    .setImageResource(WidgetSettingsStore.getHeaderDrawable(progress));

            }
        });


        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blurValue.setText(Integer.toString(progress));
                if (fromUser) {
                    // Debounce: each move cancels the pending refresh and reschedules it 500 ms
                    // later, so only the final value starts a new blurred bitmap.
                    uiHandler.removeCallbacks(previewRefreshRunnable);
                    uiHandler.postDelayed(previewRefreshRunnable, 500);
                }
            }
        });

        titleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // nothing
            }

            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                titleSizeValue.setText(Integer.toString(progress));
                if (fromUser) {
                    // The title size goes straight to the drawer. saveAndFinish stores the label
                    // value.
                    previewDrawer.setTitleSize(progress);
                    refreshPreview();
                }
            }
        });


        defaultBackgroundColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(defaultBackgroundColorPanel);
            }
        });

        defaultLabelColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(defaultLabelColorPanel);
            }
        });

        defaultDateColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(defaultDateColorPanel);
            }
        });

        headerTextColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(headerTextColorPanel);
            }
        });

        dayOfWeekTextColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(dayOfWeekTextColorPanel);
            }
        });

        dayOfWeekBgColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(dayOfWeekBgColorPanel);
            }
        });

        weekNumberTextColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(weekNumberTextColorPanel);
            }
        });

        weekNumberBgColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(weekNumberBgColorPanel);
            }
        });

        primaryMonthColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(primaryMonthColorPanel);
            }
        });

        secondaryMonthColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(secondaryMonthColorPanel);
            }
        });

        alldayColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickEventColor(true);
            }
        });

        nonAlldayColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickEventColor(false);
            }
        });

        headerColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(headerColorPanel);
            }
        });

        todayColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(todayColorPanel);
            }
        });

        sundayColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(sundayColorPanel);
            }
        });

        saturdayColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(saturdayColorPanel);
            }
        });

        if (holidayColorPanel != null) {
            holidayColorPanel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pickColor(holidayColorPanel);
                }
            });
        }

        weekdayColorPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickColor(weekdayColorPanel);
            }
        });

        startHourCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // When locked, turning this on offers a reward ad. The setting is applied either
                // way once the drawer exists.
                if (!isPremiumUnlocked()) {
                    if (isChecked) {
                        showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                    }
                }

                if (previewDrawer != null) {
                    editPreferences.startHour = isChecked ? 1 : 0;
                    refreshPreview();
                }
            }
        });

        adjustColorCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Ignored until the preview drawer exists, and likewise for the other guarded
                // switches below.
                if (previewDrawer != null) {
                    editPreferences.adjustColor = isChecked;
                    refreshPreview();
                }
            }
        });

        adjustAlldayTextColorCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                if (previewDrawer != null) {
                    editPreferences.adjustAllDayTextColor = isChecked;
                    refreshPreview();
                }
            }
        });

        drawRoundRectCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                if (previewDrawer != null) {
                    editPreferences.drawRoundRect = isChecked;
                    // The round-rect state also decides whether the arrow-edge switch is usable.
                    updateArrowEdgeEnabled(editPreferences);
                    refreshPreview();
                }
            }
        });

        drawNonallDayEventAsRectCheckbox
            .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                    if (!isPremiumUnlocked()) {
                        if (isChecked) {
                            showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                        }
                    }

                    if (previewDrawer != null) {
                        editPreferences.drawNonAllDayEventAsRect = isChecked;
                        refreshPreview();
                    }
                }
            });

        highlightMultiweekEventsCheckbox
            .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                    // Multi-week highlighting is premium, and it also decides whether the
                    // arrow-edge switch is usable.
                    if (!isPremiumUnlocked()) {
                        if (isChecked) {
                            showRewardAd(CalendarWidgetSettingsActivityBase.this, true);
                        }
                    }

                    editPreferences.highlightMultiweekEvents = isChecked;
                    updateArrowEdgeEnabled(editPreferences);
                    refreshPreview();
                }
            });

        useArrowEdgeCheckbox
            .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                    final boolean isChecked) {
                    editPreferences.useArrowEdge = isChecked;
                    refreshPreview();
                }
            });

        if (upgradeButton != null) {
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onUpgradeClicked();
                }
            });
        }

        // OK saves, possibly stopping at the upgrade prompt. Cancel finishes and leaves the
        // RESULT_CANCELED set in onCreate.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveAndFinish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                cancelAndFinish();
            }
        });
    }

    /**
     * Continues only when both calendar permissions are already held. Otherwise a request with
     * code 100 is now pending.
     */
    protected void checkPermissionAndLoad() {
        if (checkCalendarPermissions()) {
            return;
        } else {
            requestCalendarLoadWithPermission();
        }
    }

    protected void requestCalendarLoadWithPermission() {
        CalendarUtils.canReadCalendar(CalendarWidgetSettingsActivityBase.this);
    }

    /**
     * Ignored while paused, so the bitmap is not cached either. Otherwise it is cached for
     * getPreviewBitmap and shown only if the background image is visible, and then the preview is
     * redrawn.
     */
    @Override
    public void onBitmapLoaded(Bitmap result) {
        if (paused) {
            return;
        }

        previewBitmap = result;

        if (bgImage.getVisibility() == View.VISIBLE) {
            bgImage.setImageBitmap(result);
        }
        refreshPreview();
    }

    /**
     * Built under the same lock as loaderRunnable. The URI and selection come from editPreferences
     * at this moment, the URI is remembered for onLoadFinished, and updates are throttled to one
     * per 500 ms.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        synchronized (loaderRunnable) {
            loaderUri = getLoaderUri();

            String selection = getEventSelectionClause(appWidgetId);

            AsyncTaskLoader<Cursor> loader = new CursorLoader(
                CalendarWidgetSettingsActivityBase.this,
                loaderUri,
                EventCursorUtils.getProjection(),
                selection,
                null,
                "begin ASC, end DESC, title ASC");

            loader.setUpdateThrottle(500);
            return loader;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        synchronized (loaderRunnable) {
            // A loader created before loaderUri was set supplies its own URI, so its first result
            // is accepted.
            if (loaderUri == null) {
                loaderUri = ((CursorLoader) loader).getUri();
            }

            // Cursors from a loader whose URI differs from the latest request are dropped, so they
            // cannot replace the current events.
            if (((CursorLoader) loader).getUri().compareTo(loaderUri) != 0) {
                return;
            }
            // readEvents returns null for an empty cursor, and that null is passed on to the
            // drawer as is.
            eventList = readEvents(cursor);
            previewDrawer.setEvents(eventList);
            refreshPreview();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing
    }

    @Override
    public void c(int i, List<String> list) {
        // nothing
    }

    @Override
    public void e(int i, List<String> list) {
        // nothing
    }

    /**
     * Hides both the upgrade button and its divider, whatever the argument.
     */
    public void setUpgradeVisible(boolean useAdsBySettings) {
        int visibility = View.GONE;
        upgradeButton.setVisibility(visibility);
        upgradeButtonDivider.setVisibility(visibility);
    }

    /**
     * The UTC switch applies only to the 1440-minute (one-day) duration.
     */
    protected void setDurationUtcVisibility(WidgetPreferences prefs) {
        if (durationGroupEnabled) {
            int visibility = View.GONE;
            if (prefs.duration == 1440) {
                visibility = View.VISIBLE;
            }
            durationUtcGroup.setVisibility(visibility);
        }
    }

    /**
     * Resizes the preview header to 48 dp (double) or 32 dp and rewires its constraints. With a
     * double header, the title is pinned to the start edge, next to the end edge, and prev's end
     * is linked to next's start with 8 dp. With a single header, the title is centered between
     * both edges, prev ends at the title's start, and next starts at its end with no margin.
     */
    protected void updateHeaderLayout(boolean useDoublHeader, boolean refresh) {
        ConstraintLayout headerLayout = (ConstraintLayout) findViewById(R.id.widget_header);
        int headerHeight =
            DisplayUtils.dpToPx(CalendarWidgetSettingsActivityBase.this, useDoublHeader ? 48 : 32);
        headerLayout.setLayoutParams(
            new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                headerHeight));

        int titleSize = useDoublHeader ? 20 : 14;
        final int visibility = useDoublHeader ? View.GONE : View.VISIBLE;

        int margin = DisplayUtils.dpToPx(this, 8);

        ConstraintSet set = new ConstraintSet();
        set.clone(headerLayout);

        int startId, startSide, endId, endSide;
        if (useDoublHeader) {
            set.n(R.id.title, ConstraintSet.END);
            set.n(R.id.next, ConstraintSet.START);

            set.connect(R.id.title, ConstraintSet.START, R.id.widget_header, ConstraintSet.START,
                margin);
            set.connect(R.id.next, ConstraintSet.END, R.id.widget_header, ConstraintSet.END, margin);

            startId = R.id.prev;
            startSide = ConstraintSet.END;
            endId = R.id.next;
            endSide = ConstraintSet.START;
        } else {
            set.n(R.id.next, ConstraintSet.END);

            margin = 0;
            set.connect(R.id.title, ConstraintSet.START, R.id.widget_header, ConstraintSet.START, 0);
            set.connect(R.id.title, ConstraintSet.END, R.id.widget_header, ConstraintSet.END, 0);

            set.connect(R.id.prev, ConstraintSet.END, R.id.title, ConstraintSet.START, 0);
            startId = R.id.next;
            startSide = ConstraintSet.START;
            endId = R.id.title;
            endSide = ConstraintSet.END;
        }
        set.connect(startId, startSide, endId, endSide, margin);

        set.i(headerLayout);

        // The title is 20 sp in normal weight for the double header, or 14 sp bold otherwise. The
        // today and settings icons are hidden in double mode.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);

        if (useDoublHeader) {
            titleView.setTypeface(null, Typeface.NORMAL);
        } else {
            titleView.setTypeface(null, Typeface.BOLD);
        }
        settingImage.setVisibility(visibility);

        todayImage.setVisibility(visibility);

        // The frame depends on the double-header flag, so the background is chosen again: the
        // theme 1 or 2 frame when one applies, and setPreviewBackground otherwise.
        int drawableId = getThemeDrawableRes(editPreferences.theme);
        if (drawableId != -1) {
            bgImage.setImageResource(drawableId);
        } else {
            setPreviewBackground(editPreferences.theme);
        }

        if (refresh) {
            refreshPreview();
        }
    }

    /**
     * Background for themes 3 to 8, with double-line variants when the double header is on. Themes
     * 7 and 8 use the cached bitmap, which is null while loading, under a skin overlay. Themes 0
     * to 2 are left unchanged.
     */
    protected void setPreviewBackground(int themeIndex) {
        switch (themeIndex) {
            case 3:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.darkness_double_line : R.drawable.darkness);
                break;
            case 4:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.brightness_double_line : R.drawable.brightness);
                break;
            case 5:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.modern_double_line : R.drawable.modern);
                break;
            case 6:
                bgImage.setImageResource(
                    editPreferences.useDoubleHeader ? R.drawable.classic_double_line : R.drawable.classic);
                break;
            case 7:
                bgImage.setImageBitmap(getPreviewBitmap());
                skinImage.setImageResource(editPreferences.useDoubleHeader
                    ? R.drawable.translucent_double_line
                    : R.drawable.translucent);
                break;
            case 8:
                bgImage.setImageBitmap(getPreviewBitmap());
                skinImage.setImageResource(editPreferences.useDoubleHeader ?
                    R.drawable.translucent_dark_double_line : R.drawable.translucent_dark);
                break;

            default:
                break;
        }

    }

    /**
     * Posts loaderRunnable 100 ms later. Each call posts another run, and the runnable itself
     * checks the loader, the pause flag and the permission.
     */
    public void scheduleCalendarReload() {
        // kick off the load
        delayedHandler.postDelayed(loaderRunnable, 100);
    }

    /**
     * ArrayAdapter over a String array. getView returns the inherited row view without changes.
     */
    public class StringSpinnerAdapter<T> extends ArrayAdapter<String> {

        public StringSpinnerAdapter(Context context, int resource, String[] texts) {
            super(context, resource, texts);
        }

        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return view;
        }
    }
}
