/*
 * Holds integer resource identifiers for eight changelog strings, including the bug labels, the
 * bullet, the dialog button, rate and title texts, show-more and the version title.
 */
package com.michaelflisar.changelog;

public final class R$string {
    public static int changelog_bug_improvement = 2131886142;
    public static int changelog_bug_prefix = 2131886143;
    public static int changelog_bullet = 2131886144;
    public static int changelog_dialog_button = 2131886145;
    public static int changelog_dialog_rate = 2131886146;
    public static int changelog_dialog_title = 2131886147;
    public static int changelog_show_more = 2131886151;
    public static int changelog_version_title = 2131886155;

    private R$string() {
    }
}
