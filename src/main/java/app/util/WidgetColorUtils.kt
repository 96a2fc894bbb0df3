package app.util

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import settings.AppPreferences

/**
 * A widget's size in pixels: the explicit size the user set, else the host's size options
 * (the min width and max height in portrait, the max width and min height in landscape), else
 * the screen's width and half of it.
 */
object WidgetColorUtils {
    @JvmStatic
    fun getWidgetWidth(context: Context, prefs: SharedPreferences?, appWidgetId: Int): Int {
        val explicit = (prefs ?: AppPreferences.getPreferences(context)).getInt("appwidget${appWidgetId}_explicit_width", -1)
        if (explicit > 0) return explicit
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val dp = options.getInt(if (isLandscape(context)) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        return if (dp > 0) toPixels(context, dp) else context.resources.displayMetrics.widthPixels
    }

    @JvmStatic
    fun getWidgetHeight(context: Context, prefs: SharedPreferences?, appWidgetId: Int): Int {
        val explicit = (prefs ?: AppPreferences.getPreferences(context)).getInt("appwidget${appWidgetId}_explicit_height", -1)
        if (explicit > 0) return explicit
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val dp = options.getInt(if (isLandscape(context)) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        return if (dp > 0) toPixels(context, dp) else context.resources.displayMetrics.widthPixels / 2
    }

    private fun isLandscape(context: Context) =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private fun toPixels(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
