package app.calendar.month

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews

/** Width and height of a widget in pixels, and the device's width. */
data class GridSize(val width: Int, val height: Int, val deviceWidth: Int)

/**
 * What one month widget update draws: [widgetViews] get the loader and a first image, then
 * [smallWidgetViews] the final image when [useSmallLayout] is set; otherwise a day was tapped.
 */
class MonthWidgetVO(
    val appWidgetManager: AppWidgetManager,
    val widgetId: Int,
    val timeRange: WidgetTime,
    val gridSize: GridSize,
    val weekCount: Int,
    val timezone: String,
    val theme: Int,
    val smallWidgetViews: RemoteViews,
    val intents: WidgetIntents,
    val receiverClassName: String?,
    val widgetViews: RemoteViews?,
    val useSmallLayout: Boolean,
)
