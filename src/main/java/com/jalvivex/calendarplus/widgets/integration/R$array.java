/*
 * Exposes integer ids for array resources, one public static int per array, so code can pass a
 * named constant to resource lookups instead of a raw number. The class is a pure namespace: its
 * private constructor blocks instances, and it holds no behaviour or state beyond the ids.
 */
package com.jalvivex.calendarplus.widgets.integration;

/**
 * The fields are not final, so they are not compile-time constants: they cannot serve as switch
 * case labels, and each use reads the field at run time, so any assignment to one changes every
 * later lookup through it.
 */
public final class R$array {
    /**
     * Ids are distinct and ascend in declaration order, but some integers in the run are skipped,
     * so an id must be read from its own field, never computed from a neighbour's.
     */
    public static int alternate_calendar_chinese_celestial_stem = 2130903041;
    public static int alternate_calendar_chinese_day_of_month = 2130903042;
    public static int alternate_calendar_chinese_earthly_branch = 2130903043;
    public static int alternate_calendar_chinese_simplified_month = 2130903044;
    public static int alternate_calendar_chinese_traditional_month = 2130903045;
    public static int alternate_calendar_hebrew_month = 2130903046;
    public static int alternate_calendar_indian_month = 2130903047;
    public static int alternate_calendar_islamic_month = 2130903048;
    public static int alternate_calendar_islamic_month_abbreviation = 2130903049;
    public static int alternate_calendar_korean_celestial_stem = 2130903050;
    public static int alternate_calendar_korean_earthly_branch = 2130903051;
    public static int alternate_calendar_korean_month = 2130903052;
    public static int alternate_calendar_persian_month = 2130903053;
    public static int api_color_names = 2130903054;
    public static int availability = 2130903055;
    public static int availability_values = 2130903056;
    public static int buttons_list = 2130903057;
    public static int change_response_labels = 2130903058;
    public static int color_schemes = 2130903061;
    public static int custom_view_types = 2130903063;
    public static int custom_view_values = 2130903064;
    public static int day_of_week_alignment = 2130903065;
    public static int delete_repeating_labels = 2130903066;
    public static int delete_repeating_labels_no_selected = 2130903067;
    public static int delete_repeating_values = 2130903068;
    public static int duration_minutes_labels = 2130903069;
    public static int duration_minutes_values = 2130903070;
    public static int edge_style = 2130903071;
    public static int ends_list = 2130903072;
    public static int ends_prompt = 2130903073;
    public static int header_colors = 2130903074;
    public static int holiday_calendar_ids = 2130903075;
    public static int holiday_countries = 2130903076;
    public static int ordinal_labels = 2130903078;
    public static int preferences_default_reminder_labels = 2130903080;
    public static int preferences_default_reminder_values = 2130903081;
    public static int preferences_week_start_day_labels = 2130903082;
    public static int preferences_week_start_day_values = 2130903083;
    public static int quick_add_examples = 2130903085;
    public static int quick_add_input_options = 2130903086;
    public static int reminder_minutes_labels = 2130903087;
    public static int reminder_minutes_values = 2130903088;
    public static int response_labels1 = 2130903089;
    public static int shake_gesture_options = 2130903090;
    public static int tap_actions = 2130903092;
    public static int theme_colors = 2130903094;
    public static int themes = 2130903095;
    public static int timezone_labels = 2130903098;
    public static int timezone_values = 2130903099;
    public static int today_highlight_type = 2130903100;
    public static int visibility = 2130903103;
    public static int widget_size_option = 2130903106;

    /**
     * Private, so the holder is never instantiated and all access goes through the static fields.
     */
    private R$array() {
    }
}
