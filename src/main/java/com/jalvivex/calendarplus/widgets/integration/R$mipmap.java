/*
 * Holds launcher icon mipmap resource ids as static ints; the class cannot be instantiated.
 */
package com.jalvivex.calendarplus.widgets.integration;

public final class R$mipmap {
    public static int ic_launcher = 2131689472;
    public static int ic_launcher_foreground = 2131689473;
    public static int ic_launcher_round = 2131689474;

    private R$mipmap() {
    }
}
