/*
 * Lets the user measure a widget's size by dragging a crop rectangle over a blank, screen-sized
 * bitmap. On Done, the rectangle's width and height are stored in shared preferences as the
 * widget's explicit size, an update broadcast goes to the widget's provider, and the activity
 * finishes. The widget id from the launching intent's "appWidgetId" extra keys every stored value.
 */
package com.jalvivex.vera.calendarwidgets.activities;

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

import com.isseiaoki.simplecropview.CropImageView;
import com.jalvivex.calendar.common.util.CalendarUtils;
import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.calendarwidgets.util.AppWidgetHelper;

public class WidgetSizeTrackActivity extends AppCompatActivity {
    private CropImageView cropView;
    /**
     * Stays 0 when the extra is absent, and the size is then stored under appwidget0_ keys.
     */
    private int appWidgetId = 0;

    private void saveSize(int w, int h) {
        SharedPreferences preferences = CalendarUtils.getSharedPreferences(this);

        // Per-widget keys, e.g. id 4 gives appwidget4_explicit_width and
        // appwidget4_explicit_height.
        String widthKey = String.format("appwidget%d_explicit_width", appWidgetId);
        String heightKey = String.format("appwidget%d_explicit_height", appWidgetId);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(widthKey, w);
        editor.putInt(heightKey, h);
        editor.commit();

        sendWidgetUpdate();
        finish();
    }

    /**
     * Targets the provider class registered for this widget. If no component is found or its class
     * cannot be loaded, the intent carries only its action and id and goes out without an explicit
     * target.
     */
    private void sendWidgetUpdate() {
        Intent intent = new Intent();
        ComponentName componentName =
                AppWidgetHelper.getProviderComponent(this, appWidgetId);

        if (componentName != null) {
            try {
                Class c = Class.forName(componentName.getClassName());
                intent.setClass(this, c);
            } catch (Exception e) {
            }
        }

        intent.setAction("com.android.calendar.APPWIDGET_UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        sendBroadcast(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appWidgetId = getIntent().getIntExtra("appWidgetId", 0);

        setContentView(R.layout.cropview_layout);

        cropView = (CropImageView) findViewById(R.id.cropImageView);

        // Blank screen-sized bitmap for the user to mark the widget area on.
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(
                getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels, conf);
        cropView.setImageBitmap(bmp);

        ImageButton done = (ImageButton) this.findViewById(R.id.buttonDone);

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RectF rect = cropView.getActualCropRect();

                // Casting truncates the rectangle's float size, e.g. 120.7 becomes 120.
                int w = (int) rect.width();
                int h = (int) rect.height();
                saveSize(w, h);
            }
        });

    }
}
