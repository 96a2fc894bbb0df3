/*
 * Blurs the wallpaper for this widget id at the activity's preview width and height. BitmapLoadJob
 * runs it on the IO dispatcher, and the result may be null.
 */
package app.widget.settings2

import android.graphics.Bitmap
import app.share.WallpaperBlur
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

class PreviewRenderJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val appWidgetId: Int,
) {
    suspend fun run(): Bitmap? {
        return WallpaperBlur.blurWallpaper(
            activity, appWidgetId,
            activity.previewWidth,
            activity.previewHeight,
        )
    }
}
