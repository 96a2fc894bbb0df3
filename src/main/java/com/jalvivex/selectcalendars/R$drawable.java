/*
 * Holds integer resource identifiers for 26 drawables. Besides the two calendar_color shapes, the
 * 24 calname entries form eight groups of three: a base name, then its _holo_light variant, then
 * its _pressed_holo_light variant.
 */
package com.jalvivex.selectcalendars;

public final class R$drawable {
    public static int calendar_color_round = 2131230859;
    public static int calendar_color_square = 2131230860;
    public static int calname_bottom_select_underselect = 2131230861;
    public static int calname_bottom_select_underselect_holo_light = 2131230862;
    public static int calname_bottom_select_underselect_pressed_holo_light = 2131230863;
    public static int calname_bottom_select_underunselected = 2131230864;
    public static int calname_bottom_select_underunselected_holo_light = 2131230865;
    public static int calname_bottom_select_underunselected_pressed_holo_light = 2131230866;
    public static int calname_bottom_unselected = 2131230867;
    public static int calname_bottom_unselected_holo_light = 2131230868;
    public static int calname_bottom_unselected_pressed_holo_light = 2131230869;
    public static int calname_bottom_unselected_underselect = 2131230870;
    public static int calname_bottom_unselected_underselect_holo_light = 2131230871;
    public static int calname_bottom_unselected_underselect_pressed_holo_light = 2131230872;
    /**
     * The four groups above all contain bottom; from here the same four state combinations repeat
     * without it.
     */
    public static int calname_select_underselect = 2131230873;
    public static int calname_select_underselect_holo_light = 2131230874;
    public static int calname_select_underselect_pressed_holo_light = 2131230875;
    public static int calname_select_underunselected = 2131230876;
    public static int calname_select_underunselected_holo_light = 2131230877;
    public static int calname_select_underunselected_pressed_holo_light = 2131230878;
    public static int calname_unselected = 2131230879;
    public static int calname_unselected_holo_light = 2131230880;
    public static int calname_unselected_pressed_holo_light = 2131230881;
    public static int calname_unselected_underselect = 2131230882;
    public static int calname_unselected_underselect_holo_light = 2131230883;
    public static int calname_unselected_underselect_pressed_holo_light = 2131230884;

    private R$drawable() {
    }
}
