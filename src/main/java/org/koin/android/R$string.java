/*
 * Maps string resource names to integer IDs, one static field per name, for code that looks
 * strings up through Android resources; nothing here holds the text itself.
 */
package org.koin.android;

/**
 * Holds only static fields and cannot be instantiated or subclassed.
 */
public final class R$string {
    /**
     * The fields are not final, so they are not compile-time constants: they are read at runtime
     * rather than inlined, and cannot be used as switch case labels.
     */
    public static int abc_action_bar_home_description = 0x7F120000;
    public static int abc_action_bar_up_description = 0x7F120001;
    public static int abc_action_menu_overflow_description = 0x7F120002;
    public static int abc_action_mode_done = 0x7F120003;
    public static int abc_activity_chooser_view_see_all = 0x7F120004;
    public static int abc_activitychooserview_choose_application = 0x7F120005;
    public static int abc_capital_off = 0x7F120006;
    public static int abc_capital_on = 0x7F120007;
    public static int abc_menu_alt_shortcut_label = 0x7F120008;
    public static int abc_menu_ctrl_shortcut_label = 0x7F120009;
    public static int abc_menu_delete_shortcut_label = 0x7F12000A;
    public static int abc_menu_enter_shortcut_label = 0x7F12000B;
    public static int abc_menu_function_shortcut_label = 0x7F12000C;
    public static int abc_menu_meta_shortcut_label = 0x7F12000D;
    public static int abc_menu_shift_shortcut_label = 0x7F12000E;
    public static int abc_menu_space_shortcut_label = 0x7F12000F;
    public static int abc_menu_sym_shortcut_label = 0x7F120010;
    public static int abc_prepend_shortcut_label = 0x7F120011;
    public static int abc_search_hint = 0x7F120012;
    public static int abc_searchview_description_clear = 0x7F120013;
    public static int abc_searchview_description_query = 0x7F120014;
    public static int abc_searchview_description_search = 0x7F120015;
    public static int abc_searchview_description_submit = 0x7F120016;
    public static int abc_searchview_description_voice = 0x7F120017;
    public static int abc_shareactionprovider_share_with = 0x7F120018;
    public static int abc_shareactionprovider_share_with_application = 0x7F120019;
    public static int abc_toolbar_collapse_description = 0x7F12001A;
    /**
     * These two IDs do not continue the consecutive run above, so refer to each by its field
     * rather than by an offset from another ID.
     */
    public static int search_menu_title = 0x7F120182;
    public static int status_bar_notification_info_overflow = 0x7F12019B;

    /**
     * A private constructor blocks instances.
     */
    private R$string() {
    }
}
