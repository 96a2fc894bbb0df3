package app.widget.settings2

import android.graphics.Bitmap
import android.net.Uri
import app.share.decodeSampledBitmap
import app.share.WallpaperBlur
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import images.decodeImageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UriBitmapLoadJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val appWidgetId: Int,
) {
    suspend fun run(): Bitmap? {
        // Returns null when the theme's background URI cannot be parsed; a null backgroundUri
        // throws instead.
        val imageData = decodeImageData(
            activity.currentTheme.blurBackgroundUri!!,
        ) ?: return null
        val uri = Uri.parse(imageData.uri)
        // The value passed as appWidgetId is the blur radius, blurBitmap's final argument.
        val bitmapSize = appWidgetId
        // Decoding runs on the IO dispatcher, sampled to the preview's width and height.
        val bitmap = withContext(Dispatchers.IO) {
            decodeSampledBitmap(
                activity, uri,
                activity.previewWidth,
                activity.previewHeight,
            )
        }
        return WallpaperBlur.blurBitmap(
            activity, bitmap,
            activity.previewWidth,
            activity.previewHeight,
            bitmapSize,
        )
    }
}
