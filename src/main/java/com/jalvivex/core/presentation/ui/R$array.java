/*
 * Holds the integer resource identifier of the sort_order_options array.
 */
package com.jalvivex.core.presentation.ui;

public final class R$array {
    public static int sort_order_options = 2130903091;

    private R$array() {
    }
}
