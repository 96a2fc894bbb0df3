/*
 * Runs the app's main screen. It inflates main_layout and, on API 24 and later, logs
 * Chinese-calendar and Julian-day conversions through a chain of calls: logCalendarTimes,
 * logLunarTimes, runDateChecks, logJulianDayRange. onCreate reads the is_first_use preference.
 * Returning users may see a change-log dialog with a share button and either a Facebook or an
 * upgrade button. On a first launch, saveInstallInfo stores the install Julian day and posts
 * disableUnusedWidgets, which switches widget provider components on or off by the tablet_config
 * flag. prefs and isTablet are set in onCreate before either method reads them.
 */
package com.jalvivex.calendar.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.icu.text.DateFormat;
import android.icu.util.ChineseCalendar;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.z;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.billing.iab.PremiumUpgrade;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarwidgets.R;

import de.cketti.library.changelog.ChangeLog;

public class MainActivity extends ImageViewActivity {
    private SharedPreferences prefs = null;
    private boolean isTablet;

    private int maxCursors = 3000;
    private Cursor[] cursors = new Cursor[maxCursors];

    /**
     * Converts the current moment to its Chinese-calendar fields and logs them beside the current
     * time, then continues the chain with logLunarTimes. The SDK check keeps the android.icu
     * classes, which need API 24, from being touched on older devices. The chain still runs on
     * those devices, and each later step does its own check.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void  logCalendarTimes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Time nowTime = (new Time(Time.getCurrentTimezone()));
            nowTime.setToNow();

            ChineseCalendar cal = new ChineseCalendar();
            cal.setTimeInMillis(nowTime.toMillis(false));

            // the Chinese calendar's extended year is the Gregorian year plus 2637
            int lunarYear = cal.get(ChineseCalendar.EXTENDED_YEAR) - 2637;
            // ChineseCalendar.MONTH counts from 0, so 1 is added to get a month in the range 1 to
            // 12.
            int lunarMonth = cal.get(ChineseCalendar.MONTH) + 1;

            int lunarDate = cal.get(ChineseCalendar.DATE);

            // Time 생성
            Time timeLunar = new Time(Time.getCurrentTimezone());
            // Time.set takes day, 0-based month and year, so the 1 is taken off again. The lunar
            // fields are stored as if they were a Gregorian date so format2445 can print them, and
            // normalize(true) rolls a day past the month's end, such as 30 February, into the next
            // month.
            timeLunar.set(lunarDate, lunarMonth - 1, lunarYear);
            timeLunar.normalize(true);


            Log.d("연도 시간", String.valueOf(lunarYear));
            Log.d("월 시간", String.valueOf(lunarMonth));
            Log.d("날짜 시간", String.valueOf(lunarDate));
            Log.d("시간", nowTime.format2445());

            Log.d("음력 시간", timeLunar.format2445());
        }
        logLunarTimes();
    }


    /**
     * Runs the reverse direction. Today's Gregorian year, month and day are set as
     * Chinese-calendar fields in the Korean locale, so getTimeInMillis resolves them as a lunar
     * date and gives the matching solar moment, which is logged. It then calls runDateChecks
     * whatever the API level.
     */
    private void  logLunarTimes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Time nowTime = (new Time(Time.getCurrentTimezone()));
            nowTime.setToNow();

            ULocale korea = ULocale.KOREA;

            ChineseCalendar cal = new ChineseCalendar(korea);
            cal.set(ChineseCalendar.EXTENDED_YEAR, nowTime.year + 2637);
            // Time.month and ChineseCalendar.MONTH both count from 0, so no offset is needed here.
            cal.set(ChineseCalendar.MONTH, nowTime.month);
            cal.set(ChineseCalendar.DATE, nowTime.monthDay);


            Time lunar = new Time(Time.getCurrentTimezone());

            lunar.set(cal.getTimeInMillis());
            lunar.normalize(false);


            cal.getDateTimeFormat(DateFormat.MEDIUM,
                    DateFormat.MEDIUM, korea);

