/*
 * Builds the widget-sized wallpaper bitmap through MonthByWeekBitmapTask on the IO dispatcher,
 * stores it on the host, optionally runs setWallpaperBlur, then shows it in the preview.
 */
package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the background bitmap off the main thread, then pushes it
 * into the live preview.
 */
class MonthByWeekImageUpdater(
    private val host: MonthByWeekWidgetSettingsActivityBase,
    private val widgetId: Int,
    private val useDefaultBlur: Boolean
) {
    suspend fun update() {
        val mBackgroundBlurBitmap = withContext(Dispatchers.IO) {
            MonthByWeekBitmapTask(host, widgetId).run()
        }
        host.backgroundBitmap = mBackgroundBlurBitmap

        if (useDefaultBlur) {
            host.setWallpaperBlur()
        }

        // The preview reads host.backgroundBitmap, not the local result, so it shows whatever the
        // field holds after setWallpaperBlur.
        host.binding!!.previewLayout.source.setImageBitmap(host.backgroundBitmap)
        host.binding!!.previewLayout.source.tag = true
    }
}
