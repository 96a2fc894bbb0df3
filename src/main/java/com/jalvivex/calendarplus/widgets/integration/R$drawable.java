/*
 * Uninstantiable holder exposing one drawable resource id as a static int.
 */
package com.jalvivex.calendarplus.widgets.integration;

public final class R$drawable {
    public static int ic_launcher_background = 2131230940;

    private R$drawable() {
    }
}
