/*
 * Declares an empty subclass, so all behavior comes from MonthByWeekWidgetProviderImplBase
 * unchanged.
 */
package com.jalvivex.calendar.widget;

import com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderImplBase;

public class CalendarMonthWidgetProvider3to3 extends MonthByWeekWidgetProviderImplBase {
}
