/*
 * Common base for the month-by-week providers. It supplies a six-week default that subclasses may
 * override, turns the two update hooks into final no-ops, and builds the broadcast PendingIntent
 * that triggers the widget refresh.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract

abstract class MonthByWeekWidgetProviderKoinBase : MonthByWeekWidgetProviderBase() {
    override fun getDefaultWeekCount(): Int {
        return 6
    }

    final override fun prepareUpdate(context: Context) {}
    final override fun onBeforeUpdate(context: Context) {}
    final override fun getUpdatePendingIntent(context: Context): PendingIntent {
        val updateIntent =
            Intent("com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")
        updateIntent.setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update")
        // javaClass is the runtime subclass, so each concrete provider sends the broadcast to
        // itself.
        updateIntent.setClass(context, javaClass)
        return createBroadcastPendingIntent(context, 0, updateIntent)
    }
}
