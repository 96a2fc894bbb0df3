/*
 * Holds the integer resource identifier of the public_holidays string.
 */
package com.jalvivex.core.presentation.ui.holidaysfilter;

public final class R$string {
    public static int public_holidays = 2131886450;

    private R$string() {
    }
}
