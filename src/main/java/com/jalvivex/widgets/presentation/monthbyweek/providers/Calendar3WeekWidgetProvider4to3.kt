/*
 * Provides the three-week widget: week count 3, week start millis derived from the Julian day and
 * base millis in the inherited timezone, and a three-week layout picked from per-widget flags. The
 * base class calls these final overrides during its update cycle, and subclasses of this open
 * class cannot alter them.
 */
package com.jalvivex.widgets.presentation.monthbyweek.providers

import android.content.Context
import android.widget.RemoteViews
import com.jalvivex.widgets.presentation.R
import app.time.DateFormatHolder

open class Calendar3WeekWidgetProvider4to3 : MonthByWeekWidgetProviderKoinBase() {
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
        // Only the arrows and double-line flags use explicit preference keys such as
        // appwidget3_use_ltr_arrows for widget id 3; LTR is resolved by the inherited isUseLtr.
        val useLtr: Boolean = isUseLtr(appWidgetId)
        val useLtrArrows: Boolean = prefs.getBoolean(arrowMode, false)
        val useDoubleLineModeProp = String.format("appwidget%d_use_double_line_header", appWidgetId)
        val useDoubleLineMode: Boolean = prefs.getBoolean(useDoubleLineModeProp, false)

        val packageName: String = context.packageName
        val rv: RemoteViews
        // Worked case: isUseLtr true and double-line true gives
        // calendar_3_week_widget_ltr_double_line, whatever the arrows flag says. With every flag
        // false, the result is calendar_3_week_widget.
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
