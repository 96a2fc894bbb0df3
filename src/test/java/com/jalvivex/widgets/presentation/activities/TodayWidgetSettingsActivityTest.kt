/*
 * Tests the settings screen of one today widget, bound as id 3 before each test, with two events
 * starting now in the stub calendar provider. Preferences are keyed by the widget id, as in
 * appwidget3_today_scale, and the activity's binding exposes four seek bars: scale, bubble scale,
 * alpha and vertical offset. The tests check that saved values load into the bars, and that Save
 * writes them, returns RESULT_OK and redraws the widget with the same icon TodayIconDrawer draws.
 * They also check that back with unsaved changes asks before discarding. Native graphics mode lets
 * preview and widget bitmaps be compared pixel by pixel.
 */
package com.jalvivex.widgets.presentation.activities

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.CalendarContract
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.today.TodayIconDrawer
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.calendar.widget.CalendarTodayWidgetProvider
import com.jalvivex.widgets.presentation.R
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TodayWidgetSettingsActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val manager get() = AppWidgetManager.getInstance(app)
    /**
     * Every preference key below carries this id, as in appwidget3_....
     */
    private val id = 3

    @Before
    fun placeWidgetWithTwoEventsNow() {
        // Registers the stub provider, grants calendar access and binds the widget id to the today
        // provider, so AppWidgetManager updates reach a known widget.
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarTodayWidgetProvider::class.java))
        // An empty calendar row is enough; its id stays a String and is put as such into each
        // event's CALENDAR_ID.
        val calendar = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues())!!.lastPathSegment
        val now = System.currentTimeMillis()
        repeat(2) {
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendar)
                // The events start at now and at now + 1 ms and both end ten minutes after now, so
                // both fall on today.
                put(CalendarContract.Events.DTSTART, now + it)
                put(CalendarContract.Events.DTEND, now + 600_000)
            })
        }
    }

    private fun start(): TodayWidgetSettingsActivity =
        Robolectric.buildActivity(TodayWidgetSettingsActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Scans every pixel for an exact Color.RED; a single match counts as a drawn bubble.
     */
    private fun hasBubble(bitmap: Bitmap) =
        (0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) == Color.RED } }

    /**
     * Throws ClassCastException unless the image holds a BitmapDrawable.
     */
    private val ImageView.bitmap get() = (drawable as BitmapDrawable).bitmap

    @Test
    fun opensWithTheWidgetsSettingsAndPreviewsTodaysEvents() {
        preferences.edit().putInt("appwidget3_today_scale", 60).putInt("appwidget3_today_bubble_scale", 90)
            .putInt("appwidget3_today_widget_alpha", 51).putInt("appwidget3_today_y_offset", 10).apply()

        val binding = start().binding!!

        assertEquals(60, binding.scaleSeekBar.progress)
        assertEquals(90, binding.bubbleSeekBar.progress)
        // A stored alpha of 51 out of 255 shows as 20 on the bar, since 51 * 100 / 255 = 20.
        assertEquals(20, binding.alphaSeekBar.progress)
        // The preview is drawn off the main thread, so the test polls until a red pixel appears.
        idleUntil { hasBubble(binding.todayWidgetPreview.bitmap) }
        // The bar keeps the saved vertical offset from its centre, so saving again keeps it too.
        assertEquals(binding.ySeekBar.max / 2 + 10, binding.ySeekBar.progress)
    }

    @Test
    fun saveWritesTheSeekBarsAndTheWidgetRedrawsWithThem() {
        val activity = start()
        val binding = activity.binding!!
        binding.scaleSeekBar.progress = 50
        binding.bubbleSeekBar.progress = 100
        binding.alphaSeekBar.progress = 40
        binding.ySeekBar.progress = binding.ySeekBar.max / 2 + 10

        activity.findViewById<android.view.View>(R.id.save_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
        // A bar alpha of 40 is stored as 40 * 255 / 100 = 102, and the bar at max / 2 + 10 is
        // stored as an offset of 10.
        assertEquals(listOf(50, 100, 102, 10), listOf("scale", "bubble_scale", "widget_alpha", "y_offset")
            .map { preferences.getInt("appwidget3_today_$it", -1) })
        // Reads the shadow manager's private record for widget id 3 by reflection to get the
        // RemoteViews last pushed to it; the push arrives asynchronously, so the test polls until
        // the field is set.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id]
        idleUntil { ReflectionHelpers.getField<RemoteViews?>(info, "lastRemoteViews") != null }
        // Applying the RemoteViews inflates them into real views, so the calendar ImageView's
        // bitmap can be read.
        val icon = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews")
            .apply(app, FrameLayout(app)).findViewById<ImageView>(R.id.calendar)!!
        val expected = Bitmap.createBitmap(icon.bitmap.width, icon.bitmap.height, Bitmap.Config.ARGB_8888).also {
            // The expected icon is drawn at the same size, with the saved scale, bubble scale and
            // offset, for today's day of month, and the two must match pixel for pixel.
            TodayIconDrawer().apply { scalePercent = 50; bubbleScalePercent = 100; offsetY = 10 }
                .draw(app, Canvas(it), it.width, it.height, 2, Calendar.getInstance()[Calendar.DAY_OF_MONTH])
        }
        assertTrue(icon.bitmap.sameAs(expected))
        // The widget's image alpha is the inverse of the stored value: 255 - 102 = 153.
        assertEquals(255 - 102, icon.imageAlpha)
    }

    @Test
    fun backWithChangesAsksToDiscard() {
        val activity = start()
        activity.binding!!.scaleSeekBar.progress = 30

        // After the scale change, back opens a confirmation dialog instead of closing the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue(!activity.isFinishing)
        // The negative button discards: the activity finishes and nothing is saved, so the scale
        // key still reads its -1 fallback.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(-1, preferences.getInt("appwidget3_today_scale", -1))
    }
}
