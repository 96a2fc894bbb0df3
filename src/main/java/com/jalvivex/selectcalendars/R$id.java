/*
 * Holds integer resource identifiers for seven view ids; recyclerView has the same value as the
 * recyclerView fields in both presentation ui packages.
 */
package com.jalvivex.selectcalendars;

public final class R$id {
    public static int account = 2131296305;
    public static int calendar = 2131296393;
    public static int color = 2131296420;
    public static int list = 2131296654;
    public static int recyclerView = 2131296838;
    public static int status = 2131296944;
    public static int visible_check_box = 2131297102;

    private R$id() {
    }
}
