/*
 * Uninstantiable holder exposing one XML resource id as a static int.
 */
package com.jalvivex.core.monetization;

public final class R$xml {
    public static int remote_config_defaults = 2132082707;

    private R$xml() {
    }
}
