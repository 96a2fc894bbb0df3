/*
 * Wraps one suspend call that blurs the wallpaper for startId, using the activity's current bitmap
 * width and height.
 */
package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import app.share.WallpaperBlur

class SettingsUpdateLambda(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val startId: Int,
) {
    suspend fun run() =
        WallpaperBlur.blurWallpaper(activity, startId, activity.bitmapWidth, activity.bitmapHeight)
}
