/*
 * Holds integer resource identifiers for three XML resources; the private constructor blocks
 * instantiation.
 */
package com.jalvivex.vera.calendarplus.widgets;

public final class R$xml {
    public static int _generated_res_locale_config = 2132082688;
    public static int backup_rules = 2132082690;
    public static int data_extraction_rules = 2132082695;

    private R$xml() {
    }
}
