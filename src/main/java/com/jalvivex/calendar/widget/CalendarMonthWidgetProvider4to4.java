/*
 * Declares an empty subclass of the month-by-week widget provider base; all behavior is inherited.
 */
package com.jalvivex.calendar.widget;

import com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderImplBase;

public class CalendarMonthWidgetProvider4to4 extends MonthByWeekWidgetProviderImplBase {
}
