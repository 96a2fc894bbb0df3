package app.widget.settings2

import android.graphics.Bitmap
import android.net.Uri
import app.share.DecodeSampledBitmapCoroutine
import app.share.WallpaperBlur
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import di.ServiceLocator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UriBitmapLoadJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val appWidgetId: Int,
) {
    suspend fun run(): Bitmap? {
        // Returns null when the theme's background URI cannot be parsed; a null backgroundUri
        // throws instead.
        val imageData = ServiceLocator.parseImageData(
            activity.getCurrentTheme().backgroundUri!!,
        ) ?: return null
        val uri = Uri.parse(imageData.uri)
        // The widget id is what goes to blurBitmap as its final argument.
        val bitmapSize = appWidgetId
        // Decoding runs on the IO dispatcher, sampled to the cell width and height.
        val bitmap = withContext(
            Dispatchers.IO,
            DecodeSampledBitmapCoroutine(
                activity, uri,
                activity.cellWidth,
                activity.cellHeight,
                null,
            ),
        )
        return WallpaperBlur.blurBitmap(
            activity, bitmap,
            activity.cellWidth,
            activity.cellHeight,
            bitmapSize,
        )
    }
}
