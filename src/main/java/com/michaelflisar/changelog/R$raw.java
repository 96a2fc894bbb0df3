/*
 * Holds the integer resource identifier of the raw changelog resource.
 */
package com.michaelflisar.changelog;

public final class R$raw {
    public static int changelog = 2131820545;

    private R$raw() {
    }
}
