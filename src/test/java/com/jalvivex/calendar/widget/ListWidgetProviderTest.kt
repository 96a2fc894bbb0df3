/*
 * Drives CalendarAppWidgetProvider for widget 5 against a stub calendar provider holding one
 * calendar, much as a home screen does. update sends ACTION_APPWIDGET_UPDATE and reads back the
 * RemoteViews the provider set. rows then takes the adapter intent out of those views, builds
 * ListWidgetService with it and reads every row from its factory once loading has finished. Rows
 * and intents are checked by reading the private fields mActions, mIntent, mResponse and
 * mFillIntent of the RemoteViews.
 */
package com.jalvivex.calendar.widget

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.list.service.ListWidgetService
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
import org.robolectric.util.ReflectionHelpers
import java.util.Calendar
import java.util.TimeZone

/** The list widget as the home screen drives it: the provider's views, then the rows its service's factory gives. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ListWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val manager = AppWidgetManager.getInstance(app)
    private val id = 5
    /**
     * Id of the calendar setUp inserts; event files every event under it, and the
     * "filter_holidays::" key is built from it.
     */
    private var calendar = 0L

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarAppWidgetProvider::class.java))
        calendar = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Home")
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF039BE5.toInt())
        })!!.lastPathSegment!!.toLong()
    }

    /**
     * Returns the new event's id from the inserted URI; a status of 0 is stored as the
     * self-attendee status unless a test passes another.
     */
    private fun event(title: String, start: Long, end: Long, allDay: Boolean = false, status: Int = 0): Long =
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendar); put(Events.TITLE, title)
            put(Events.DTSTART, start); put(Events.DTEND, end); put(Events.ALL_DAY, if (allDay) 1 else 0)
            put(Events.SELF_ATTENDEE_STATUS, status)
        })!!.lastPathSegment!!.toLong()

    /** Midnight [days] days from today, in UTC for an all-day event, else local. */
    private fun day(days: Int, utc: Boolean = false): Long = Calendar.getInstance().run {
        // The date is read in the local zone before any zone switch, and clear() drops the time of
        // day; set is lenient, so on a 31st, day(1) rolls over to the 1st of the next month, and
        // day(1, utc = true) gives that date at 00:00 UTC.
        val (y, m, d) = listOf(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH))
        if (utc) timeZone = TimeZone.getTimeZone("UTC")
        clear(); set(y, m, d + days); timeInMillis
    }

    private fun actions(views: RemoteViews) = ReflectionHelpers.getField<List<Any>>(views, "mActions")
    /**
     * Takes the first recorded action whose class has this simple name; first throws
     * NoSuchElementException when the views hold none.
     */
    private fun action(views: RemoteViews, kind: String) = actions(views).first { it.javaClass.simpleName == kind }

    /** Sends the update and returns the views the provider set. */
    private fun update(): RemoteViews {
        // Only EXTRA_APPWIDGET_IDS is set, as for a normal update, and the views are read back
        // from the shadow manager's entry for widget 5.
        CalendarAppWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(app, CalendarAppWidgetProvider::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")
        return ReflectionHelpers.getField(infos[id], "lastRemoteViews")
    }

    /** The rows the widget's list shows: the factory its remote adapter's service hands out, once loaded. */
    private fun rows(views: RemoteViews): List<RemoteViews> {
        // The adapter intent is the one a host would bind the list's service with, so the service
        // and factory get the widget's own extras.
        val intent = ReflectionHelpers.getField<Intent>(action(views, "SetRemoteViewsAdapterIntent"), "mIntent")
        val service = Robolectric.buildService(ListWidgetService::class.java, intent).create().get() as RemoteViewsService
        val factory = service.onGetViewFactory(intent)
        // Until loading ends, position 0 holds the appwidget_loading layout; the loop idles the
        // main looper so results posted back are applied, for at most ten seconds.
        factory.onCreate()
        val end = System.currentTimeMillis() + 10_000
        while (factory.getViewAt(0)!!.layoutId == R.layout.appwidget_loading) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return (0 until factory.count).map { factory.getViewAt(it)!! }
    }

    private fun applied(views: RemoteViews) = views.apply(app, FrameLayout(app))
    private fun text(views: RemoteViews, id: Int) = applied(views).findViewById<TextView>(id).text.toString()

    @Test
    fun headerAndRowsOfTheEvents() {
        // The filter entry names "Old holiday" for this calendar, so the event of that title
        // inserted below has to be absent from the rows.
        prefs.edit().putBoolean("appwidget${id}_show_empty_days", true)
            .putString("filter_holidays::$calendar", "Old holiday").commit()
        event("Meeting", day(1) + 9 * 3_600_000, day(1) + 10 * 3_600_000)
        event("Trip", day(1, utc = true), day(2, utc = true), allDay = true)
        event("Declined", day(1) + 11 * 3_600_000, day(1) + 12 * 3_600_000, status = Attendees.ATTENDEE_STATUS_DECLINED)
        event("Old holiday", day(1, utc = true), day(2, utc = true), allDay = true)

        val views = update()
        val header = applied(views)
        // The header's weekday is today's, in medium length from DateUtils.
        assertEquals(android.text.format.DateUtils.getDayOfWeekString(Calendar.getInstance().get(Calendar.DAY_OF_WEEK),
            android.text.format.DateUtils.LENGTH_MEDIUM), header.findViewById<TextView>(R.id.day_of_week).text.toString())
        assertTrue(header.findViewById<TextView>(R.id.date).text.isNotEmpty())

        // 28 days of rows: 27 days with a header and an empty-day row make 54, tomorrow has its
        // header and three events, 4 more, so 58 rows in all, and 58 minus 2 is the 56 checked at
        // the end.
        val rows = rows(views)
        // today: its header and the empty-day row; tomorrow: its header, the all-day event first
        assertEquals(listOf(R.layout.appwidget_day, R.layout.appwidget_empty_day, R.layout.appwidget_day,
            R.layout.widget_item, R.layout.widget_item, R.layout.widget_item), rows.take(6).map { it.layoutId })
        assertEquals(app.getString(R.string.today), text(rows[0], R.id.date))
        // All-day Trip comes first, then the timed events by start; Old holiday is filtered out.
        assertEquals(listOf("Trip", "Meeting", "Declined"), rows.subList(3, 6).map { text(it, R.id.title) })
        val strike = rows.subList(3, 6).map { applied(it).findViewById<View>(R.id.title_strike_thru).visibility }
        // Only the declined event gets the strike-through line.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), strike)
        // the other days of the 4 weeks shown are empty days
        assertEquals(2 * 28, rows.size - 2)
    }

    @Test
    fun declinedEventsHiddenAsSet() {
        // A global setting, not keyed by widget id like the others.
        prefs.edit().putBoolean("preferences_hide_declined", true).commit()
        event("Declined", day(1) + 11 * 3_600_000, day(1) + 12 * 3_600_000, status = Attendees.ATTENDEE_STATUS_DECLINED)
        event("Accepted", day(1) + 13 * 3_600_000, day(1) + 14 * 3_600_000, status = Attendees.ATTENDEE_STATUS_ACCEPTED)
        val rows = rows(update())
        assertEquals(listOf("Accepted"), rows.filter { it.layoutId == R.layout.widget_item }.map { text(it, R.id.title) })
    }

    /** When the widget's refresh alarm goes off, once its list is loaded. */
    private fun nextRefresh(): Long {
        // The alarm is set once the list has loaded, so rows is called first; single then also
        // checks that exactly one alarm is scheduled.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        rows(update())
        val end = System.currentTimeMillis() + 10_000
        while (alarms.scheduledAlarms.isEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return alarms.scheduledAlarms.single().triggerAtTime
    }

    @Test
    fun noEventsRowAloneAndTheNextRefreshAtMidnight() {
        // With no events, the next refresh is the next local midnight.
        assertEquals(day(1), nextRefresh())
        val rows = rows(update())
        assertEquals(listOf(R.layout.appwidget_no_events), rows.map { it.layoutId })
    }

    @Test
    fun nextRefreshWhenTheNextEventStarts() {
        val start = System.currentTimeMillis() + 20 * 60_000L
        event("Soon", start, start + 3_600_000)
        // The event starts in 20 minutes; minOf keeps the check right when the test runs after
        // 23:40, when midnight comes first.
        assertEquals(minOf(start, day(1)), nextRefresh())
    }

    @Test
    fun emptyDayRowOpensItsMidnightAlsoInAZoneOffByHalfAnHour() {
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is UTC+5:30; day reads the new default zone, so both the events and the
        // expected midnight are local to it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            prefs.edit().putBoolean("appwidget${id}_show_empty_days", true).commit()
            event("Meeting", day(1) + 9 * 3_600_000, day(1) + 10 * 3_600_000)
            // Today has no events and the meeting is tomorrow, so the first empty-day row is
            // today's, and its fill-in intent must carry today's local midnight.
            val row = rows(update()).first { it.layoutId == R.layout.appwidget_empty_day }
            val response = ReflectionHelpers.getField<Any>(action(row, "SetOnClickResponse"), "mResponse")
            assertEquals(day(0), ReflectionHelpers.getField<Intent>(response, "mFillIntent").getLongExtra("selectedTime", 0))
        } finally {
            // Restores the zone so the tests that follow run in the default one.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun tappedRowOpensItsEvent() {
        val start = day(1) + 9 * 3_600_000
        val eventId = event("Meeting", start, start + 3_600_000)
        val views = update()
        val row = rows(views).single { it.layoutId == R.layout.widget_item }
        val response = ReflectionHelpers.getField<Any>(action(row, "SetOnClickResponse"), "mResponse")
        val fillIn = ReflectionHelpers.getField<Intent>(response, "mFillIntent")
        // Sending the template with the row's fill-in intent merges the two as a host does on a
        // tap, so the started activity shows both parts.
        val template = ReflectionHelpers.getField<PendingIntent>(action(views, "SetPendingIntentTemplate"), "mPendingIntentTemplate")
        template.send(app, 0, fillIn)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("${Events.CONTENT_URI}/$eventId", started.data.toString())
        // beginTime carries the event's start so the view opens at that occurrence.
        assertEquals(start, started.getLongExtra("beginTime", 0))
    }
}
