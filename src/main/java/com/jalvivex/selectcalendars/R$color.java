/*
 * Holds integer resource identifiers for four color resources; the private constructor prevents
 * creating instances.
 */
package com.jalvivex.selectcalendars;

public final class R$color {
    public static int calendar_hidden = 2131099708;
    public static int calendar_secondary_hidden = 2131099709;
    public static int calendar_secondary_visible = 2131099710;
    public static int calendar_visible = 2131099713;

    private R$color() {
    }
}
