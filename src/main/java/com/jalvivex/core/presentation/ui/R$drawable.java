/*
 * Holds the integer resource identifier of the today_highlight drawable.
 */
package com.jalvivex.core.presentation.ui;

public final class R$drawable {
    public static int today_highlight = 2131231054;

    private R$drawable() {
    }
}
