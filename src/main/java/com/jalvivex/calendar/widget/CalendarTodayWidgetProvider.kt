package com.jalvivex.calendar.widget

import com.jalvivex.widgets.presentation.today.CalendarTodayWidgetProviderBase

/** The today icon widget (res/xml/today_app_widget). */
class CalendarTodayWidgetProvider : CalendarTodayWidgetProviderBase()
