/*
 * Builds the widget background from the current theme's blurBackgroundUri. That value becomes
 * image data, and the image data's URI is decoded into a bitmap sampled to the activity's bitmap
 * size. The bitmap is then blurred at that size, with index passed through.
 */
package app.widget.settings2

import android.graphics.Bitmap
import android.net.Uri
import images.decodeImageData
import app.share.WallpaperBlur
import app.share.decodeSampledBitmap
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundImageLoader(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val index: Int,
) {
    suspend fun load(): Bitmap? {
        val blurUri = activity.currentTheme.blurBackgroundUri!!
        // Returns null when decodeImageData gives null; a null blurBackgroundUri throws on the
        // line above instead.
        val imageData = decodeImageData(blurUri) ?: return null

        val imageUri = Uri.parse(imageData.uri)!!

        val bitmap = withContext(Dispatchers.IO) {
            decodeSampledBitmap(activity, imageUri, activity.bitmapWidth, activity.bitmapHeight)
        }

        return WallpaperBlur.blurBitmap(activity, bitmap, activity.bitmapWidth, activity.bitmapHeight, index)
    }
}
