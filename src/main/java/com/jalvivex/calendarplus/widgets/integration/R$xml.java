/*
 * Holds XML resource ids as static ints, such as app widget metadata, a preference screen and a
 * file path config; the class cannot be instantiated.
 */
package com.jalvivex.calendarplus.widgets.integration;

public final class R$xml {
    public static int appwidget_info = 2132082689;
    public static int biweek_app_widget_four_to_two = 2132082691;
    public static int day_and_week_app_widget_four_to_four = 2132082696;
    public static int file_paths = 2132082697;
    public static int general_preferences = 2132082698;
    /**
     * Each widget size variant has its own id; picking a variant means choosing the matching
     * field, since nothing here maps sizes to ids.
     */
    public static int month_app_widget_five_to_five = 2132082701;
    public static int month_app_widget_five_to_six = 2132082702;
    public static int month_app_widget_four_to_five = 2132082703;
    public static int month_app_widget_four_to_four = 2132082704;
    public static int month_app_widget_six_to_four = 2132082705;
    public static int month_app_widget_three_to_three = 2132082706;
    public static int today_app_widget = 2132082708;
    public static int triweek_app_widget_four_to_three = 2132082709;
    public static int week_app_widget_four_to_one = 2132082710;

    private R$xml() {
    }
}
