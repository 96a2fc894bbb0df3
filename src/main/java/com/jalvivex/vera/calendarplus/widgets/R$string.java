/*
 * Holds integer resource identifiers for eight string resources named after Firebase and Google
 * service settings; the string values themselves are not stored here.
 */
package com.jalvivex.vera.calendarplus.widgets;

public final class R$string {
    public static int default_web_client_id = 2131886197;
    public static int firebase_database_url = 2131886247;
    public static int gcm_defaultSenderId = 2131886257;
    public static int google_api_key = 2131886259;
    public static int google_app_id = 2131886260;
    public static int google_crash_reporting_api_key = 2131886261;
    public static int google_storage_bucket = 2131886262;
    public static int project_id = 2131886449;

    private R$string() {
    }
}
