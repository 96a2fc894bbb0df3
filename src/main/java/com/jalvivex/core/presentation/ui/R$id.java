/*
 * Holds integer resource identifiers for six view ids, including the spinners and recyclerView;
 * the private constructor blocks instantiation.
 */
package com.jalvivex.core.presentation.ui;

public final class R$id {
    public static int criteria = 2131296448;
    public static int duration_spinner = 2131296513;
    public static int orderSpinner = 2131296792;
    public static int recyclerView = 2131296838;
    public static int start_time_spinner = 2131296941;
    public static int title_spinner = 2131297020;

    private R$id() {
    }
}
