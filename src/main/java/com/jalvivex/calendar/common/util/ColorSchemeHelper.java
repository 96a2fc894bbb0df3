package com.jalvivex.calendar.common.util;

import android.app.Activity;

import com.google.android.material.color.DynamicColors;

/**
 * Applies the device's colour scheme to a screen.
 */
public final class ColorSchemeHelper {
    private ColorSchemeHelper() {}

    /** Gives the activity the system's dynamic colours; call it before setContentView. */
    public static void applyColorScheme(Activity activity) {
        DynamicColors.applyToActivityIfAvailable(activity);
    }
}
