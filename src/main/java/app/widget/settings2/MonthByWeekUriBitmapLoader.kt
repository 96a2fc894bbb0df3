package app.widget.settings2

import android.graphics.Bitmap
import android.net.Uri
import app.locator.ServiceLocator
import app.share.decodeSampledBitmap as DecodeSampledBitmapCoroutine
import app.share.WallpaperBlur
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the stored image URI off the main thread and passes the result
 * through [WallpaperBlur.blurBitmap]. Returns null when the stored image
 * data cannot be decoded.
 */
class MonthByWeekUriBitmapLoader(
    private val host: MonthByWeekWidgetSettingsActivityBase,
    private val widgetId: Int,
) {
    suspend fun load(): Bitmap? {
        // wallpaperBlurSimple must be non-null; null throws NullPointerException before anything
        // loads.
        val encoded =
            host.currentSettings.wallpaperBlurSimple!!
        // Undecodable data returns null without opening the URI.
        val imageData =
            ServiceLocator.decodeImageData(encoded) ?: return null
        val bitmap =
            withContext(Dispatchers.IO) {
                // Decodes the image sampled to the widget's width and height.
                DecodeSampledBitmapCoroutine(
                    host,
                    Uri.parse(imageData.uri),
                    host.widgetWidth,
                    host.widgetHeight,
                )
            }
        // The blur runs in the caller's context; MonthByWeekImageLoader already calls load on
        // Dispatchers.IO.
        return WallpaperBlur.blurBitmap(
            host, bitmap,
            host.widgetWidth,
            host.widgetHeight,
            widgetId,
        )
    }
}
