/*
 * Holds integer resource identifiers for two layout resources; not instantiable.
 */
package com.jalvivex.core.presentation.ui.holidaysfilter;

public final class R$layout {
    public static int holidays_filter_fragment_layout = 2131492982;
    public static int holidays_filter_item = 2131492983;

    private R$layout() {
    }
}
