/*
 * Keeps a blurred background bitmap in AlarmCache for each widget, and only for themes 7 and
 * above. The time of the last load is stored in MonthWidgetRenderer.sharedCache under the widget
 * id. The bitmap comes either from a user-chosen image or from the widget's wallpaper.
 */
package app.calendar.month

import android.graphics.Bitmap
import android.net.Uri
import app.calendar.cache.AlarmCache
import images.decodeImageData
import app.share.decodeSampledBitmap
import util.DeviceCheck
import app.share.WallpaperBlur
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetBitmapLoader(private val widget: MonthWidgetRenderer) {
    suspend fun load() {
        val settings = widget.themeVO
        if (settings.theme < 7) return

        val wid = widget.widgetId
        // A missing timestamp becomes -1, which makes the age look huge, so the age test fails.
        val lastUpdate = MonthWidgetRenderer.sharedCache[wid] as Long? ?: -1L
        val hasSupport = DeviceCheck.isSupported()
        // The cache counts as valid on unsupported devices, with a custom background, or when the
        // last load was under one hour ago (3600000 ms). Only then can an existing bitmap end the
        // call early.
        val cacheValid = !hasSupport || settings.useCustomBackground || System.currentTimeMillis() - lastUpdate < 3600000L

        if (cacheValid) {
            if (AlarmCache.getBitmap(wid) != null) return
        }

        var bitmap: Bitmap? = null
        // If the image key or its decoded data is null, bitmap stays null.
        if (settings.useCustomBackground) {
            val imageKey = settings.blurBackground
            if (imageKey != null) {
                val imageVO = decodeImageData(imageKey)
                if (imageVO != null) {
                    val uri = Uri.parse(imageVO.uri)
                    val decoded = withContext(Dispatchers.IO) {
                        decodeSampledBitmap(widget.context, uri, widget.widgetWidth, widget.widgetHeight) }
                    bitmap = WallpaperBlur.blurBitmap(widget.context, decoded, widget.widgetWidth, widget.widgetHeight, settings.blurriness)
                }
            }
        } else {
            if (DeviceCheck.isSupported()) {
                bitmap = WallpaperBlur.blurAppWidgetWallpaper(widget.context, wid, widget.widgetWidth, widget.widgetHeight)
            }
        }

        // A null bitmap counts as not recycled. So null is stored and the timestamp is still
        // updated.
        val recycled = bitmap?.isRecycled ?: false
        if (!recycled) {

            AlarmCache.putBitmap(wid, bitmap)
            MonthWidgetRenderer.sharedCache[wid] = System.currentTimeMillis()
        }
    }
}
