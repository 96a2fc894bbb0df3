/*
 * Pins a one-week setup for a month-by-week widget: the week count is fixed at 1, the week start
 * is turned from a Julian day into milliseconds in the inherited timezone, and the layout is
 * picked from three per-widget boolean preferences. The base class calls these overrides, and each
 * is final, so subclasses of this open class inherit them unchanged.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.content.Context
import android.widget.RemoteViews
import com.jalvivex.widgets.presentation.R
import app.time.DateFormatHolder

open class Calendar1WeekWidgetProvider4to1 : MonthByWeekWidgetProviderKoinBase() {
    final override fun getDefaultWeekCount(): Int {
        return 1
    }

    final override fun getWeekStartMillis(
        julianDay: Int,
        dayOfWeek: Int,
        weekStartMillis: Long
    ): Long {
        return DateFormatHolder.getMillisFromJulianDay(julianDay, weekStartMillis, timezone)
    }

    final override fun createRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
        // Keys are built per widget, so id 7 reads appwidget7_use_ltr_arrows; an unset key reads
        // as false.
        val arrowMode = String.format("appwidget%d_use_ltr_arrows", appWidgetId)
        val useLtr: Boolean = isUseLtr(appWidgetId)
        val useLtrArrows: Boolean = prefs.getBoolean(arrowMode, false)
        val useDoubleLineModeProp = String.format("appwidget%d_use_double_line_header", appWidgetId)
        val useDoubleLineMode: Boolean = prefs.getBoolean(useDoubleLineModeProp, false)

        val packageName: String = context.packageName
        val rv: RemoteViews
        // The LTR flag wins. When it is set, the arrows flag is never read for the choice, and
        // only double-line mode changes the layout. With all three flags false, the plain
        // calendar_1_week_widget is used.
        if (useLtr) {
            rv = if (useDoubleLineMode) {
                RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_double_line)
            } else {
                RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr)
            }
        } else {
            if (useLtrArrows) {
                rv = if (useDoubleLineMode) {
                    RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_header_double_line)
                } else {
                    RemoteViews(packageName, R.layout.calendar_1_week_widget_ltr_header)
                }
            } else {
                rv = if (useDoubleLineMode) {
                    RemoteViews(packageName, R.layout.calendar_1_week_widget_double_line)
                } else {
                    RemoteViews(packageName, R.layout.calendar_1_week_widget)
                }
            }
        }

        return rv
    }
}
