package utils;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Window helpers of the full-screen activities: the content is drawn behind the system bars, and
 * the app bar and the main view are padded clear of them.
 */
public final class CalendarUtils {
  private CalendarUtils() {}

  /** Lets the activity's content reach under the status and navigation bars. */
  public static void setupWindow(Activity activity) {
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
  }

  /**
   * Pads the app bar by the status bar and the main view by the navigation bar, each time the
   * insets change.
   */
  public static void applyWindowInsets(Activity activity, View appBar, View mainView) {
    ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(), (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      appBar.setPadding(bars.left, bars.top, bars.right, 0);
      mainView.setPadding(bars.left, 0, bars.right, bars.bottom);
      return insets;
    });
  }

  /** Colours the app bar; the status bar behind it shows the same colour. */
  public static void setAppBarColor(Activity activity, View appBar, int color) {
    appBar.setBackgroundColor(color);
  }
}
