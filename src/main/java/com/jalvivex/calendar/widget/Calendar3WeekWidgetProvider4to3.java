/*
 * Declares no members, so all behavior comes from the same-named monthbyweek provider class.
 */
package com.jalvivex.calendar.widget;

public class Calendar3WeekWidgetProvider4to3 extends com.jalvivex.widgets.presentation.monthbyweek.providers.Calendar3WeekWidgetProvider4to3 {
}
