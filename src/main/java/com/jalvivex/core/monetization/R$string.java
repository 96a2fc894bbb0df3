/*
 * Uninstantiable holder exposing one string resource id as a static int.
 */
package com.jalvivex.core.monetization;

public final class R$string {
    public static int upgrade = 2131886519;

    private R$string() {
    }
}
