package tasks

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.calendar.cache.AlarmCache
import com.jalvivex.widgets.presentation.R

/**
 * Puts the list widget's background image (themes 5 and 6) into its views and applies them: the
 * blurred image the widget's row factory made and kept in AlarmCache; until there is one the
 * widget shows without it. [width] and [height] are the widget's size in pixels.
 */
class ThemeImageTask(
    private val context: Context,
    private val views: RemoteViews,
    private val appWidgetId: Int,
    private val width: Int,
    private val height: Int,
) {
    fun execute(vararg params: String) {
        AlarmCache.getBitmap(appWidgetId)?.let { views.setImageViewBitmap(R.id.bg, it) }
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
    }
}
