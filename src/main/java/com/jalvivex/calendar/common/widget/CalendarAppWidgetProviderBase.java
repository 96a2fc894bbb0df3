/*
 * Keeps home-screen calendar list widgets drawn: each broadcast refreshes one widget or every
 * widget of the subclass's component. For each widget, updateWidget builds a RemoteViews with
 * today's weekday and date, a header and body look chosen by a numeric theme, a settings button, a
 * header tap target and a list bound to the subclass's remote service. The widget's size comes
 * from stored per-widget dp values, then from AppWidgetManager options, then from fixed defaults.
 * Subclasses supply the component, intents and alarm. onReceive stores the Context and shared
 * preferences in fields that the sizing and update code read afterwards, so it must run first.
 */
package com.jalvivex.calendar.common.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import tasks.ThemeImageTask;

import com.jalvivex.widgets.presentation.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import app.calendar.ListThemeVO;
import app.calendar.list.WidgetThemeLoader;
import app.color.PaletteUtils;
import app.data.TimeZoneSource;
import settings.AppPreferences;
import util.DisplayUtils;
import utils.PendingIntentFlags;
import utils.ColorUtils;
import utils.FeatureFlags;

public abstract class CalendarAppWidgetProviderBase extends AppWidgetProvider {
    /**
     * Set in onReceive before the superclass dispatches to onUpdate or onAppWidgetOptionsChanged,
     * so resolveHeight, resolveWidth and the theme loader read a live Context on those paths.
     */
    protected Context context = null;
    private static HashMap cache = new HashMap();
    final int defaultColor = 0xff333333;
    /**
     * Loaded lazily in updateWidget and onAppWidgetOptionsChanged, and reloaded on every
     * onReceive. getWidgetHeight and getWidgetWidth read it without a null check, so they rely on
     * one of those having run first.
     */
    private SharedPreferences prefs = null;

    public CalendarAppWidgetProviderBase() {
    }

    /**
     * Names this provider's component so that a broadcast carrying no widget ID can refresh every
     * instance of it.
     */
    public abstract ComponentName getWidgetComponent();

    /**
     * Template for taps on list rows; each row fills in its own details through the list adapter.
     */
    protected abstract PendingIntent getListClickIntent(Context context);

    /**
     * Points the widget's events list at the remote service, carrying the widget ID and any
     * selected event IDs as extras. Every caller in this class passes null for the event IDs,
     * which leaves that extra off.
     */
    private void bindEventsAdapter(RemoteViews views,
                                          int appwidgetId, long[] eventIds) {
        Intent intent = getRemoteServiceIntent();

        // Add the widget ID to the intent
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appwidgetId);
        // add the events ID selected.
        if (eventIds != null) {
            intent.putExtra("com.android.calendar.EXTRA_EVENT_IDS", eventIds);
        }

