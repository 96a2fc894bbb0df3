package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the stored background image off the main thread via
 * [MonthByWeekUriBitmapLoader] and shows the result, possibly null,
 * in the live preview.
 */
class MonthByWeekImageLoader(
    private val host: MonthByWeekWidgetSettingsActivityBase,
    private val widgetId: Int,
    private val useDefaultBlur: Boolean
) {
    suspend fun load() {
        // Both the decode and the blur run off the main thread.
        val mBackgroundBlurBitmap = withContext(Dispatchers.IO) {
            MonthByWeekUriBitmapLoader(host, widgetId).load()
        }
        // A null result from undecodable data is stored as is, and the preview's image is then
        // cleared.
        host.backgroundBitmap = mBackgroundBlurBitmap

        if (useDefaultBlur) {
            host.setWallpaperBlur()
        }

        // binding must still be set; a null binding throws NullPointerException here.
        host.binding!!.previewLayout.source.setImageBitmap(host.backgroundBitmap)
        host.binding!!.previewLayout.source.tag = true
    }
}
