/*
 * Lets the user drag a crop rectangle over a blank, screen-sized bitmap and stores the rectangle's
 * width and height as the explicit size of one app widget. onCreate reads the widget id from the
 * launching intent and sets up the crop view. The done button passes the crop size to
 * saveExplicitSize, which writes both values to shared preferences, broadcasts an update and
 * finishes. The update intent targets the matching month or week provider class when the widget
 * belongs to one of those listed.
 */
package com.jalvivex.calendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.android.calendar.CalendarUtils;
import com.isseiaoki.simplecropview.CropImageView;
import com.jalvivex.vera.calendarwidgets.R;

public class WidgetSizeTrackActivity extends AppCompatActivity {

    /**
     * Filled from the launching intent in onCreate, falling back to INVALID_APPWIDGET_ID, and
     * embedded in both preference keys.
     */
    private int appWidgetId = 0;
    private CropImageView cropImageView;

    private void saveExplicitSize(int width, int height) {
        SharedPreferences prefs = CalendarUtils.getSharedPreferences(this);
        // Keys embed the widget id, e.g. id 7 gives appwidget7_explicit_width.
        String explicitWidthId = String.format("appwidget%d_explicit_width", appWidgetId);
        String explicitHeightId = String.format("appwidget%d_explicit_height", appWidgetId);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(explicitWidthId, width);
        editor.putInt(explicitHeightId, height);
        // commit writes synchronously, so the size is stored before the update broadcast is sent
        // and the activity closes.
        editor.commit();
        broadcastWidgetUpdate();
        finish();
    }

    /**
     * Every path sends the update action with the widget id; only a recognized provider class
     * turns it into an explicit broadcast to that class. An unrecognized class or a null component
     * sends the same intent without a target class.
     */
    private void broadcastWidgetUpdate() {

        Intent updateIntent = new Intent();
        ComponentName component = CalendarUtils
                .getWidgetProviderComponent(this, appWidgetId);
        if (component != null) {
            String cls = component.getClassName();
            if (cls.equals(CalendarMonthWidgetProvider4to4.class.getName())) {
                updateIntent.setClass(this, CalendarMonthWidgetProvider4to4.class);
            } else if (cls.equals(CalendarMonthWidgetProvider4to5.class.getName())) {
                updateIntent.setClass(this, CalendarMonthWidgetProvider4to5.class);
            } else if (cls.equals(CalendarMonthWidgetProvider5to5.class.getName())) {
                updateIntent.setClass(this, CalendarMonthWidgetProvider5to5.class);
            } else if (cls.equals(CalendarMonthWidgetProvider3to3.class.getName())) {
                updateIntent.setClass(this, CalendarMonthWidgetProvider3to3.class);
            } else if (cls.equals(CalendarMonthWidgetProvider5to6.class.getName())) {
                updateIntent.setClass(this, CalendarMonthWidgetProvider5to6.class);
            } else if (cls.equals(CalendarMonthWidgetProvider6to4.class.getName())) {
                updateIntent.setClass(this, CalendarMonthWidgetProvider6to4.class);
            } else if (cls.equals(Calendar1WeekWidgetProvider4to1.class.getName())) {
                updateIntent.setClass(this, Calendar1WeekWidgetProvider4to1.class);
            } else if (cls.equals(Calendar2WeekWidgetProvider4to2.class.getName())) {
                updateIntent.setClass(this, Calendar2WeekWidgetProvider4to2.class);
            } else if (cls.equals(Calendar3WeekWidgetProvider4to3.class.getName())) {
                updateIntent.setClass(this, Calendar3WeekWidgetProvider4to3.class);
            } else {
                // Unrecognized providers get the broadcast with no class set and return early,
                // matching what a null component produces below.
                updateIntent.setAction("com.android.calendar.APPWIDGET_UPDATE");
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                sendBroadcast(updateIntent);
                return;
            }
        }
        updateIntent.setAction("com.android.calendar.APPWIDGET_UPDATE");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        sendBroadcast(updateIntent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startupIntent = getIntent();
        appWidgetId = startupIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        setContentView(R.layout.cropview_layout);
        cropImageView = findViewById(R.id.cropImageView);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // A new ARGB_8888 bitmap starts fully transparent; sizing it to the display in pixels
        // gives the crop view a full-screen area to measure against.
        Bitmap background = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels, conf);

        cropImageView.setImageBitmap(background);

        ImageButton done = findViewById(R.id.buttonDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RectF rect = cropImageView.getActualCropRect();

                // The int casts truncate, so a 312.8 by 140.4 rectangle is saved as 312 by 140.
                int width = (int) rect.width();
                int height = (int) rect.height();
                saveExplicitSize(width, height);
            }
        });
    }


}
