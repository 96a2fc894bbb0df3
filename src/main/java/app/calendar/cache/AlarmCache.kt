package app.calendar.cache

import android.graphics.Bitmap

/** The background bitmaps of the widgets, by widget id, kept between updates. */
object AlarmCache {
    private val bitmaps = HashMap<Int, Bitmap?>()

    /** The list widgets whose background is made or being made; a changed background drops its entry. */
    @JvmField
    val entries = HashMap<Int, Boolean>()

    @JvmStatic
    fun getBitmap(appWidgetId: Int): Bitmap? = bitmaps[appWidgetId]

    @JvmStatic
    fun putBitmap(appWidgetId: Int, bitmap: Bitmap?) {
        bitmaps[appWidgetId] = bitmap
    }
}
