/*
 * Two Robolectric tests of WizardActivity, each started with a launchSource extra after setUp
 * grants calendar permissions and registers the calendar provider stub. The first adds a one-hour
 * event in a green calendar, checks that the notification permission is requested with code 101,
 * waits until the preview shows a green pixel and checks that done finishes the activity. The
 * second stores an earlier denial in preferences, checks that no permission is requested, and
 * checks that back opens a dialog whose negative button, labelled with the exit string, finishes
 * the activity.
 */
package com.jalvivex.widgets.presentation.activities

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.CalendarContract
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.views.WidgetDrawView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WizardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The hex literal is above Int.MAX_VALUE, so Kotlin reads it as a Long; toInt gives the
     * negative ARGB int that is both stored as the calendar colour and searched for in the
     * preview.
     */
    private val green = 0xFF00C853.toInt()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
    }

    /**
     * setup() drives the activity through create, start and resume to visible, so its views exist
     * before the tests look them up.
     */
    private fun start(launchSource: String) = Robolectric.buildActivity(
        WizardActivity::class.java,
        Intent(app, WizardActivity::class.java).putExtra("launchSource", launchSource),
    ).setup().get()

    /** The preview's image, once it has a pixel of [color]. */
    private fun preview(activity: WizardActivity, color: Int): Bitmap {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val bitmap = (activity.findViewById<WidgetDrawView>(R.id.preview).drawable as? BitmapDrawable)?.bitmap
            // Every pixel is scanned until the first exact match; the drawable is fetched anew on
            // each pass because the preview may replace its bitmap while drawing.
            if (bitmap != null && (0 until bitmap.width).any { x -> (0 until bitmap.height).any { y -> bitmap.getPixel(x, y) == color } }) {
                return bitmap
            }
            // The deadline is checked only after a failed scan, so a match on the last pass still
            // counts; on timeout check throws IllegalStateException.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun asksForTheNotificationPermissionOnceShowsTheWeeksEventsAndDoneFinishes() {
        // The last path segment of the returned URI is the new calendar's id, which ties the event
        // to the green colour; !! fails the test if the insert returns null.
        val calendarId = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_COLOR, green)
        })!!.lastPathSegment
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, "Dentist")
            // The event starts now and lasts 3,600,000 ms, one hour, so it falls in the week the
            // preview shows.
            put(CalendarContract.Events.DTSTART, System.currentTimeMillis())
            put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3_600_000L)
        })
        val activity = start("fromLaunchSettings")

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(101, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // A green pixel is taken as the event drawn in its calendar's colour; the returned bitmap
        // is not checked further.
        preview(activity, green)

        activity.findViewById<android.view.View>(R.id.done_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aStoredDenialIsNotAskedAgainAndBackOffersToExit() {
        // commit writes synchronously, so the stored denial is in place before the activity reads
        // preferences during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("preferences_post_notification_permission_denied", true).commit()
        val activity = start("fromPreferencesScreen")
        assertNull(shadowOf(activity).lastRequestedPermission)

        activity.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Back by itself only opens the dialog: the activity must still be running until the exit
        // button is pressed.
        assertFalse(activity.isFinishing)
        val exit = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(activity.getString(R.string.exit), exit.text.toString())
        exit.performClick()
        // Idling runs the click's posted work on the main looper before the finish check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
