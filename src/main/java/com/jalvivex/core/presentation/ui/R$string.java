/*
 * Holds integer resource identifiers for nine string resources. The fields are static but not
 * final, and the private constructor keeps the class from being instantiated.
 */
package com.jalvivex.core.presentation.ui;

public final class R$string {
    public static int default_label = 2131886194;
    public static int duration = 2131886215;
    public static int end_time = 2131886220;
    public static int event_sort_option_dialog_title = 2131886230;
    public static int no_title_label = 2131886397;
    public static int show_location = 2131886481;
    public static int start_time = 2131886490;
    public static int title = 2131886503;
    public static int use_system_font_size_scaling = 2131886530;

    private R$string() {
    }
}
