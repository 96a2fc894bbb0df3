/*
 * Checks the calendar-change job from end to end. Drawing a placed month widget once must leave
 * job 5000 pending, triggered by the calendar provider's content URI and its descendants. An event
 * is then added in a green calendar and the job is started by hand. Afterwards the job must be
 * pending again, and the redrawn month image must contain that green. image polls the widget's
 * latest views until a bitmap passes a given test, and hasGreen is that test.
 */
package com.jalvivex.core.shared

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.CalendarContract
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.preference.PreferenceManager
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5
import com.jalvivex.vera.calendarwidgets.activities.PreferencesActivity
import com.jalvivex.widgets.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CalendarContentProviderChangeReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val scheduler = app.getSystemService(JobScheduler::class.java)
    private val id = 7
    /**
     * The new calendar's colour as an ARGB int; hasGreen looks for it in the drawn month.
     */
    private val green = 0xFF00C853.toInt()

    /** The widget's drawn month image, once [done] holds for it. */
    private fun image(done: (android.graphics.Bitmap) -> Boolean): android.graphics.Bitmap {
        // The shadow widget manager keeps each bound widget's state in a private map, and each
        // pass reads that entry's last RemoteViews by reflection.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id]
        val end = System.currentTimeMillis() + 10_000
        // Each pass runs pending main-looper work, inflates the latest views and tests the month
        // image. Passes are 10 ms apart, and the loop fails with "timed out" after 10 seconds.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val views = ReflectionHelpers.getField<RemoteViews?>(info, "lastRemoteViews")
            val root = views?.apply(app, FrameLayout(app))
            val bitmap = (root?.findViewById<ImageView>(R.id.image)?.drawable as? BitmapDrawable)?.bitmap
            if (bitmap != null && done(bitmap)) return bitmap
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Samples every second column and row. It compares the blue, green and red bytes (shifts 0, 8
     * and 16, alpha ignored) with green's, and each may differ by at most 8.
     */
    private fun hasGreen(b: android.graphics.Bitmap) = (0 until b.width step 2).any { x ->
        (0 until b.height step 2).any { y -> (0..16 step 8).all { Math.abs((b.getPixel(x, y) shr it and 0xFF) - (green shr it and 0xFF)) <= 8 } }
    }

    @Test
    fun calendarChangeRedrawsThePlacedMonthWidgetAndRearmsTheJob() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        // Registers the settings activity's class name under this qualifier; because overriding is
        // allowed, this replaces any existing definition.
        GlobalContext.get().loadModules(listOf(module {
            single(named("monthByWeekWidgetConfigureActivity")) { PreferencesActivity::class.java.name }
        }), allowOverride = true)
        // Stores an explicit 720 by 1200 size for widget 7 before the widget is first drawn.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("appwidget${id}_explicit_width", 720).putInt("appwidget${id}_explicit_height", 1200).commit()
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarMonthWidgetProvider5to5::class.java))
        // Delivers the update broadcast for the bound id straight to a new provider instance.
        CalendarMonthWidgetProvider5to5().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setClass(app, CalendarMonthWidgetProvider5to5::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The stub provider holds no events yet, so the first image must show no green.
        assertFalse(hasGreen(image { true }))

        // Drawing the widget armed the job on the calendar provider's changes.
        val job = scheduler.getPendingJob(5000)!!
        assertEquals(CalendarContentProviderChangeReceiver::class.java.name, job.service.className)
        assertEquals(CalendarContract.CONTENT_URI, job.triggerContentUris!!.single().uri)
        assertEquals(JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS, job.triggerContentUris!!.single().flags)

        val calendarId = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_COLOR, green)
        })!!.lastPathSegment
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, "Dentist")
            put(CalendarContract.Events.DTSTART, System.currentTimeMillis())
            put(CalendarContract.Events.DTEND, System.currentTimeMillis() + 3_600_000L)
        })
        // The system drops a content-triggered job once it starts it; the run arms it again.
        scheduler.cancel(5000)
        // Builds job parameters by reflection through the constructor that has 13 parameters,
        // passing 5000 and leaving the rest null, zero or false. It then starts the job on a fresh
        // service.
        val params = JobParameters::class.java.constructors.single { it.parameterCount == 13 }
            .newInstance(null, null, 5000, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        Robolectric.buildService(CalendarContentProviderChangeReceiver::class.java).create().get().onStartJob(params)

        assertEquals(CalendarContract.CONTENT_URI, scheduler.getPendingJob(5000)!!.triggerContentUris!!.single().uri)
        // Returns only once a redrawn image contains the calendar's green; otherwise it times out.
        image(::hasGreen)
    }
}
