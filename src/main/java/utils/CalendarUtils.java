package utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.android.material.appbar.AppBarLayout;

import app.color.PaletteUtils;

/**
 * Window helpers of the full-screen activities: the app colour palette's theme, content drawn
 * behind the system bars, and the app bar and the main view padded clear of them.
 */
public final class CalendarUtils {
  private CalendarUtils() {}

  /**
   * Takes the palette theme the user picked and lets the content reach under the status and
   * navigation bars. Call it before setContentView.
   */
  public static void setupWindow(AppCompatActivity activity) {
    PaletteUtils.applyPaletteTheme(activity);
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
  }

  /** Pads the app bar by the status bar and the main view by the navigation bar. */
  public static void applyWindowInsets(Activity activity, AppBarLayout appBar, ViewGroup mainView) {
    PaletteUtils.applyEdgeToEdge(activity, appBar, mainView);
  }

  /** Colours the app bar and the status bar behind it. */
  public static void setAppBarColor(Activity activity, AppBarLayout appBar, int color) {
    PaletteUtils.applyAppBarColor(activity, appBar, color);
  }
}
