package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.widget.settings2.TimePickerClickListener
import com.android.calendar.stub.CalendarProviderStub
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.calendar.widget.DayAndWeekWidgetProvider4to4
import com.jalvivex.widgets.presentation.R
import host.ShadowPdfDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    }

    /** The screen as a home screen opens it for a placed widget, laid out and wired. */
    private fun open(): DayAndWeekWidgetSettingsActivityImpl {
        val intent = Intent(app, DayAndWeekWidgetSettingsActivityImpl::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(DayAndWeekWidgetSettingsActivityImpl::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isInitialized)
        return activity
    }

    private fun select(spinner: AdapterView<*>, position: Int) {
        spinner.setSelection(position)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun widgetTitle(): String {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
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
        select(activity.binding!!.dayAndWeek.viewSettingsSpinner, 2)
        val previewTitle = activity.binding!!.widget.header.let { (it as app.ui.PreviewHeaderBinding).title.text.toString() }
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        assertEquals(3, prefs.getInt("appwidget${id}_day_num", 0))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val update = shadowOf(app).broadcastIntents.last { it.component?.className == DayAndWeekWidgetProvider4to4::class.java.name }
        assertEquals(id, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        DayAndWeekWidgetProvider4to4().onReceive(app, update)
        assertEquals(previewTitle, widgetTitle())
    }

    @Test
    fun premiumOnlyOptionIsNotSavedWithoutPremium() {
        val activity = open()
        select(activity.binding!!.colorPanels.themeSpinner, 1)
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        assertFalse(prefs.contains("appwidget${id}_theme"))
        assertFalse(activity.isFinishing)
    }

    private fun pickEnd(activity: DayAndWeekWidgetSettingsActivityImpl, hour: Int) {
        val picker = MaterialTimePicker.Builder().setHour(hour).build()
        picker.show(activity.supportFragmentManager, "endHourFrag")
        shadowOf(Looper.getMainLooper()).idle()
        TimePickerClickListener(false, activity, picker, 0).onClick(null)
    }

    @Test
    fun endHourBeforeTheStartHourIsRefusedAndMidnightEndsTheDay() {
        val activity = open()
        pickEnd(activity, 5)
        assertEquals(20, activity.currentTheme.endHour)
        pickEnd(activity, 0)
        assertEquals(24, activity.currentTheme.endHour)
    }

    @Test
    fun printingWritesAOnePagePdf() {
        val activity = open()
        val adapter = activity.printAdapter()
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var info: PrintDocumentInfo? = null
        adapter.onLayout(attributes, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(documentInfo: PrintDocumentInfo, changed: Boolean) { info = documentInfo }
        }, Bundle())
        val file = File.createTempFile("print", ".pdf")
        var written: Array<PageRange>? = null
        until { info }
        val output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
            override fun onWriteFinished(pages: Array<PageRange>) { written = pages }
        })
        until { written }
        assertEquals(1, info!!.pageCount)
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        assertEquals(1, Regex("/Type\\s*/Page\\b").findAll(pdf).count())
    }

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
