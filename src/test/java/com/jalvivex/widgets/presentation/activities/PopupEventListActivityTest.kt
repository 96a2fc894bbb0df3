/*
 * Tests the popup that lists one day's events, as opened from a month widget tap. events()
 * registers the stub calendar provider and inserts events into one calendar. popup() starts the
 * activity with a widget id and a time on the chosen day, then waits for its dialog, which appears
 * only after loading finishes. Tests read rows through the dialog's adapter and check the intents
 * started to view and to edit an event.
 */
package com.jalvivex.widgets.presentation.activities

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.widgets.presentation.R
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class PopupEventListActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A fixed local midnight; every event time below is an offset in hours from it.
     */
    private val day = Calendar.getInstance().apply { set(2026, Calendar.JUNE, 15, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
    private val hour = 3_600_000L

    /** The stand-in provider with one calendar of me@example.com; inserts the events (title to start), returns their ids. */
    private fun events(vararg events: Pair<String, Long>): List<Long> {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        val calendarId = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal")
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "me@example.com")
        })!!.lastPathSegment!!.toLong()
        // Ids come back in argument order, so destructuring takes the first event's id.
        return events.map { (title, start) ->
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, start)
                put(CalendarContract.Events.DTEND, start + hour)
                put(CalendarContract.Events.ORGANIZER, "me@example.com")
            })!!.lastPathSegment!!.toLong()
        }
    }

    /** Starts the popup as the month widget does on a tap of [day]; returns it and its dialog once loaded. */
    private fun popup(): Pair<PopupEventListActivity, AlertDialog> {
        val intent = Intent(app, PopupEventListActivity::class.java)
            .putExtra("appWidgetId", 7).putExtra("selectedTime", day + 9 * hour)
        // The dialog shown before launch is remembered, so only a new dialog ends the wait;
        // loading runs off the main thread, so the loop sleeps and drains the looper until that
        // dialog appears or ten seconds pass.
        val before = ShadowDialog.getLatestDialog()
        val activity = Robolectric.buildActivity(PopupEventListActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 10_000
        while (ShadowDialog.getLatestDialog() === before) {
            check(System.currentTimeMillis() < end) { "no dialog" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun listsTheDaysEventsAndOpensTheTappedOne() {
        // Next day starts 34 hours after midnight, at 10:00 on the following day, and must be left
        // out; the remaining events must be sorted by start, with Dentist at 10:00 before Lunch at
        // 12:00, despite the order they were inserted in.
        val (lunch) = events("Lunch" to day + 12 * hour, "Dentist" to day + 10 * hour, "Next day" to day + 34 * hour)
        val (activity, dialog) = popup()
        val list = dialog.listView
        val titles = (0 until list.adapter.count).map {
            // Rows are built straight from the adapter with a throwaway parent, because the
            // dialog's ListView may not have laid them out yet.
            list.adapter.getView(it, null, FrameLayout(activity)).findViewById<TextView>(R.id.title).text.toString()
        }
        assertEquals(listOf("Dentist", "Lunch"), titles)

        // Position 1 is Lunch; tapping it views that event, passes its start as beginTime and
        // closes the popup.
        list.performItemClick(null, 1, 1L)
        shadowOf(Looper.getMainLooper()).idle()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, lunch), opened.data)
        assertEquals(day + 12 * hour, opened.getLongExtra("beginTime", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun okClosesAndTheMenuEditsTheEvent() {
        val (dentist) = events("Dentist" to day + 10 * hour)
        val (first, shown) = popup()
        // OK only closes the popup; a second popup is then opened for the menu check.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isFinishing)

        val (activity, dialog) = popup()
        // Each row has its own context-menu view; clicking it shows a PopupMenu, whose Edit item
        // is fired through the shadow's listener.
        dialog.listView.adapter.getView(0, null, FrameLayout(activity)).findViewById<View>(R.id.context_menu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_edit))
        val edited = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, edited.action)
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, dentist), edited.data)
    }
}
