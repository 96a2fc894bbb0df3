package utils;

import android.os.Build;

/** Platform features the widgets depend on. */
public final class FeatureFlags {
  private FeatureFlags() {}

  /** The launcher reports widget sizes (AppWidgetManager options, API 16). */
  public static boolean supportsWidgetOptions() {
    return Build.VERSION.SDK_INT >= 16;
  }

  /** The calendar provider has Instances.DISPLAY_COLOR (API 16). */
  public static boolean isFeatureEnabled() {
    return Build.VERSION.SDK_INT >= 16;
  }
}
