/*
 * Holds two menu resource ids as static ints for menu inflation.
 */
package com.jalvivex.calendarplus.widgets.integration;

public final class R$menu {
    public static int overflow_menu = 2131623937;
    public static int settings_menu = 2131623938;

    private R$menu() {
    }
}
