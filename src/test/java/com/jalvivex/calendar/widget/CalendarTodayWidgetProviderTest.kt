/*
 * Places today widget 7 against a stub calendar provider and inserts events into it. It then
 * delivers an update broadcast as the home screen would. Once Robolectric's shadow widget manager
 * holds the widget's RemoteViews, the test inflates them and compares the icon bitmap with
 * TodayIconDrawer's own drawing at the same size and settings. The tests check the event count
 * shown, the per-widget scale, bubble, offset and alpha preferences, and the intent a tap starts.
 */
package com.jalvivex.calendar.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.preference.PreferenceManager
import app.today.TodayIconDrawer
import com.android.calendar.stub.CalendarProviderStub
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class CalendarTodayWidgetProviderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(app)
    /**
     * The preference keys below use this id, for example "appwidget7_today_scale".
     */
    private val id = 7

    @Before
    fun placeWidget() {
        // Registered under the "com.android.calendar" authority, so inserts into CalendarContract
        // URIs go to the stub.
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarTodayWidgetProvider::class.java))
        // 100 dp by 80 dp at xhdpi (density 2) is the 200 x 160 px that expected() draws at.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 80)
        })
    }

    private fun addEvent(start: Long, end: Long) {
        // Inserts an empty calendar row; its id is the last path segment of the returned URI.
        val calendar = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues())!!.lastPathSegment
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
        })
    }

    /** Delivers an update as the home screen does and returns the widget's icon view once drawn. */
    private fun update(): ImageView {
        // Calls onReceive directly with the update action and this widget's id.
        CalendarTodayWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return drawnIcon()
    }

    private fun drawnIcon(): ImageView {
        // Reads private fields of the shadow manager by reflection; widgetInfos maps each widget
        // id to its record.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id]
        // Polls for up to 10 s, idling the main looper on each pass, until the provider has pushed
        // its RemoteViews.
        val end = System.currentTimeMillis() + 10_000
        while (ReflectionHelpers.getField<RemoteViews?>(info, "lastRemoteViews") == null) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val views = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews")
        // Applies the views to a throwaway FrameLayout to get the real icon ImageView.
        return views.apply(app, FrameLayout(app)).findViewById(R.id.calendar)!!
    }

    /** The icon as TodayIconDrawer draws it for the widget's 200 x 160 px with these settings. */
    private fun expected(count: Int, scale: Int = 80, bubble: Int = 80, y: Int = 0): Bitmap =
        Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).also {
            // The defaults (80, 80, 0) stand for the unset preferences; the day drawn is today's
            // day of month.
            TodayIconDrawer().apply { scalePercent = scale; bubbleScalePercent = bubble; offsetY = y }
                .draw(app, Canvas(it), 200, 160, count, Calendar.getInstance()[Calendar.DAY_OF_MONTH])
        }

    private val ImageView.bitmap get() = (drawable as BitmapDrawable).bitmap

    @Test
    fun updateDrawsTodayIconAsSetAndTapOpensTheCalendarAtNow() {
        val now = System.currentTimeMillis()
        // Two events overlap now and the third starts 24 h later, so the expected count is 2.
        addEvent(now - 600_000, now + 600_000)
        addEvent(now, now + 60_000)
        addEvent(now + 86_400_000, now + 90_000_000)
        // Per-widget settings: scale 60, bubble 100, vertical offset 5 and alpha 55.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("appwidget7_today_scale", 60)
            .putInt("appwidget7_today_bubble_scale", 100).putInt("appwidget7_today_y_offset", 5)
            .putInt("appwidget7_today_widget_alpha", 55).apply()

        val icon = update()

        assertTrue(icon.bitmap.sameAs(expected(2, 60, 100, 5)))
        // The alpha setting of 55 must come out as an image alpha of 200 on the icon view.
        assertEquals(200, icon.imageAlpha)
        icon.performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The tap must open a calendar time URI whose millis fall between the test's start and the
        // check.
        val time = view.data.toString().removePrefix("content://com.android.calendar/time/").toLong()
        assertTrue(time in now..System.currentTimeMillis())
    }

    @Test
    fun noEventsTodayDrawNoBubble() {
        val now = System.currentTimeMillis()
        // Neither event runs now: one ended an hour ago and one starts tomorrow. The icon is
        // expected with a count of 0 and default settings.
        addEvent(now - 7_200_000, now - 3_600_000)
        addEvent(now + 86_400_000, now + 90_000_000)

        assertTrue(update().bitmap.sameAs(expected(0)))
    }
}
