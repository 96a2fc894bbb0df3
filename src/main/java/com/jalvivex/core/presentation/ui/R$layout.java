/*
 * Holds integer resource identifiers for three layout resources; the class cannot be instantiated.
 */
package com.jalvivex.core.presentation.ui;

public final class R$layout {
    public static int event_sort_dialog_layout = 2131492974;
    public static int event_sort_order_layout = 2131492975;
    public static int sort_order_item_layout = 2131493080;

    private R$layout() {
    }
}
