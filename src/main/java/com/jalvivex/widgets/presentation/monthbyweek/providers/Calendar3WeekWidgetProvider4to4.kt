/*
 * Sets up another three-week widget size: the week count is fixed at 3, the week start is computed
 * from a Julian day in the inherited timezone, and the three-week layout is chosen from LTR, arrow
 * and double-line preferences for this widget id. All three overrides are final, so the base
 * class's update path gets the same values from any subclass.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.content.Context
import android.widget.RemoteViews
import com.jalvivex.widgets.presentation.R
import app.time.DateFormatHolder

open class Calendar3WeekWidgetProvider4to4 : MonthByWeekWidgetProviderKoinBase() {
    final override fun getDefaultWeekCount(): Int {
        return 3
    }

    final override fun getWeekStartMillis(
        julianDay: Int,
        dayOfWeek: Int,
        weekStartMillis: Long
    ): Long {
        return DateFormatHolder.getMillisFromJulianDay(julianDay, weekStartMillis, timezone)
    }

    final override fun createRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
        val arrowMode = String.format("appwidget%d_use_ltr_arrows", appWidgetId)
        // Unset preference keys read as false, so a new widget with no settings stored gets the
        // plain layout unless isUseLtr returns true.
        val useLtr: Boolean = isUseLtr(appWidgetId)
        val useLtrArrows: Boolean = prefs.getBoolean(arrowMode, false)
        val useDoubleLineModeProp = String.format("appwidget%d_use_double_line_header", appWidgetId)
        val useDoubleLineMode: Boolean = prefs.getBoolean(useDoubleLineModeProp, false)

        val packageName: String = context.packageName
        val rv: RemoteViews
        // The arrows flag only matters when LTR is off. For example, LTR off, arrows off and
        // double-line on gives calendar_3_week_widget_double_line.
        if (useLtr) {
            rv = if (useDoubleLineMode) {
                RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_double_line)
            } else {
                RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr)
            }
        } else {
            if (useLtrArrows) {
                rv = if (useDoubleLineMode) {
                    RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header_double_line)
                } else {
                    RemoteViews(packageName, R.layout.calendar_3_week_widget_ltr_header)
                }
            } else {
                rv = if (useDoubleLineMode) {
                    RemoteViews(packageName, R.layout.calendar_3_week_widget_double_line)
                } else {
                    RemoteViews(packageName, R.layout.calendar_3_week_widget)
                }
            }
        }

        return rv
    }

}
