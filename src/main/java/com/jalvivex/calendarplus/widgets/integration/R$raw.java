/*
 * Holds raw resource ids as static ints for opening bundled raw files.
 */
package com.jalvivex.calendarplus.widgets.integration;

public final class R$raw {
    public static int changelogs = 2131820546;
    public static int opensource_license = 2131820550;
    public static int privacy_policy_korea = 2131820551;

    private R$raw() {
    }
}
