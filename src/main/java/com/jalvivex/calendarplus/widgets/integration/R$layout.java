/*
 * Holds layout resource ids as static ints for inflation, in an uninstantiable class.
 */
package com.jalvivex.calendarplus.widgets.integration;

public final class R$layout {
    public static int common_event_layout = 2131492952;
    public static int info = 2131492987;
    public static int info_item_renderer_layout = 2131492988;
    public static int main_layout_iframe = 2131492996;
    public static int opensource_license_layout = 2131493053;

    private R$layout() {
    }
}
