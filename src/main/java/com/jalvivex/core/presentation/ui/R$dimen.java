/*
 * Holds the integer resource identifier of the day_of_week_size dimension.
 */
package com.jalvivex.core.presentation.ui;

public final class R$dimen {
    public static int day_of_week_size = 2131165287;

    private R$dimen() {
    }
}
