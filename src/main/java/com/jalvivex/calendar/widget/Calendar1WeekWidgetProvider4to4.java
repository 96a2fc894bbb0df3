/*
 * Adds nothing to its superclass, so all behavior comes from the same-named monthbyweek provider.
 */
package com.jalvivex.calendar.widget;

public class Calendar1WeekWidgetProvider4to4 extends com.jalvivex.widgets.presentation.monthbyweek.providers.Calendar1WeekWidgetProvider4to4 {
}
