/*
 * Holds integer resource identifiers for five layout resources, one per static field; the private
 * constructor keeps the class from being instantiated.
 */
package com.jalvivex.selectcalendars;

public final class R$layout {
    public static int draggable_calendar_item = 2131492973;
    public static int mini_calendar_item = 2131493011;
    public static int select_calendar_adapter_layout = 2131493074;
    public static int select_calendars_fragment_dialog = 2131493075;
    public static int select_calendars_priority_dialog = 2131493076;

    private R$layout() {
    }
}
