/*
 * Holds integer resource identifiers for the five changelog layouts: activity, dialog, header,
 * more and row.
 */
package com.michaelflisar.changelog;

public final class R$layout {
    public static int changelog_activity = 2131492944;
    public static int changelog_dialog = 2131492945;
    public static int changelog_header = 2131492946;
    public static int changelog_more = 2131492947;
    public static int changelog_row = 2131492948;

    private R$layout() {
    }
}
