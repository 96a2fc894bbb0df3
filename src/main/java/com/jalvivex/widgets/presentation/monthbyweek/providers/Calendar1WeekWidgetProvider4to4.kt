/*
 * Gives a one-week widget a fixed week count of 1, a week start converted from a Julian day in the
 * inherited timezone, and one of six one-week layouts. The layout is chosen from per-widget
 * preferences for LTR, LTR arrows and double-line header. All three overrides are final, so any
 * subclass keeps this exact behaviour.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.content.Context
import android.widget.RemoteViews
import com.jalvivex.widgets.presentation.R
import app.time.DateFormatHolder

open class Calendar1WeekWidgetProvider4to4 : MonthByWeekWidgetProviderKoinBase() {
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
        // For widget id 5 this yields appwidget5_use_ltr; the arrows and double-line keys below
        // follow the same pattern.
        val useLtrKey = String.format("appwidget%d_use_ltr", appWidgetId)
        val arrowMode = String.format("appwidget%d_use_ltr_arrows", appWidgetId)
        // The LTR flag comes straight from preferences with a default of false, rather than
        // through the inherited isUseLtr used by the sibling providers.
        val useLtr: Boolean = prefs.getBoolean(useLtrKey, false)

        val useLtrArrows: Boolean = prefs.getBoolean(arrowMode, false)
        val useDoubleLineModeProp = String.format("appwidget%d_use_double_line_header", appWidgetId)
        val useDoubleLineMode: Boolean = prefs.getBoolean(useDoubleLineModeProp, false)

        val packageName: String = context.packageName
        val rv: RemoteViews
        // Example: LTR off, arrows on and double-line off gives calendar_1_week_widget_ltr_header;
        // LTR on gives an _ltr layout whatever the arrows flag says.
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
