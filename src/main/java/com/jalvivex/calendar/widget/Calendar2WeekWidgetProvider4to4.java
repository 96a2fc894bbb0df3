/*
 * Adds no code of its own and inherits everything from the same-named monthbyweek provider.
 */
package com.jalvivex.calendar.widget;

public class Calendar2WeekWidgetProvider4to4 extends com.jalvivex.widgets.presentation.monthbyweek.providers.Calendar2WeekWidgetProvider4to4 {
}
