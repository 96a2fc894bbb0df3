package widgetsize

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import util.DisplayUtils
import settings.AppPreferences

/** The size, in pixels, that a placed widget is drawn at. */
object WidgetColorUtils {
    @JvmStatic
    fun getWidgetWidth(context: Context, prefs: SharedPreferences?, appWidgetId: Int): Int =
        size(context, prefs, appWidgetId, "width", AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)

    @JvmStatic
    fun getWidgetHeight(context: Context, prefs: SharedPreferences?, appWidgetId: Int): Int =
        size(context, prefs, appWidgetId, "height", AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

    /**
     * The size set on the widget size screen ("appwidget<id>_explicit_width/height", -1 when not
     * set) in [prefs] or else the app's preferences; else the size the home screen reports for the
     * widget (in portrait its minimum width and maximum height, in landscape the other two); else
     * two home-screen cells (110 dp).
     */
    private fun size(context: Context, prefs: SharedPreferences?, appWidgetId: Int, name: String, portrait: String, landscape: String): Int {
        val explicit = (prefs ?: AppPreferences.getPreferences(context))
            .getInt(String.format("appwidget%d_explicit_%s", appWidgetId, name), -1)
        if (explicit > 0) return explicit
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val dp = options.getInt(if (isLandscape) landscape else portrait)
        return DisplayUtils.dpToPx(context, if (dp > 0) dp else 110)
    }
}
