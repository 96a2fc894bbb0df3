/*
 * Holds integer resource identifiers for four plural-string resources; the class cannot be
 * instantiated.
 */
package com.jalvivex.core.shared;

public final class R$plurals {
    public static int Ndays = 2131755008;
    public static int Nhours = 2131755009;
    public static int Nminutes = 2131755010;
    public static int Nweeks = 2131755011;

    private R$plurals() {
    }
}
