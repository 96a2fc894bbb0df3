/*
 * Builds a blurred background bitmap for a DayWidget and stores it in AlarmCache under the widget
 * id. The source is the blurred device wallpaper or a custom image from the theme, and a timestamp
 * in DayWidget.cacheTimes lets a cached bitmap be reused for up to an hour.
 */
package app.print

import android.graphics.Bitmap
import android.net.Uri
import app.calendar.cache.AlarmCache
import app.share.decodeSampledBitmap
import app.share.WallpaperBlur
import util.DeviceCheck
import images.decodeImageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapLoader( val widget: DayWidget ) {

    /**
     * Loads the blurred background bitmap of the widget and caches it.
     * Since it is a suspend function, make sure to call it within a coroutine.
     */
    suspend fun load() {

        // Themes numbered below 5 skip background loading and leave the cache as it is.
        if (widget.theme.theme < 5) return

        // A widget with no recorded load gets -1, so the elapsed time is huge and the hour check
        // below fails.
        val lastTime = DayWidget.cacheTimes[widget.appWidgetId] ?: -1L

        // A cached bitmap is reused if wallpaper blur is unsupported, a custom image is set, or
        // the last load was under 3,600,000 ms ago. For example, 30 minutes after a load gives
        // 1,800,000 < 3,600,000. Without a cached bitmap the load goes ahead anyway.
        if( !DeviceCheck.isSupported() || widget.theme.useCustomBackground || System.currentTimeMillis() - lastTime < 3600000 ) {
            if( AlarmCache.getBitmap( widget.appWidgetId ) != null ) return
        }

        val bitmap: Bitmap? = if( !widget.theme.useCustomBackground ) {
            if( DeviceCheck.isSupported() ) {
                WallpaperBlur.blurAppWidgetWallpaper(
                    widget.context,
                    widget.appWidgetId,
                    widget.width,
                    widget.height
                )
            } else null
        } else {

            val blurBackgroundImageUri = widget.theme.blurBackgroundUri

            if( blurBackgroundImageUri != null ) {

                val imageData = decodeImageData( blurBackgroundImageUri )

                if( imageData != null ) {

                    val uri = Uri.parse( imageData.uri )

                    // The image is read from its content URI on the IO dispatcher and sampled to
                    // the widget size, then blurred with the theme's blur strength.
                    val bitmap = withContext(Dispatchers.IO) {
                        decodeSampledBitmap(
                            widget.context,
                            uri,
                            widget.width,
                            widget.height
                        )
                    }

                    WallpaperBlur.blurBitmap(
                        widget.context, bitmap,
                        widget.width,
                        widget.height,
                        widget.theme.blur
                    )

                } else null

            } else null

        }

        // Skip caching when the loaded bitmap is already recycled
        if( bitmap != null && bitmap.isRecycled ) return

        AlarmCache.putBitmap(
            widget.appWidgetId,
            bitmap
        )

        // The time is recorded even when the bitmap is null.
        DayWidget.cacheTimes[widget.appWidgetId] = System.currentTimeMillis()
    }
}
