package com.jalvivex.calendar.common.util;

import com.google.android.material.color.DynamicColors;

/**
 * What the device offers the app's screens.
 */
public final class DeviceUtils {
    private DeviceUtils() {}

    /** Whether the device has a system colour scheme (dynamic colours) that screens can take. */
    public static boolean isColorSchemeSupported() {
        return DynamicColors.isDynamicColorAvailable();
    }
}
