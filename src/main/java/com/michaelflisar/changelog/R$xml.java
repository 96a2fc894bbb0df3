/*
 * Holds integer resource identifiers for two XML resources; not instantiable.
 */
package com.michaelflisar.changelog;

public final class R$xml {
    public static int changelog = 2132082692;
    public static int changelog_master = 2132082693;

    private R$xml() {
    }
}
