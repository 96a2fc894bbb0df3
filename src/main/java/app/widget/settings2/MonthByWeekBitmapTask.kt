package app.widget.settings2

import android.graphics.Bitmap
import app.share.WallpaperBlur
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Builds the preview background bitmap through [WallpaperBlur.blurWallpaper]
 * at the activity's widget size.
 */
class MonthByWeekBitmapTask(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val widgetId: Int,
) {
    /**
     * Widget width and height are read from the activity at each call; MonthByWeekImageUpdater
     * calls this on Dispatchers.IO.
     */
    fun run(): Bitmap? {
        return WallpaperBlur.blurWallpaper(
            activity, widgetId,
            activity.widgetWidth,
            activity.widgetHeight
        )
    }
}
