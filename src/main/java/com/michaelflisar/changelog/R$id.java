/*
 * Holds integer resource identifiers for eight view ids, including rvChangelog and toolbar; the
 * class cannot be instantiated.
 */
package com.michaelflisar.changelog;

public final class R$id {
    public static int pbLoading = 2131296807;
    public static int rvChangelog = 2131296850;
    public static int toolbar = 2131297033;
    public static int tvBullet = 2131297051;
    public static int tvButton = 2131297052;
    public static int tvHeaderDate = 2131297053;
    public static int tvHeaderVersion = 2131297054;
    public static int tvText = 2131297055;

    private R$id() {
    }
}
