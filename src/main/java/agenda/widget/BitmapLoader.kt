/*
 * Builds the blurred background bitmap for one list widget: either the device wallpaper blurred at
 * the widget's size, or a stored image decoded at that size and then blurred. The constructor
 * fixes the theme, context, widget id and size hints. load is the only entry point, and
 * EventsUpdater calls it off the main thread.
 */
package agenda.widget

import android.graphics.Bitmap
import android.net.Uri
import app.calendar.ListThemeVO
import app.share.decodeSampledBitmap
import app.share.WallpaperBlur
import util.DeviceCheck
import com.jalvivex.widgets.presentation.list.service.ListWidgetService
import images.decodeImageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BitmapLoader(
    private val widgetConfig: ListThemeVO,
    private val service: ListWidgetService,
    private val widgetId: Int,
    private val widthHint: Int,
    private val heightHint: Int,
) {
    /**
     * Returns null when there is no blur source. Wallpaper blur needs a supported device. A custom
     * background needs both a URI and the image data it names.
     */
    suspend fun load(): Bitmap? {
        val config = widgetConfig
        val srv = service
        val id = widgetId
        val width = widthHint
        val height = heightHint
        // The flag picks the source. false takes the wallpaper path, which needs only device
        // support. true takes the stored-image path, which needs a URI string.
        return if (!config.useCustomBackground) {
            if (!DeviceCheck.isSupported()) {
                null
            } else {
                WallpaperBlur.blurAppWidgetWallpaper(srv, id, width, height)
            }
        } else {
            val rawUri = config.blurBackgroundUri
            if (rawUri == null) {
                null
            } else {
                // decodeImageData turns the stored string into an object whose uri field is the
                // one actually parsed and read. A null result ends the load with no bitmap.
                val repo = decodeImageData(rawUri)
                if (repo == null) {
                    null
                } else {
                    // Reading and decoding the image run on the IO dispatcher. The widget width
                    // and height go with the request, so the decoded size follows the widget.
                    val bitmap = withContext(Dispatchers.IO) {
                        decodeSampledBitmap(
                            srv,
                            Uri.parse(repo.uri),
                            width,
                            height,
                        )
                    }
                    // The configured blur value is passed with the same width and height used for
                    // decoding.
                    WallpaperBlur.blurBitmap(
                        srv,
                        bitmap,
                        width,
                        height,
                        config.blur,
                    )
                }
            }
        }
    }
}
