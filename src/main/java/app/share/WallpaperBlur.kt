/*
 * Turns the current wallpaper, or a given bitmap or drawable, into a blurred widget background.
 * For static wallpapers, blurWallpaper calls blurDrawable, which renders the drawable to a bitmap.
 * cropToScreen then scales it to cover the real display and cuts a centered window,
 * drawableToBitmap shrinks that to a quarter per side, and BitmapBlur.blur makes the result.
 * Intermediate bitmaps, including a bitmap passed in, are recycled along the way. Radii below 5
 * are raised to 5 before blurring.
 */
package app.share

import android.app.WallpaperManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.WindowManager
import app.config.AdConfigProvider
import app.compat.BitmapBlur
import app.store.DataStore
import util.DeviceCheck
import app.locator.ServiceLocator
import kotlin.ranges.coerceAtLeast

object WallpaperBlur : AdConfigProvider {
    /**
     * Read from the DataStore on first access, which in this object happens in
     * blurAppWidgetWallpaper.
     */
    private val preferences: SharedPreferences by lazy { getAdConfig().get<SharedPreferences>() }

    /**
     * Returns null only for a null source, and the source is recycled once it has been used, so
     * callers must not touch it afterwards.
     */
    fun cropToScreen(
        context: Context,
        source: Bitmap?,
        width: Int,
        height: Int
    ): Bitmap? {
        if (source == null) return null

        var src: Bitmap = source
        val iw = src.width
        val ih = src.height

        val screenWidth = context.resources.displayMetrics.widthPixels
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val point = Point()
        display.getRealSize(point)
        var screenHeight = point.y
        // The longer real display side counts as the height, so a landscape 2340x1080 display
        // still gives 2340.
        if (screenHeight <= point.x) screenHeight = point.x

        // Scale up if needed to fill screen
        if (iw <= screenWidth || ih <= screenHeight) {
            val scaleX = screenWidth.toFloat() / iw
            val scaleY = screenHeight.toFloat() / ih
            val scale = if (scaleX > scaleY) scaleX else scaleY
            val scaled = Bitmap.createScaledBitmap(
                src,
                (iw * scale).toInt(),
                (ih * scale).toInt(),
                true
            )
            source.recycle()
            src = scaled
        }

        // Center crop
        val scaledWidth = src.width
        val scaledHeight = src.height
        // Centers the requested width: an image 1316 wide with width 1080 gives x = 118, and a
        // request wider than the image clamps x to 0.
        var x = (scaledWidth - width) / 2
        if (x < 0) x = 0

        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (resId > 0) {
            context.resources.getDimensionPixelSize(resId)
        } else 0

        val cropW = if (x + width >= scaledWidth) scaledWidth - x else width
        // Skip the status bar only when the requested height still fits below it
        var y = statusBarHeight
        var cropH = scaledHeight
        // With a 63-pixel status bar on a 2340-tall image, height 2000 gives y 63 and cropH 2000.
        // Height 2300 reaches 2363, so y is 0 and all 2340 rows are kept.
        if (statusBarHeight + height >= scaledHeight) y = 0 else cropH = height

        val result = Bitmap.createBitmap(src, x, if (y >= 0) y else 0, if (cropW > 0) cropW else width, if (cropH > 0) cropH else height)
        src.recycle()
        if (src !== source) source.recycle()
        return result
    }

    /**
     * Draws into a new RGB_565 bitmap a quarter of the intrinsic size per side (integer division,
     * so 1080x2000 becomes 270x500), so the blur has less to process. The input is not recycled
     * here; callers do that.
     */
    fun drawableToBitmap(context: Context, bitmap: Bitmap?): Bitmap {
        val d = BitmapDrawable(context.resources, bitmap)
        val bitmapWidth = d.intrinsicWidth / 4
        val bitmapHeight = d.intrinsicHeight / 4
        val result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(result)
        d.setBounds(0, 0, canvas.width, canvas.height)
        d.draw(canvas)
        return result
    }

    fun blurDrawable(
        context: Context,
        drawable: Drawable?,
        width: Int,
        height: Int,
        radius: Int
    ): Bitmap? {
        if (drawable == null) return null
        val radius = if (radius < 5) 5 else radius

        val wallpaper = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.RGB_565
        )
        val canvas = Canvas(wallpaper)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        val bitmap = cropToScreen(context, wallpaper, width, height)
        val blurInput = drawableToBitmap(context, bitmap)
        bitmap!!.recycle()
        val blurred = BitmapBlur.blur(radius, blurInput)
        blurInput.recycle()
        return blurred
    }

    fun blurBitmap(
        context: Context,
        bitmap: Bitmap?,
        width: Int,
        height: Int,
        radius: Int
    ): Bitmap? {
        if (bitmap == null) return null
        val radius = if (radius < 5) 5 else radius

        val wallpaper = cropToScreen(context, bitmap, width, height)
        val blurInput = drawableToBitmap(context, wallpaper)
        wallpaper?.recycle()
        val blurred = BitmapBlur.blur(radius, blurInput)
        blurInput.recycle()
        return blurred
    }

    override fun getAdConfig(): DataStore = ServiceLocator.dataStore()

    /**
     * Unsupported devices and any exception, such as a thumbnail that is not a BitmapDrawable,
     * give null.
     */
    fun blurWallpaper(context: Context, radius: Int, width: Int, height: Int): Bitmap? {
        return try {
            if (!DeviceCheck.isSupported()) return null

            val radius = if (radius < 5) 5 else radius
            val wm = WallpaperManager.getInstance(context)
            val info = wm.wallpaperInfo

            // A non-null wallpaperInfo means a live wallpaper. Its thumbnail is blurred at its own
            // size with no crop or shrink, so width and height are ignored on this path.
            if (info != null) {
                val thumbnail = info.loadThumbnail(context.packageManager)
                if (thumbnail != null) {
                    BitmapBlur.blur(radius, (thumbnail as BitmapDrawable).bitmap)
                } else {
                    val drawable = WallpaperManager.getInstance(context).drawable
                    blurDrawable(context, drawable, width, height, radius)
                }
            } else {
                val drawable = WallpaperManager.getInstance(context).drawable
                blurDrawable(context, drawable, width, height, radius)
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The key depends on the widget ID, so ID 7 reads appwidget7_blur. A missing value gives 50,
     * and stored values under 5 become 5.
     */
    fun blurAppWidgetWallpaper(context: Context, appWidgetId: Int, width: Int, height: Int): Bitmap? {
        val key = String.format("appwidget%d_blur", appWidgetId)
        val radius = preferences.getInt(key, 50).coerceAtLeast(5)
        return blurWallpaper(context, radius, width, height)
    }
}
