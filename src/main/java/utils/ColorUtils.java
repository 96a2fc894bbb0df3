package utils;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/** Colour look-ups in the context's theme. */
public final class ColorUtils {
  private ColorUtils() {}

  /** The colour the theme gives [attr], read from a colour resource when it names one. */
  public static int getThemeColor(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
  }
}
