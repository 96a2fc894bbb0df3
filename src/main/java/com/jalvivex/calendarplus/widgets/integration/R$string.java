/*
 * Holds string resource ids as static ints, passed to string lookups so the text comes from
 * resources for the current locale; the class cannot be instantiated.
 */
package com.jalvivex.calendarplus.widgets.integration;

/**
 * The ids are non-final, so they are read at run time rather than inlined, and cannot be used as
 * switch case labels.
 */
public final class R$string {
    public static int ad_unit_id = 2131886107;
    public static int app_label = 2131886115;
    public static int app_name = 2131886116;
    public static int app_recommend_message = 2131886118;
    public static int app_review_thank_message = 2131886119;
    public static int default_language = 2131886196;
    public static int feedback = 2131886244;
    public static int gdpr_consent = 2131886258;
    public static int how_to_use = 2131886274;
    public static int menu_about_preferences = 2131886323;
    public static int menu_preferences = 2131886325;
    public static int opensource_license = 2131886411;
    public static int preferences_about_title = 2131886431;
    public static int preferences_build_version = 2131886432;
    public static int privacy_policy = 2131886448;
    /**
     * step_1 to step_3 are consecutive ids, though each should be referenced by name.
     */
    public static int step_1 = 2131886492;
    public static int step_2 = 2131886493;
    public static int step_3 = 2131886494;
    public static int system_default = 2131886497;
    public static int upgrade_message = 2131886520;
    public static int want_to_upgrade = 2131886533;

    private R$string() {
    }
}
