/*
 * Holds view ids as static ints for lookups such as findViewById, in an uninstantiable namespace
 * class.
 */
package com.jalvivex.calendarplus.widgets.integration;

/**
 * Non-final fields, so they are not constant expressions and cannot be switch case labels; compare
 * them with if/else instead.
 */
public final class R$id {
    public static int action_create_event = 2131296318;
    public static int action_edit = 2131296320;
    public static int appbar = 2131296353;
    public static int color = 2131296420;
    public static int context_menu = 2131296440;
    public static int howtouse = 2131296617;
    public static int label = 2131296638;
    public static int main = 2131296681;
    public static int preferences = 2131296814;
    /**
     * step1 to step3 take consecutive ids, but code should name each field rather than add
     * offsets.
     */
    public static int step1 = 2131296945;
    public static int step2 = 2131296946;
    public static int step3 = 2131296947;
    public static int textContainer = 2131296976;
    public static int title = 2131297013;
    public static int top = 2131297034;
    public static int versionLabel = 2131297090;
    public static int webView = 2131297105;
    public static int when = 2131297117;
    public static int where = 2131297120;
    public static int youtube_player_container = 2131297139;
    public static int youtube_player_view = 2131297140;

    private R$id() {
    }
}
