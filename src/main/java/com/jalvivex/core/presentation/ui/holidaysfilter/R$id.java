/*
 * Holds integer resource identifiers for four view ids; the private constructor blocks
 * instantiation.
 */
package com.jalvivex.core.presentation.ui.holidaysfilter;

public final class R$id {
    public static int checkbox = 2131296408;
    public static int recyclerView = 2131296838;
    public static int spinner = 2131296923;
    public static int title = 2131297013;

    private R$id() {
    }
}
