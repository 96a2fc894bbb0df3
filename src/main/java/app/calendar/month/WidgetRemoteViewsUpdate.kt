/*
 * Runs as the first update step. It renders the month from viewStart, or from now, with the cached
 * background and the loader shown.
 */
package app.calendar.month

import app.calendar.cache.AlarmCache
import java.util.Calendar
import java.util.TimeZone

class WidgetRemoteViewsUpdate(private val widget: MonthWidgetRenderer) {
    fun run() {
        if (widget.hasWidgetViews) {
            val c = Calendar.getInstance(TimeZone.getTimeZone(widget.timezone))
            c.timeInMillis = if (widget.viewStart == -1L) System.currentTimeMillis() else widget.viewStart
            // Holidays are cleared before this render; WidgetEventLoader sets them again after
            // loading.
            widget.coordinator.holidays = null

            val widgetViews = widget.widgetViews
            if (widgetViews != null) {
                val bitmap = AlarmCache.getBitmap(widget.widgetId)
                widget.applyTheme(widgetViews, bitmap)

                widget.setLoaderVisibility(widgetViews, true)
                widget.renderAndPushUpdate(widget.context, widget.coordinator, c, widgetViews,
                    widget.appWidgetManager, widget.widgetId, true)
            }
        }
    }
}