        // The intent's own URI, extras included, becomes its data. Intent equality ignores extras,
        // so without this, widgets with different IDs could share one cached adapter.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.events_list, intent);
    }

    /**
     * Returned intent is modified in place by bindEventsAdapter, which adds the widget ID and
     * event ID extras.
     */
    public abstract Intent getRemoteServiceIntent();

    /**
     * Returned intent gets the widget ID extra added in updateWidget, and then opens behind the
     * settings button.
     */
    public abstract Intent getSettingsIntent();

    /**
     * Builds a view intent for the calendar content URI at an instant. updateWidget passes the
     * current time so that tapping the header opens the calendar at now.
     */
    protected Intent createTimeViewIntent(long millis) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("content://com.android.calendar/time/" + millis));

        return intent;
    }

    /**
     * Bare view intent whose flags start a fresh task above the home screen and clear any existing
     * one. No caller appears in this class.
     */
    protected Intent createBaseViewIntent() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        return i;
    }

    /**
     * Fallback height of 300 dp in pixels, used when no size is stored and the options give none.
     */
    private int getDefaultHeightPx() {

        int appwidgetHeightPx = DisplayUtils.dpToPx(this.context, 300);
        return appwidgetHeightPx;
    }

    /**
     * Fallback width of 160 dp in pixels; same role as the default height.
     */
    private int getDefaultWidthPx() {

        int appwidgetWidthPx = DisplayUtils.dpToPx(this.context, 160);
        return appwidgetWidthPx;
    }

    /**
     * Converts a dp height to pixels and checks it against the screen. A phone is checked against
     * the longer screen side, a tablet against its height. Integer division makes the test pass
     * only when the pixel value is at least twice that side, and then the raw dp number is
     * returned as is. Example: 180 dp at density 2.625 gives 472 px; 472 / 2340 is 0, so 472 is
     * kept.
     */
    protected int resolveHeight(int dp, boolean tablet) {

        int pw = DisplayUtils.dpToPx(this.context, dp);

        if (!tablet) {

            int screenW = this.context.getResources()
                    .getDisplayMetrics().widthPixels;
            int screenH = this.context.getResources()
                    .getDisplayMetrics().heightPixels;

            screenW = (screenW > screenH ? screenW : screenH);
            if (screenW != 0) {
                if ((pw / screenW) > 1) {

                    pw = dp;
                }
            }
        } else {
            int screenH = this.context
                    .getResources().getDisplayMetrics().heightPixels;
            if (screenH != 0) {
                if ((pw / screenH) > 1) {

                    pw = dp;
                }
            }
        }
        return pw;
    }

    /**
     * Width counterpart of resolveHeight. A phone is checked against the shorter screen side, a
     * tablet against its width. Example: 250 dp at density 2.625 gives 656 px on a 1080 by 2340
     * screen; 656 / 1080 is 0, so 656 is returned.
     */
    protected int resolveWidth(int dp, boolean tablet) {

        int pw = DisplayUtils.dpToPx(this.context, dp);

        if (!tablet) {

            int screenW = this
                    .context.getResources().getDisplayMetrics().widthPixels;
            int screenH = this
                    .context.getResources().getDisplayMetrics().heightPixels;
            screenW = screenW >= screenH ? screenH : screenW;
            if (screenW != 0) {
                if ((pw / screenW) > 1) {

                    pw = dp;
                }
            }

        } else {
            int screenW = this
                    .context.getResources().getDisplayMetrics().widthPixels;
            if (screenW != 0) {
                if ((pw / screenW) > 1) {

                    pw = dp;
                }
            }
        }
        return pw;
    }

    /**
     * Height in pixels for one widget. A stored non-zero dp value under the per-widget span key
     * wins. Failing that, on platforms with widget options, a tablet in landscape uses the
     * option's minimum height and any other case uses its maximum. Zero in either option, or no
     * option support, gives the 300 dp default.
     */
    public int getWidgetHeight(int appWidgetId) {
        boolean tablet = this.context.getResources().getBoolean(R.bool.tablet_config);
        String keyHeightDp = String.format("appwidget%d_spany", appWidgetId);
        int appwidgetHeightDp = this.prefs.getInt(keyHeightDp, 0);
        int appwidgetHeightPx = 0;

        if (appwidgetHeightDp == 0) {
            if (FeatureFlags.supportsWidgetOptions()) {
                AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
                Bundle options = manager.getAppWidgetOptions(appWidgetId);
                int maxHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                int minHeightDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                if (minHeightDp == 0 || maxHeightDp == 0) {

                    appwidgetHeightPx = getDefaultHeightPx();
                    return appwidgetHeightPx;
                }

                if (tablet && context.getResources()
                        .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    appwidgetHeightPx = resolveHeight(minHeightDp, tablet);
                } else {
                    appwidgetHeightPx = resolveHeight(maxHeightDp, tablet);
                }
            } else {

                appwidgetHeightPx = getDefaultHeightPx();
                return appwidgetHeightPx;
            }

        } else {
            appwidgetHeightPx = resolveHeight(appwidgetHeightDp, tablet);
        }
        return appwidgetHeightPx;
    }

    /**
     * Width in pixels, mirroring getWidgetHeight with the choice flipped: a tablet in landscape
     * takes the maximum width, any other case the minimum. Example: phone options of min 110 and
     * max 250 resolve 110 dp. Zero in either option, or no option support, gives the 160 dp
     * default.
     */
    protected int getWidgetWidth(int appWidgetId) {
        boolean tablet = this.context.getResources().getBoolean(R.bool.tablet_config);

        String keyWidthDp = String.format("appwidget%d_spanx", appWidgetId);
        int appwidgetWidthDp = this.prefs.getInt(keyWidthDp, 0);
        int appwidgetWidthPx = 0;
        int minWidthDp;
        int maxWidthDp;
        if (appwidgetWidthDp == 0) {
            if (FeatureFlags.supportsWidgetOptions()) {
                AppWidgetManager manager = AppWidgetManager.getInstance(this.context);
                Bundle options = manager.getAppWidgetOptions(appWidgetId);
                minWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                maxWidthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

                if (minWidthDp == 0 || maxWidthDp == 0) {
                    appwidgetWidthPx = getDefaultWidthPx();
                } else {
                    if (tablet && this.context.getResources()
                            .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        appwidgetWidthPx = resolveWidth(maxWidthDp, tablet);
                    } else {
                        appwidgetWidthPx = resolveWidth(minWidthDp, tablet);
                    }
                }
            } else {
                appwidgetWidthPx = getDefaultWidthPx();
            }

        } else {
            appwidgetWidthPx = resolveWidth(appwidgetWidthDp, tablet);
        }
        return appwidgetWidthPx;
    }

    /**
     * Builds and pushes the full view for one widget, in this order: header text, transparency,
     * text colors, theme drawables, click targets, then list binding. The theme comes from the
     * loaded header settings, and it decides the drawables, text color and whether a background
     * image task starts.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                     int appWidgetId, long[] eventIds) {
        if (this.prefs == null) {
            this.prefs = AppPreferences.getPreferences(context);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);

        ListThemeVO settings = WidgetThemeLoader.INSTANCE.loadHeaderTheme(
                this.context, this.prefs, appWidgetId);

        long dayOfWeekMillis;
        long dateMillis;

        // Today is read in the zone given by TimeZoneSource, so the weekday and date follow that
        // zone, not only the device default.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(new TimeZoneSource().getTimeZone()));
        dayOfWeekMillis = c.getTimeInMillis();
        dateMillis = dayOfWeekMillis;

        String dayOfWeek = DateUtils.getDayOfWeekString(c.get(Calendar.DAY_OF_WEEK),
                DateUtils.LENGTH_MEDIUM);
        String date = DateUtils.formatDateRange(context, dateMillis,
                dateMillis, DateUtils.FORMAT_ABBREV_ALL |
                        DateUtils.FORMAT_SHOW_DATE |
                        DateUtils.FORMAT_NO_YEAR);

        views.setTextViewText(R.id.day_of_week, dayOfWeek);
        views.setTextViewText(R.id.date, date);
        views.setFloat(R.id.day_of_week, "setTextSize", settings.getTodayDayOfWeekSize());
        views.setFloat(R.id.date, "setTextSize", settings.getTodayDateSize());
        views.setViewVisibility(R.id.settings, View.VISIBLE);
        int theme = settings.getTheme();

        // The stored value counts transparency, so it is subtracted from 255. Nothing stored gives
        // 255, fully opaque; a stored 100 gives 155. Header and body share this alpha.
        String keyAlpha = String.format("appwidget%d_alpha", appWidgetId);
        int alpha = 255 - this.prefs.getInt(keyAlpha, 0);
        views.setInt(R.id.headerBg, "setAlpha", alpha);
        views.setInt(R.id.body, "setAlpha", alpha);

        int color;
        // Themes 3, 4 and 5 get dark gray for the settings icon and header text; every other theme
        // gets white.
        if (theme == 3 || theme == 4 || theme == 5) {
            color = 0xff333333;
        } else {
            color = 0xffffffff;
        }

        views.setInt(R.id.settings, "setColorFilter", color);

        int dayOfWeekColor = color;
        // Integer.MIN_VALUE marks an unset color, so only a real stored color replaces the theme
        // default.
        if (settings.getDayOfWeekColor() != Integer.MIN_VALUE) {
            dayOfWeekColor = settings.getDayOfWeekColor();
        }
        views.setTextColor(R.id.day_of_week, dayOfWeekColor);

        int dateColor = color;
        if (settings.getDateColor() != Integer.MIN_VALUE) {
            dateColor = settings.getDateColor();
        }
        views.setTextColor(R.id.date, dateColor);

        // The separate background view shows only for the two themes that draw a generated image,
        // 5 and 6.
        if (theme == 5 || theme == 6) {
            views.setViewVisibility(R.id.bg, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.bg, View.GONE);
        }

        // Defaults for themes outside 0 to 6; the default branch leaves header and body images
        // untouched.
        int top = R.drawable.white;
        int ring = R.drawable.widget_header_white_radius0;

        String keyHeaderColor;
        int colorPrimary;
        switch (theme) {
            case 0:
                keyHeaderColor = String.format("appwidget%d_header_color", appWidgetId);
                // A per-widget header color is used when stored. Otherwise the app palette's
                // primary color is used, and the default primary color resource if reading the
                // palette throws.
                colorPrimary = this.prefs.getInt(keyHeaderColor, Integer.MIN_VALUE);
                if (colorPrimary == Integer.MIN_VALUE) {
                    try {
                        colorPrimary = PaletteUtils.getPrimaryColor(context);
                    } catch (Exception e) {
                        colorPrimary = context.getResources()
                                .getColor(R.color.colorPrimary_default);
                    }
                }
                top = R.drawable.white;
                ring = R.drawable.widget_header_white_radius0;
                views.setImageViewResource(R.id.headerBg, ring);
                views.setImageViewResource(R.id.body, top);
                views.setInt(R.id.headerBg, "setColorFilter", colorPrimary);
                break;
            case 1:
                // The settings screen stores the header's index: 1 green, 2 pink, others blue.
                int headerIndex = settings.getHeaderResourceIndex();
                int res = headerIndex == 1 ? R.drawable.list_colorboard_green_header
                        : headerIndex == 2 ? R.drawable.list_colorboard_pink_header
                        : R.drawable.list_colorboard_blue_header;
                int headerId = R.drawable.list_colorboard_blue_header;
                int bodyId = R.drawable.list_colorboard_blue_body;
                // The header drawable is matched to its body.
                if (res == R.drawable.list_colorboard_blue_header) {
                    headerId = R.drawable.list_colorboard_blue_header;
                    bodyId = R.drawable.list_colorboard_blue_body;
                } else if (res == R.drawable.list_colorboard_green_header) {
                    headerId = R.drawable.list_colorboard_green_header;
                    bodyId = R.drawable.list_colorboard_green_body;
                } else if (res == R.drawable.list_colorboard_pink_header) {
                    headerId = R.drawable.list_colorboard_pink_header;
                    bodyId = R.drawable.list_colorboard_pink_body;
                } else {
                    headerId = R.drawable.list_colorboard_blue_header;
                    bodyId = R.drawable.list_colorboard_blue_body;
                }

                top = bodyId;
                ring = headerId;
                views.setImageViewResource(R.id.headerBg, ring);
                views.setImageViewResource(R.id.body, top);
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                break;
            case 2:
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                top = R.drawable.list_darkness_header;
                ring = R.drawable.list_darkness_body;
                views.setImageViewResource(R.id.headerBg, top);
                views.setImageViewResource(R.id.body, ring);
                break;
            case 3:
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                top = R.drawable.list_brightness_header;
                ring = R.drawable.white;
                views.setImageViewResource(R.id.headerBg, top);
                views.setImageViewResource(R.id.body, ring);
                break;
            case 4:
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                top = R.drawable.list_modern_header;
                ring = R.drawable.white;
                views.setImageViewResource(R.id.headerBg, top);
                views.setImageViewResource(R.id.body, ring);
                break;
            case 5:
                // Themes 5 and 6 pass the resolved widget size to ThemeImageTask, which works on
                // the same RemoteViews and widget ID.
                int width = getWidgetWidth(appWidgetId);
                int height = getWidgetHeight(appWidgetId);
                new ThemeImageTask(this.context, views, appWidgetId,
                        width, height).execute("");

                top = R.drawable.list_blur_light_header;
                ring = R.drawable.list_blur_light_body;
                views.setImageViewResource(R.id.headerBg, top);
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                views.setImageViewResource(R.id.body, ring);
                views.setInt(R.id.bg, "setAlpha", alpha);
                break;
            case 6:
                width = getWidgetWidth(appWidgetId);
                height = getWidgetHeight(appWidgetId);
                new ThemeImageTask(this.context, views, appWidgetId,
                        width, height).execute("");

                views.setViewVisibility(R.id.bg, View.VISIBLE);
                views.setInt(R.id.headerBg, "setColorFilter", 0);
                top = R.drawable.list_blur_darkness_header;
                ring = R.drawable.list_blur_darkness_body;
                views.setImageViewResource(R.id.headerBg, top);
                views.setImageViewResource(R.id.body, ring);
                views.setInt(R.id.bg, "setAlpha", alpha);
                break;
            default:
                break;
        }

        // The widget ID is the request code, so each widget keeps its own PendingIntent for the
        // settings button and for the header.
        Intent defaultIntent = getSettingsIntent();
        defaultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        int flags = PendingIntentFlags.getFlags();
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                appWidgetId, defaultIntent, flags);
        views.setOnClickPendingIntent(R.id.settings, pendingIntent);

        Intent timeIntent = createTimeViewIntent(dayOfWeekMillis);
        pendingIntent = PendingIntent.getActivity(context,
                appWidgetId, timeIntent, flags);
        views.setOnClickPendingIntent(R.id.header, pendingIntent);

        // Template for clicks on list items
        PendingIntent clickIntent =
                getListClickIntent(context);
        views.setPendingIntentTemplate(R.id.events_list, clickIntent);

        bindEventsAdapter(views, appWidgetId, eventIds);

        // Only themes 0 to 4 push the views here. For themes 5 and 6 this method itself only
        // refreshes the list data; the views were handed to ThemeImageTask.
        if (theme < 5) {
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Runs for every theme, so the list service reloads its rows even when the views were not
        // pushed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.events_list);
    }

    /**
     * A resize changes the size passed to ThemeImageTask, so only themes 5 and 6, read from the
     * per-widget theme key, are redrawn here. Other themes keep their layout.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        if (this.prefs == null) {
            this.prefs = AppPreferences.getPreferences(context);
        }
        if (this.prefs != null) {
            String keyTheme = String.format("appwidget%d_theme", appWidgetId);
            int theme = this.prefs.getInt(keyTheme, 0);

            if (theme == 5 || theme == 6) {

                updateWidget(context, appWidgetManager, appWidgetId, null);
            }
        }
    }

    /**
     * Supplies the alarm that onDisabled cancels; it must match the PendingIntent used when the
     * alarm was set for the cancel to find it.
     */
    public abstract PendingIntent getAlarmIntent(Context context);

    /**
     * Called once the last widget of this provider is removed, so the shared alarm is cancelled
     * only then.
     */
    @Override
    public void onDisabled(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getAlarmIntent(context);
        am.cancel(pendingIntent);
    }

    /**
     * Every broadcast except a null intent or a widget deletion ends with a refresh of the
     * targeted widget, or of all widgets when none is named. This runs after the superclass has
     * dispatched, so an update broadcast also goes through onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null) {
                super.onReceive(context, intent);
                return;
            }

            // Must be stored before the superclass call, because that call can reach onUpdate and
            // updateWidget, which read this field.
            this.context = context;
            super.onReceive(context, intent);
            if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
                return;
            }

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // An ID of 0 is treated as no specific widget and triggers the loop over all IDs
            // below.
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            prefs = AppPreferences.getPreferences(context);
            // -1 means no palette theme was chosen, so the default dynamic color style is applied.
            // Otherwise the stored index is mapped to a style resource. Setting the theme before
            // updateWidget lets the palette lookups there resolve against it.
            int paletteTheme = prefs.getInt("preferences_app_palette_theme", -1);
            if (paletteTheme > -1) {
                this.context.setTheme(ColorUtils.getThemeResId(paletteTheme));
            } else {
                this.context.setTheme(R.style.AppTheme_DynamicColors_Default);
            }

            if (appWidgetId == 0) {
                ComponentName cName = getWidgetComponent();

                int[] appWidgetIds = widgetManager.getAppWidgetIds(cName);
                for (int id : appWidgetIds) {
                    android.util.Log.d("???", "id==" + String.valueOf(id));
                    updateWidget(context, widgetManager, id, null);
                }
            } else {
                updateWidget(context, widgetManager, appWidgetId, null);
            }
        } catch (VerifyError e) {
            // Verification failures are ignored
        }
    }

    /**
     * Refreshes each requested widget in turn. An empty array does nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            updateWidget(context, appWidgetManager, appWidgetId, null);
        }
    }
}
