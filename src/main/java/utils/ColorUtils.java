package utils;

import android.content.Context;

import app.color.PaletteUtils;

import com.jalvivex.core.presentation.designsystem.R;

/** Colour look-ups in the context's theme. */
public final class ColorUtils {
  private ColorUtils() {}

  /** The colour the theme gives [attr]. */
  public static int getThemeColor(Context context, int attr) {
    return PaletteUtils.resolveThemeColor(context, attr);
  }

  /** The widget theme of app colour palette [paletteTheme] (0 to 15; others: dynamic colours). */
  public static int getThemeResId(int paletteTheme) {
    int[] themes = {R.style.AppTheme0, R.style.AppTheme1, R.style.AppTheme2, R.style.AppTheme3,
        R.style.AppTheme4, R.style.AppTheme5, R.style.AppTheme6, R.style.AppTheme7, R.style.AppTheme8,
        R.style.AppTheme9, R.style.AppTheme10, R.style.AppTheme11, R.style.AppTheme12,
        R.style.AppTheme13, R.style.AppTheme14, R.style.AppTheme15};
    return paletteTheme >= 0 && paletteTheme < themes.length
        ? themes[paletteTheme] : R.style.AppTheme_DynamicColors_Default;
  }
}
