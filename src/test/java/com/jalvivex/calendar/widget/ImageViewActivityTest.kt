/*
 * Starts ImageViewActivity with two PNG files, one red and one blue, passed as a comma-joined
 * "images" extra with the blue one as "currentImage", and checks the pager it builds. The pager
 * must hold two pages, move to the second once the delayed scroll runs, and show each file's
 * decoded colour. Native graphics mode makes the PNG encoding, the decoding and getPixel work on
 * real pixels.
 */
package com.jalvivex.calendar.widget

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun png(name: String, color: Int): String {
        val file = File(app.cacheDir, name)
        // A 40 by 20 bitmap filled with a single colour, so any pixel of the decoded image shows
        // which file it came from.
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    @Test
    fun pagesTheImagesAndOpensOnTheCurrentOne() {
        val red = png("red.png", Color.RED)
        val blue = png("blue.png", Color.BLUE)
        val intent = Intent(app, ImageViewActivity::class.java)
            .putExtra("images", "$red,$blue")
            .putExtra("currentImage", blue)
        val activity = Robolectric.buildActivity(ImageViewActivity::class.java, intent).setup().get()

        val pager = activity.viewPager as ViewPager
        assertEquals(2, pager.adapter!!.count)
        // The scroll to the current image is posted 300 ms after the start.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        // Index 1 is the blue file, the second path in the "images" extra.
        assertEquals(1, pager.currentItem)

        // Pages decode off the main thread; the shown images carry the files' colours.
        val end = System.currentTimeMillis() + 10_000
        // Pages whose drawable is not yet a BitmapDrawable are skipped by mapNotNull, so the set
        // grows as decodes finish; pixel (0, 0) is enough because every image is one flat colour.
        fun colors() = (0 until pager.childCount).mapNotNull {
            ((pager.getChildAt(it) as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)
        }.toSet()
        // Polls for up to ten seconds, sleeping before each idle so results posted from background
        // decoding reach the main looper; the assert after the loop reports the colours found if
        // time runs out.
        while (colors() != setOf(Color.RED, Color.BLUE) && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(setOf(Color.RED, Color.BLUE), colors())
    }
}
