/*
 * On any broadcast it receives, sends the scheduled widget update broadcast, but only when the
 * calendar utilities report that widgets should refresh on wallpaper changes.
 */
package com.jalvivex.calendar.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.calendar.CalendarUtils;

public class WallPaperChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (CalendarUtils.shouldUpdateOnWallpaperChange(context)) {
            Intent it = new Intent();
            it.setAction("com.android.calendar.APPWIDGET_SCHEDULED_UPDATE");
            context.sendBroadcast(it);
        }
    }
}
