package com.jalvivex.calendar.widget

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import com.jalvivex.widgets.presentation.dayandweek.providers.DayAndWeekWidgetProviderBase

/** The day-and-week widget (res/xml/day_and_week_app_widget_four_to_four). */
class DayAndWeekWidgetProvider4to4 : DayAndWeekWidgetProviderBase() {
    override fun onPrepareViews(context: Context) {}

    override fun onPrepareLayout(context: Context) {}

    /** Opens the calendar app (a tap on the widget's image outside the day cells). */
    override fun createMainIntent(): Intent =
        Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build())
}
