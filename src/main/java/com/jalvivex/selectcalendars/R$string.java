/*
 * Holds integer resource identifiers for five strings; default_label has the same value as the
 * default_label fields in the core ui and shared packages.
 */
package com.jalvivex.selectcalendars;

public final class R$string {
    public static int calendar_color_picker_dialog_title = 2131886129;
    public static int calendar_priority_title = 2131886131;
    public static int calendar_square_color_picker_description = 2131886133;
    public static int default_label = 2131886194;
    public static int select_visible_calendars_title = 2131886473;

    private R$string() {
    }
}
