/*
 * Drives DayAndWeekWidgetProvider4to4 the way a home screen would: setUp grants calendar access,
 * installs a stub calendar provider, gives widget 7 an explicit 700 by 1000 pixel size and binds
 * it, and each test then hands broadcast intents straight to a new provider's onReceive. The views
 * an update sets are read from the shadow AppWidgetManager's per-widget "lastRemoteViews" field,
 * applied to a real FrameLayout and checked by title text, drawn pixels and clickable buttons.
 * Drawing and activity starts finish only after queued work runs, so every read goes through
 * until, which idles the main looper and polls for up to ten seconds.
 */
package com.jalvivex.calendar.widget

import android.Manifest
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.calendar.list.WidgetThemeLoader
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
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
import java.util.Calendar

/**
 * NATIVE graphics mode makes bitmaps really rasterised, so getPixel in hasGreen returns drawn
 * colours, and the qualifiers fix the screen at 360 by 640 dp at xhdpi, a density of 2.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DayAndWeekWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    // The provider reads the application's default preferences, its renderer the ones the theme
    // loader keeps for the process (the same file on a device).
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val loaderPrefs = WidgetThemeLoader.getDefaultPreferences()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The widget id bound in setUp; two tests also bind id 8 as a second widget of the same
     * provider.
     */
    private val id = 7
    /**
     * The colour given to each inserted calendar; hasGreen looks for exactly this ARGB value, so
     * only pixels painted in the calendar's own colour count.
     */
    private val green = 0xFF00C853.toInt()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        // Clearing first keeps tap actions and other settings from an earlier test out of this
        // one; WidgetColorUtils.size returns an explicit width or height above 0 before it looks
        // at the host's options, so these keys fix the drawn size.
        loaderPrefs.edit().clear().putInt("appwidget${id}_explicit_width", 700).putInt("appwidget${id}_explicit_height", 1000).commit()
        // Binding registers the id with the provider's component, so the shadow manager keeps
        // views set for it and reports it among the provider's widgets.
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, DayAndWeekWidgetProvider4to4::class.java))
    }

    /** The views shown next are the ones the next update sets. */
    private fun forgetShownViews() =
        ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos").values.forEach { ReflectionHelpers.setField(it, "lastRemoteViews", null) }

    /**
     * Each send clears the shown views, builds an explicit intent that carries both the ids array
     * and the single id, lets the caller add data, and calls onReceive on a new provider instance;
     * whatever carries over from one send to the next therefore has to live outside the instance,
     * such as the preferences the tests read.
     */
    private fun send(action: String, configure: Intent.() -> Unit = {}) {
        forgetShownViews()
        val intent = Intent(action).setClass(app, DayAndWeekWidgetProvider4to4::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        intent.configure()
        DayAndWeekWidgetProvider4to4().onReceive(app, intent)
    }

    /**
     * Returns the first non-null result; each pass first idles the main looper so posted work
     * runs, sleeps 10 ms between passes so background threads can finish, and throws an
     * IllegalStateException "timed out" after ten seconds.
     */
    private fun <T> until(result: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            result()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Waits until views have been set for the widget since the last forgetShownViews, then applies
     * them into a FrameLayout parent so findViewById works on the inflated tree.
     */
    private fun shown(widget: Int = id): FrameLayout = until {
        val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")
        ReflectionHelpers.getField<RemoteViews?>(infos[widget], "lastRemoteViews")
            ?.let { FrameLayout(app).apply { addView(it.apply(app, this)) } }
    }

    private fun title(widget: Int = id) = shown(widget).findViewById<TextView>(R.id.title).text.toString()

    /**
     * Probes every second pixel in both directions, a quarter of them: for a 700 by 1000 image
     * that is 350 times 500, or 175,000 probes, stopping at the first exact match, so blended edge
     * pixels never count.
     */
    private fun hasGreen(root: FrameLayout): Boolean {
        val image = (root.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
        return (0 until image.width step 2).any { x -> (0 until image.height step 2).any { y -> image.getPixel(x, y) == green } }
    }

    /**
     * Every call inserts a new calendar in the calendar's colour and reads its id from the
     * returned URI's last path segment, then adds a one-hour event titled Dentist starting at
     * start.
     */
    private fun insertEvent(start: Long) {
        val calendarId = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home")
            put(CalendarContract.Calendars.CALENDAR_COLOR, green)
        })!!.lastPathSegment!!.toLong()
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, "Dentist")
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, start + 3_600_000L)
        })
    }

    /** Today at [hour]:00. */
    private fun today(hour: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun widgetDrawsTheEventsOfItsDaysInTheirHours() {
        // 10:00 today lies inside the days the widget first shows, so the event's block is drawn
        // in the calendar colour.
        insertEvent(today(10))
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        assertTrue(hasGreen(shown()))
        // A week later the event is not among the widget's days.
        send("com.sampledev.calendar.ACTION_MOVE_TO_NEXT")
        assertFalse(hasGreen(shown()))
    }

    @Test
    fun nextThenPreviousReturnsToTheSameDaysAndTodayFollowsTheDate() {
        // A second widget stays on its week while the first one moves.
        shadowOf(manager).bindAppWidgetId(8, ComponentName(app, DayAndWeekWidgetProvider4to4::class.java))
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // The title names the days shown, so it stands for the widget's position when compared
        // after each move.
        val week = title()
        // NEXT tapped on the first widget, through the intent its button carries.
        val next = shown().findViewById<View>(R.id.next)
        // The click below fires the PendingIntent set on the NEXT button instead of going through
        // send, so the stale views have to be cleared here.
        forgetShownViews()
        next.performClick()
        assertNotEquals(week, title())
        // Widget 8 had its views cleared before the click, so this waits for the provider to set
        // new ones for widget 8 as well and checks they still show the first week.
        assertEquals(week, title(8))
        send("com.sampledev.calendar.ACTION_MOVE_TO_PREV")
        assertEquals(week, title())
        send("com.sampledev.calendar.ACTION_MOVE_TO_TODAY")
        // MOVE_TO_TODAY leaves -1 under "<id>.startTime"; the default of 0 tells a missing key
        // apart from that value.
        assertEquals(-1L, prefs.getLong("$id.startTime", 0))
    }

    /**
     * Taps today's cell with a time URI for 10:00 and waits for the activity the provider starts;
     * nextStartedActivity takes that start off the queue, so each call consumes exactly one.
     */
    private fun tapToday(): Intent {
        send("com.sampledev.calendar.ACTION_DAY_TAP") {
            data = CalendarContract.CONTENT_URI.buildUpon().appendPath("time").appendPath(today(10).toString()).build()
        }
        return until { shadowOf(app).nextStartedActivity }
    }

    @Test
    fun dayTapActsAsTheWidgetsTapSettingsSay() {
        // A second widget of the provider does not take the tapped day.
        shadowOf(manager).bindAppWidgetId(8, ComponentName(app, DayAndWeekWidgetProvider4to4::class.java))
        insertEvent(today(10))
        // As the three checks show, tap action 1 opens PopupEventListActivity, 2 an ACTION_INSERT
        // intent and 0 the calendar time URI of the tapped day.
        loaderPrefs.edit().putInt("appwidget${id}_event_day_tap_action", 1).commit()
        assertEquals(PopupEventListActivity::class.java.name, tapToday().component!!.className)
        loaderPrefs.edit().putInt("appwidget${id}_event_day_tap_action", 2).commit()
        assertEquals(Intent.ACTION_INSERT, tapToday().action)
        loaderPrefs.edit().putInt("appwidget${id}_event_day_tap_action", 0).commit()
        assertTrue(tapToday().data.toString().startsWith("content://com.android.calendar/time/"))
        // After half a second more of queued work, no further activity must have started, so each
        // tap starts exactly one, with no extra start from widget 8.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun midnightMovesToTodayOnlyWhenSetAndRemovingTheLastWidgetDropsItsPreferencesAndAlarm() {
        // A start time of 1,000,000 ms with auto-advance off must survive the midnight update
        // unchanged.
        prefs.edit().putLong("$id.startTime", 1_000_000L).putBoolean("appwidget${id}_auto_advancing_at_midnight", false).commit()
        send("com.sampledev.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")
        assertEquals(1_000_000L, prefs.getLong("$id.startTime", 0))
        prefs.edit().putBoolean("appwidget${id}_auto_advancing_at_midnight", true).commit()
        send("com.sampledev.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")
        // With auto-advance on, the same update resets the start time to -1, the value
        // MOVE_TO_TODAY leaves.
        assertEquals(-1L, prefs.getLong("$id.startTime", 0))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Waits until the provider has scheduled an alarm, so the zero count at the end shows that
        // removing the last widget cancels it.
        until { alarms.scheduledAlarms.firstOrNull() }
        // The host removes the id, then tells the provider.
        ReflectionHelpers.getField<MutableMap<Int, Any>>(shadowOf(manager), "widgetInfos").remove(id)
        DayAndWeekWidgetProvider4to4().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setClass(app, DayAndWeekWidgetProvider4to4::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // DISABLED is what a host sends once no widget of the provider is left.
        DayAndWeekWidgetProvider4to4().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
            .setClass(app, DayAndWeekWidgetProvider4to4::class.java))
        // Compared with an empty list so a failure names the keys of widget 7 that were left
        // behind.
        assertEquals(listOf<String>(), prefs.all.keys.filter { it.startsWith("appwidget${id}_") || it == "$id.startTime" })
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