            Log.d("양력 시간", lunar.format2445());

        }

        runDateChecks();

    }

    /**
     * code to check different things
     */
    private void runDateChecks() {
        logJulianDayRange();
    }


    /**
     * Logs the formatted range between two fixed dates.
     */
    private void logJulianDayRange() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Time startCal = (new Time(Time.getCurrentTimezone()));
            startCal.setToNow();

            // Time months count from 0, so these fields name 28 May 2017 and, below, 8 July 2017;
            // the hour, minute and second set by setToNow are kept.
            startCal.year = 2017;
            startCal.month = 4;
            startCal.monthDay = 28;

            startCal.normalize(true);

            Time endCal = (new Time(Time.getCurrentTimezone()));
            endCal.setToNow();

            endCal.year = 2017;
            endCal.month = 6;
            endCal.monthDay = 8;

            endCal.normalize(true);


            // normalize(true) both fixes the fields and returns the instant in milliseconds, and
            // getJulianDay adds gmtoff to it. Each date therefore gives the Julian day it falls on
            // in the device zone, and both day numbers go to the formatter whose result is logged.
            int julianStart = Time.getJulianDay(
                    startCal.normalize(true), startCal.gmtoff);

            int julianEnd = Time.getJulianDay(
                    endCal.normalize(true), endCal.gmtoff);

            String dateString = com.google.android.a.a_2.a(julianStart, julianEnd, getResources(),
                    9);

            Log.d("포맷 시간", dateString);

        }

    }

    /**
     * Does first-launch work only while isFirstUse is true. It calls changeLog.a(this), stores
     * today's Julian day as install_julian_day, clears is_first_use so later launches skip this
     * block, and then schedules disableUnusedWidgets. It needs prefs, so it must run after
     * onCreate loads them. commit writes synchronously, so the cleared flag is saved before the
     * posted widget work runs.
     */
    private void saveInstallInfo() {

        if (isFirstUse) {
            if (changeLog != null) {
                changeLog.a(this);
            }

            // save the install day
            SharedPreferences.Editor editor = prefs.edit();
            // The Time is in UTC, so gmtoff is 0 and the stored value is the UTC Julian day, which
            // can differ by one from the local date near midnight.
            Time now = new Time(Time.TIMEZONE_UTC);
            now.setToNow();
            int julianDay = Time.getJulianDay(now.toMillis(true), now.gmtoff);
            editor.putInt("install_julian_day", julianDay);
            editor.putBoolean("is_first_use", false);
            editor.commit();

            disableUnusedWidgets();
        }
    }

    /**
     * Posts the component work to a Handler bound to the calling thread; when called from onCreate
     * it runs after onCreate returns. On the pass where invalid_widgets_disabled is unset, tablets
     * disable the 5to5, 5to6 and 3to3 month providers and phones disable 6to4. Once that flag is
     * set, a phone instead enables the 4to5 provider once and records
     * invalid_four_to_five_widget_disabled_confirmed.
     */
    private void disableUnusedWidgets() {

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!prefs.getBoolean("invalid_widgets_disabled", false)) {
                    if (isTablet) {
                        try {
                            PackageManager pm = getPackageManager();
                            ComponentName cn = new ComponentName(MainActivity.this,
                                    CalendarMonthWidgetProvider5to5.class);
                            int enabledSetting = pm.getComponentEnabledSetting(cn);
                            // Only a component in the default or enabled state is disabled, so any
                            // other state is left as it is; DONT_KILL_APP keeps the running
                            // process alive through the change.
                            if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                pm.setComponentEnabledSetting(cn,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP);
                            }

                            cn = new ComponentName(MainActivity.this, CalendarMonthWidgetProvider5to6.class);
                            enabledSetting = pm.getComponentEnabledSetting(cn);
                            if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                pm.setComponentEnabledSetting(cn,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP);
                            }

                            cn = new ComponentName(MainActivity.this, CalendarMonthWidgetProvider3to3.class);
                            enabledSetting = pm.getComponentEnabledSetting(cn);
                            if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                pm.setComponentEnabledSetting(cn,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP);
                            }

                        } catch (Exception e) {
                        }

                    } else {
                        try {
                            PackageManager pm = getPackageManager();

                            ComponentName cn = new ComponentName(MainActivity.this, CalendarMonthWidgetProvider6to4.class);
                            int enabledSetting = pm.getComponentEnabledSetting(cn);
                            if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                                pm.setComponentEnabledSetting(cn,
                                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                        PackageManager.DONT_KILL_APP);
                            }

                        } catch (Exception e) {
                        }

                    }

                    // The flag is written even when the try block above threw and the exception
                    // was swallowed, so the disabling is attempted on one pass only.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("invalid_widgets_disabled", true);
                    editor.commit();
                } else {
                    if (!isTablet) {
                        if (!prefs.getBoolean("invalid_four_to_five_widget_disabled_confirmed", false)) {
                            ComponentName cn = new ComponentName(MainActivity.this,
                                    CalendarMonthWidgetProvider4to5.class);

                            PackageManager pm = getPackageManager();
                            int enabledSetting = pm.getComponentEnabledSetting(cn);
                            // Mirror of the checks above: only a default or disabled 4to5
                            // component is switched to enabled, and the confirmation flag stops
                            // this from repeating.
                            if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                    || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                                pm.setComponentEnabledSetting(cn,
                                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                        PackageManager.DONT_KILL_APP);
                            }

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("invalid_four_to_five_widget_disabled_confirmed", true);
                            editor.commit();
                        }
                    }
                }
            }
        });
    }

    private void setupExtras() {

    }

    @Override
    protected ViewPager createViewPager(String[] imageNames) {
        return null;
    }

    @Override
    protected void displayImages() {

    }

    @Override
    protected View createContentView() {
        // Inflates main_layout with no parent and keeps it in the inherited contentLayout field,
        // which onCreate later paints white.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentLayout = (ViewGroup) inflater.inflate(R.layout.main_layout, null);

        return contentLayout;
    }

    @Override
    protected z createAdapter() {
        return null;
    }

    protected String getRecommendMessage() {
        String recommendText = "";
        // Joins the localized recommend text, a newline and a store link ending in the package id;
        // this is the text sent by the change log's share button.
        recommendText = getResources().getString(R.string.app_recommend_message) +
                "\nhttp://play.google.com/store/apps/details?id=" +
                "com.example.calendarwidgets";

        return recommendText;
    }

    protected void openFacebookPage() {
        boolean facebookAppFound = false;
        try {
            Intent openFacebookIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(
                            "fb://page/"
                                    + "FACEBOOK_PAGE_ID"));

            // NEW_TASK with RESET_TASK_IF_NEEDED opens the page in its own task, resetting that
            // task when it is brought forward.
            openFacebookIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            facebookAppFound = true;

            startActivity(openFacebookIntent);
        } catch (Exception e) {
            if (!facebookAppFound)
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.facebook.com/exampleapp")));
        }

        // The share_like event is logged after either path, as long as no exception escapes the
        // catch block.
        CalendarUtils.logEvent(
                "share_like");
    }

    protected void setupListeners() {

    }

    protected void openSettings() {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, SettingsActivity.class);
        startActivity(intent);

    }

    private ChangeLog changeLog = null;
    private boolean isFirstUse = false;

    /**
     * super.onCreate runs before contentLayout is painted, and prefs and isTablet are assigned
     * before saveInstallInfo, whose posted runnable reads both. isFirstUse defaults to true when
     * is_first_use was never stored, so a fresh install takes the first-use path while other
     * launches build the change-log dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        logCalendarTimes();

        isTablet = CalendarUtils.getBooleanRes(MainActivity.this, R.bool.tablet_config);

        contentLayout.setBackgroundColor(Color.WHITE);

        setupListeners();

        setupExtras();

        prefs = CalendarUtils.getPreferences(this);
        isFirstUse = prefs.getBoolean("is_first_use", true);
        changeLog = new ChangeLog(this);

        if (!isFirstUse) {
            if (changeLog != null) {
                // The change log's builder gets a share button that sends getRecommendMessage as
                // plain text through ACTION_SEND, letting the user pick the receiving app.
                final AlertDialog.Builder changelogDialog = changeLog.a(false);
                changelogDialog.setNegativeButton(R.string.share,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, getRecommendMessage());
                                sendIntent.setType("text/plain");
                                startActivity(sendIntent);
                            }
                        }
                );

                // The neutral button depends on CalendarUtils.isPremium: premium users get
                // openFacebookPage, and others get a button that calls
                // PremiumUpgrade.startPurchase.
                if (CalendarUtils.isPremium(this)) {
                    changelogDialog.setNeutralButton(R.string.like_on_facebook,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFacebookPage();
                                }
                            });
                } else {
                    changelogDialog.setNeutralButton(R.string.upgrade,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PremiumUpgrade.startPurchase(MainActivity.this);
                                }
                            });
                }

                // The dialog is created and shown only when changeLog.a() returns true; otherwise
                // the configured builder is dropped.
                if (changeLog.a()) {
                    final AlertDialog dialog = changelogDialog.create();

                    dialog.show();
                }
            }
        }

        saveInstallInfo();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Home finishes this activity, the preferences item opens SettingsActivity, and any other item
     * goes to the superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else if (item.getItemId() == R.id.preferences) {
            openSettings();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        CalendarUtils.onShutdown(this);
    }
}
