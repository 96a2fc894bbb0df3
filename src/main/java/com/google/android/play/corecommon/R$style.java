/*
 * Uninstantiable holder exposing one style resource id as a static int.
 */
package com.google.android.play.corecommon;

public final class R$style {
    public static int Theme_PlayCore_Transparent = 2131952396;

    private R$style() {
    }
}
