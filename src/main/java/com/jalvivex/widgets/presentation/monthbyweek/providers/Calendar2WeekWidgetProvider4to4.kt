/*
 * Serves a second two-week widget size with the same rules: 2 weeks by default, week start millis
 * from the Julian day in the inherited timezone, and a layout chosen from LTR, LTR-arrows and
 * double-line-header preferences. Every override is final, so the base class's update flow sees
 * identical answers for any subclass of this open class.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.content.Context
import android.widget.RemoteViews
import com.jalvivex.widgets.presentation.R
import app.time.DateFormatHolder

open class Calendar2WeekWidgetProvider4to4 : MonthByWeekWidgetProviderKoinBase() {
    final override fun getDefaultWeekCount(): Int {
        return 2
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
        // isUseLtr is checked first, and the two preference flags default to false when nothing is
        // stored for this widget id.
        val useLtr: Boolean = isUseLtr(appWidgetId)
        val useLtrArrows: Boolean = prefs.getBoolean(arrowMode, false)
        val useDoubleLineModeProp = String.format("appwidget%d_use_double_line_header", appWidgetId)
        val useDoubleLineMode: Boolean = prefs.getBoolean(useDoubleLineModeProp, false)

        val packageName: String = context.packageName
        val rv: RemoteViews
        // If LTR holds, arrows are never consulted, which leaves two reachable layouts. Otherwise
        // arrows choose between the _ltr_header and unprefixed families, and double-line picks the
        // variant within the family. Six layouts in all.
        if (useLtr) {
            rv = if (useDoubleLineMode) {
                RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_double_line)
            } else {
                RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr)
            }
        } else {
            if (useLtrArrows) {
                rv = if (useDoubleLineMode) {
                    RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_header_double_line)
                } else {
                    RemoteViews(packageName, R.layout.calendar_2_week_widget_ltr_header)
                }
            } else {
                rv = if (useDoubleLineMode) {
                    RemoteViews(packageName, R.layout.calendar_2_week_widget_double_line)
                } else {
                    RemoteViews(packageName, R.layout.calendar_2_week_widget)
                }
            }
        }

        return rv
    }

}
