/*
 * Runs WidgetSizeTrackActivity under Robolectric for a month widget bound to id 9, presses save,
 * and checks that the crop frame's size lands in the default preferences under per-widget keys and
 * that the activity finishes. It then polls the shadow widget manager for the last RemoteViews
 * pushed for that id until its image has a bitmap. Finally it checks that the bitmap spans the
 * stored width and the stored height less the header. Calendar permissions and the calendar
 * provider stub must be in place before the activity starts, because the month provider reads
 * events while drawing.
 */
package com.jalvivex.widgets.presentation.activities

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.preference.PreferenceManager
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.calendar.widget.CalendarAppWidgetProvider
import com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5
import com.jalvivex.widgets.presentation.R
import com.soundcloud.android.crop.CropImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import util.DisplayUtils

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WidgetSizeTrackActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val id = 9

    @Test
    fun saveStoresTheFramedSizeAndTheMonthWidgetRedrawsAtIt() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarMonthWidgetProvider5to5::class.java))
        // Robolectric hands an explicit broadcast to every manifest receiver of its action, where the
        // system delivers it to the addressed provider only: the list provider leaves this widget alone.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is CalendarAppWidgetProvider }
            .forEach { app.unregisterReceiver(it.broadcastReceiver) }
        // The last views pushed for each widget id sit in private shadow fields and are read by
        // reflection; views() re-reads them on every call, so the polling loop below sees later
        // updates.
        val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")
        fun views() = ReflectionHelpers.getField<RemoteViews?>(infos[id], "lastRemoteViews")

        val intent = Intent(app, WidgetSizeTrackActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(WidgetSizeTrackActivity::class.java, intent).setup().get()
        val frame = activity.findViewById<CropImageView>(R.id.cropImageView).actualCropRect!!
        // No views exist for the widget before save, so any image found below was drawn after the
        // click.
        assertNull(views())
        activity.findViewById<android.view.View>(R.id.save_button).performClick()

        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // The -1 defaults make a key that was never written fail the asserts below, since a frame
        // size is not negative.
        val width = prefs.getInt("appwidget${id}_explicit_width", -1)
        val height = prefs.getInt("appwidget${id}_explicit_height", -1)
        // The frame is a float rectangle and the stored sizes must equal its size truncated, e.g.
        // a frame 300.7 px wide must be stored as 300.
        assertEquals(frame.width().toInt(), width)
        assertEquals(frame.height().toInt(), height)
        assertTrue(activity.isFinishing)
        // The update reaches the hosting provider, which draws in the background.
        val end = System.currentTimeMillis() + 10_000
        var image: android.graphics.Bitmap? = null
        // Each pass runs posted main-thread work, inflates the latest views into a throwaway
        // FrameLayout and takes the image view's bitmap; the result stays null until the provider
        // has pushed views holding a bitmap, and check throws IllegalStateException after 10 s.
        while (image == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            image = views()?.let { FrameLayout(app).apply { addView(it.apply(app, this)) } }
                ?.let { (it.findViewById<ImageView>(R.id.image).drawable as? BitmapDrawable)?.bitmap }
            Thread.sleep(10)
        }
        // The month is drawn below the 32 dp header.
        assertEquals(width, image.width)
        // At the xhdpi qualifier the density is 2, so the 32 dp header is 64 px: a stored height
        // of 400 px expects a 336 px image.
        assertEquals(height - DisplayUtils.dpToPx(app, 32), image.height)
    }
}
