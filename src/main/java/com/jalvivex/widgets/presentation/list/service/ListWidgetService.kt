package com.jalvivex.widgets.presentation.list.service

import agenda.widget.AgendaRemoteViewsFactory
import com.jalvivex.calendar.common.widget.service.CalendarAppWidgetServiceBase
import factory.WidgetViewFactory

/** Hands the list widget its rows: one agenda factory per widget id. */
class ListWidgetService : CalendarAppWidgetServiceBase() {
    override fun createViewFactory(widgetId: Int): WidgetViewFactory = AgendaRemoteViewsFactory(this, widgetId)
}
