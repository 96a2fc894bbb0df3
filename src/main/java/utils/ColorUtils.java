package utils;

import android.content.Context;

import app.color.PaletteUtils;

/** Colour look-ups in the context's theme. */
public final class ColorUtils {
  private ColorUtils() {}

  /** The colour the theme gives [attr]. */
  public static int getThemeColor(Context context, int attr) {
    return PaletteUtils.resolveThemeColor(context, attr);
  }
}
