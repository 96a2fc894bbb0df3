/*
 * Declares no members; the same-named monthbyweek provider superclass supplies all of its
 * behavior.
 */
package com.jalvivex.calendar.widget;

public class Calendar2WeekWidgetProvider4to2 extends com.jalvivex.widgets.presentation.monthbyweek.providers.Calendar2WeekWidgetProvider4to2 {
}
