package com.android.calendar;

import android.app.Activity;
import android.content.Context;

import util.DeviceCheck;

/** Helpers of the older activities. */
public final class CalendarUtils {
  private CalendarUtils() {}

  public static boolean getBooleanRes(Context context, int resId) {
    return context.getResources().getBoolean(resId);
  }

  /** Called when an activity starts; paired with onShutdown. This build keeps no session state. */
  public static void onStartup(Activity activity) {
  }

  /** Called when an activity stops; paired with onStartup. */
  public static void onShutdown(Activity activity) {
  }

  /**
   * Whether a new wallpaper should redraw the widgets: only when the wallpaper can be read, as the
   * blurred-wallpaper backgrounds are drawn from it.
   */
  public static boolean shouldUpdateOnWallpaperChange(Context context) {
    return DeviceCheck.isSupported();
  }
}
