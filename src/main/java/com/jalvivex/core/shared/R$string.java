/*
 * Holds integer resource identifiers for two string resources; not instantiable.
 */
package com.jalvivex.core.shared;

public final class R$string {
    public static int calendar_permission_rationale = 2131886130;
    public static int default_label = 2131886194;

    private R$string() {
    }
}
