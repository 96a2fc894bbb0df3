/*
 * Drives the day-and-week widget's settings screen against a stub calendar provider. Widget 7 is
 * bound to the 4-by-4 day-and-week provider, and a shadow handles PDF drawing. The tests cover
 * several cases: saving options and redrawing the widget, holding back a premium-only option,
 * opening the size screen, showing a stored measured size, copying a picked background image,
 * saving visible calendars, limiting the end hour and printing a single PDF page. Background work
 * is awaited by polling the main looper: until does this for any value, and widgetTitle for the
 * redrawn widget's title.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.provider.CalendarContract
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.widget.settings2.TimePickerClickListener
import com.android.calendar.stub.CalendarProviderStub
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.calendar.widget.DayAndWeekWidgetProvider4to4
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import host.ShadowPdfDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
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
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfDocument::class])
class DayAndWeekWidgetSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val manager = AppWidgetManager.getInstance(app)
    private val id = 7

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, DayAndWeekWidgetProvider4to4::class.java))
        // Also clears the cache before the first test, in case roots from an earlier test class
        // are still cached.
        forgetFileProviderRoots()
    }

    /** FileProvider keeps its roots for the process; every test's app has its own files directory. */
    @After
    fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    /** The screen as a home screen opens it for a placed widget, laid out and wired. */
    private fun open(): DayAndWeekWidgetSettingsActivityImpl {
        val intent = Intent(app, DayAndWeekWidgetSettingsActivityImpl::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(DayAndWeekWidgetSettingsActivityImpl::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The screen must report itself initialized once pending main-looper work has run.
        assertTrue(activity.isInitialized)
        return activity
    }

    private fun select(spinner: AdapterView<*>, position: Int) {
        spinner.setSelection(position)
        // Sets the position and also calls the selection listener directly with a null view, then
        // runs whatever that posted to the main looper.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun widgetTitle(): String {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // Reads the widget's last RemoteViews from the shadow manager's private per-widget
            // map. It polls for up to 10 seconds until an update has set them, then returns the
            // inflated title's text.
            val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id]
            ReflectionHelpers.getField<RemoteViews?>(info, "lastRemoteViews")?.let {
                return FrameLayout(app).let { parent -> it.apply(app, parent) }.findViewById<TextView>(R.id.title).text.toString()
            }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun saveWritesTheChangedOptionsAndTheWidgetRedrawsWithThem() {
        val activity = open()
        // View-settings position 2 is saved as day_num 3.
        select(activity.binding!!.dayAndWeek.viewSettingsSpinner, 2)
        // The preview header's title with the new option applied; the redrawn widget must show the
        // same text.
        val previewTitle = activity.binding!!.widget.header.let { (it as app.ui.PreviewHeaderBinding).title.text.toString() }
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        assertEquals(3, prefs.getInt("appwidget${id}_day_num", 0))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // The last broadcast to the 4-by-4 provider carries the widget id as a single-id extra and
        // is delivered by hand.
        val update = shadowOf(app).broadcastIntents.last { it.component?.className == DayAndWeekWidgetProvider4to4::class.java.name }
        assertEquals(id, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        DayAndWeekWidgetProvider4to4().onReceive(app, update)
        assertEquals(previewTitle, widgetTitle())
    }

    @Test
    fun premiumOnlyOptionIsNotSavedWithoutPremium() {
        val activity = open()
        // Theme position 1 needs premium, so save must write nothing for the theme and must keep
        // the screen open.
        select(activity.binding!!.colorPanels.themeSpinner, 1)
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        assertFalse(prefs.contains("appwidget${id}_theme"))
        assertFalse(activity.isFinishing)
        // Billing answers unpaid, so the upgrade dialog asks for the upgrade.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.want_to_upgrade_before_finish),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun saveWithTheMeasureSizeOptionOpensTheWidgetSizeScreen() {
        val activity = open()
        // Position 1 is the measure-size option; here setSelection is used alone, without calling
        // the listener.
        activity.binding!!.spinnerGroup.widgetSizeSpinner.setSelection(1)
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(WidgetSizeTrackActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aMeasuredSizeShowsAsTheStoredSizeOption() {
        // A stored explicit size of 700 by 900 must make the size spinner show position 2 once
        // every tab has been laid out.
        prefs.edit().putInt("appwidget${id}_explicit_width", 700).putInt("appwidget${id}_explicit_height", 900).commit()
        val activity = open()
        val tabs = activity.binding!!.tabs
        for (tab in 0 until tabs.tabCount) {
            tabs.getTabAt(tab)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            // Plain ints used as measure specs carry UNSPECIFIED mode with sizes 1080 and 1920;
            // the layout then places the decor view at that size.
            activity.window.decorView.run { measure(1080, 1920); layout(0, 0, 1080, 1920) }
        }
        assertEquals(2, activity.binding!!.spinnerGroup.widgetSizeSpinner.selectedItemPosition)
    }

    @Test
    fun savedPickedImageIsCopiedForTheWidget() {
        val image = File.createTempFile("picked", ".png")
        // Writes a 40 by 40 PNG to a temp file, which is returned below as the picked image.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val activity = open()
        activity.binding!!.colorPanels.customBackgroundImageButton.performClick()
        // Answers the request the button started with RESULT_OK and the file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(image)))
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        // takeIf turns false into null, so until keeps polling until saving has finished the
        // screen.
        until { activity.isFinishing.takeIf { it } }
        // The widget keeps its own copy of the image, not the picked file.
        val stored = prefs.getString("appwidget${id}_blur_background", null)!!
        // The stored value must be a content URI with a 0: prefix that names the widget's own
        // blurBackground file; on failure the message shows the value.
        assertTrue(stored, stored.startsWith("0:content://") && stored.contains("${id}_blurBackground"))
    }

    @Test
    fun visibleCalendarsChosenInTheDialogAreSaved() {
        fun calendar(name: String) = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI,
            ContentValues().apply { put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name) })!!.lastPathSegment!!
        // No events are needed, because only the calendar list matters here.
        calendar("Home")
        val work = calendar("Work")
        val activity = open()
        activity.binding!!.dayAndWeek.calendarsToDisplayButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("VisibleCalendarsFragment") as DialogFragment).dialog as AlertDialog
        // Searches breadth-first from the dialog window's decor view for the first ListView, and
        // stops when a level has no children.
        val list = generateSequence(listOf(dialog.window!!.decorView)) { views ->
            views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<ListView>().first()
        // "Home" is unchecked, "Work" stays
        list.performItemClick(list, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        // Only the Work calendar's id must be saved.
        assertEquals(work, prefs.getString("appwidget${id}_calendars_to_display", null))
    }

    private fun pickEnd(activity: DayAndWeekWidgetSettingsActivityImpl, hour: Int) {
        // A picker preset to the given hour is shown under the end-hour tag and attached by idling
        // before the listener confirms it.
        val picker = MaterialTimePicker.Builder().setHour(hour).build()
        picker.show(activity.supportFragmentManager, "endHourFrag")
        shadowOf(Looper.getMainLooper()).idle()
        TimePickerClickListener(false, activity, picker, 0).onClick(null)
    }

    @Test
    fun endHourBeforeTheStartHourIsRefusedAndMidnightEndsTheDay() {
        val activity = open()
        // An end of 5 must leave the end hour at 20.
        pickEnd(activity, 5)
        assertEquals(20, activity.currentTheme.endHour)
        // Picking 0 must store 24, not 0.
        pickEnd(activity, 0)
        assertEquals(24, activity.currentTheme.endHour)
    }

    @Test
    fun printingWritesAOnePagePdf() {
        val activity = open()
        val adapter = activity.printAdapter()
        // A4 at 300 dpi with no margins, passed as both the old and the new attributes.
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var info: PrintDocumentInfo? = null
        val laidOut = object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(documentInfo: PrintDocumentInfo, changed: Boolean) { info = documentInfo }
        }
        adapter.onLayout(attributes, attributes, CancellationSignal(), laidOut, Bundle())
        // Waits for the first layout's callback.
        until { info }
        // A failed or cancelled layout leaves no document info: the same attributes are laid out again.
        adapter.documentInfo = null
        info = null
        adapter.onLayout(attributes, attributes, CancellationSignal(), laidOut, Bundle())
        val file = File.createTempFile("print", ".pdf")
        var written: Array<PageRange>? = null
        until { info }
        // Opens the temp file read-write, and all pages are written into it.
        val output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<PageRange>) { written = pages }
        })
        until { written }
        assertEquals(1, info!!.pageCount)
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The \b keeps the pattern from matching /Type /Pages, so only page objects are counted,
        // and there must be exactly one.
        assertEquals(1, Regex("/Type\\s*/Page\\b").findAll(pdf).count())
    }

    /**
     * Runs main-looper work and returns the first non-null result. It retries every 10 ms and
     * fails with "timed out" after 10 seconds.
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
}
