/*
 * Exercises the month widget's settings screen for widget id 9 under Robolectric with native
 * graphics. It covers saving, loading and deleting a preset through menu dialogs, printing through
 * a shadowed print manager into a one-page PDF, and picking a background image for the preview and
 * for the saved widget. Each test binds the widget in setup and opens the screen with open(),
 * which waits for the event list to load. The helpers idle the main looper after every click so
 * posted work runs before the asserts. The print shadow keeps its jobs in a companion list shared
 * by all tests.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.calendar.cache.AlarmCache
import app.calendar.list.WidgetThemeLoader
import app.calendar.month.CalendarPrintAdapter
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5
import com.jalvivex.widgets.presentation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import host.ShadowPdfDocument
import java.io.File
import org.robolectric.shadows.ShadowDialog

/** The month settings screen's presets, print and background image (its menu and theme tab). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowPdfDocument::class, MonthByWeekSettingsPresetsPrintTest.RecordingPrintManager::class])
class MonthByWeekSettingsPresetsPrintTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The screen and the assertions both read the theme loader's default preferences; setup clears
     * them so no saved widget options carry over between tests.
     */
    private val prefs = WidgetThemeLoader.getDefaultPreferences()
    /**
     * The widget id bound to the month provider in setup; the screen's intent, the preference keys
     * and the bitmap cache all use it.
     */
    private val id = 9

    @Before
    fun placeMonthWidget() {
        // Calendar permissions are granted so the screen can query the calendar provider
        // registered on the next line under the com.android.calendar authority.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        val provider = ComponentName(app, CalendarMonthWidgetProvider5to5::class.java)
        // The provider must be installed before the id can be bound to it; after binding, the
        // shadow manager reports this id as a month widget.
        shadowOf(manager).addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        // Clearing drops whatever an earlier test saved; only the notice-confirmed flag is put
        // back.
        prefs.edit().clear().putBoolean("preferences_permissions_notice_confirmed", true).commit()
        // Called before each test as well as after it, so the cache is empty when this test's
        // screen first asks FileProvider for a URI.
        forgetFileProviderRoots()
    }

    /** FileProvider keeps its roots for the process; every test's app has its own files directory. */
    @After
    fun forgetFileProviderRoots() = org.robolectric.util.ReflectionHelpers
        .getStaticField<HashMap<*, *>>(androidx.core.content.FileProvider::class.java, "sCache").clear()

    /**
     * Polls for up to 10 seconds. Each pass runs the main looper's queued work and returns once
     * done() holds; otherwise it sleeps 10 ms so background threads can progress, and fails with
     * "timed out" when time runs out. Results posted from worker threads only appear after a later
     * idle, which is why a loop is needed.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    private fun open(): MonthByWeekWidgetSettingsActivityImpl {
        // The id selects the widget whose options are loaded, and the flag opens the screen the
        // way the widget itself does, without a configure action.
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("launchedFromWidget", true)
        val activity = Robolectric.buildActivity(MonthByWeekWidgetSettingsActivityImpl::class.java, intent).setup().get()
        // The event list loads off the main thread, so menus are used only after it is set.
        idleUntil { activity.eventList != null }
        return activity
    }

    /**
     * After idling, the most recent dialog is taken as the one this menu item opened, so a test
     * must read each dialog before opening another.
     */
    private fun menu(activity: MonthByWeekWidgetSettingsActivityImpl, item: Int): AlertDialog {
        shadowOf(activity).clickMenuItem(item)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Clicks a dialog button and runs the looper so the button's handler finishes before the
     * asserts.
     */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun presetSavedLoadedAndDeletedRoundTripsTheOptions() {
        val activity = open()
        // Turning week numbers on gives the preset a value that differs from the default, so its
        // round trip can be seen.
        val weekNumbers = activity.binding!!.general.showWeekNumberCheckbox
        weekNumbers.performClick()
        assertTrue(activity.getThemeVO().showWeekNumber)

        val create = menu(activity, R.id.create_preset)
        // OK is fetched once and its enabled state is read again after each text change, because
        // the dialog updates that state as the name changes.
        val ok = create.getButton(DialogInterface.BUTTON_POSITIVE)
        val name = create.findViewById<EditText>(R.id.preset_name_edittext)!!
        // A blank name is refused: OK stays disabled.
        name.setText("  ")
        assertFalse(ok.isEnabled)
        name.setText("Weeks")
        assertTrue(ok.isEnabled)
        press(create, DialogInterface.BUTTON_POSITIVE)
        // Presets are kept in their own preferences; after one save, the names key holds just
        // "Weeks".
        val presets = activity.getPresetPrefs()
        assertEquals("Weeks", presets.getString("month_widget_preset_names", null))
        // After saving, the current preset id is Int.MIN_VALUE, the same number used in the
        // appwidget key prefix that the delete step checks.
        assertEquals(Int.MIN_VALUE, activity.currentPresetId)

        // Turning the option off again means only loading the preset can turn it back on.
        weekNumbers.performClick()
        assertFalse(activity.getThemeVO().showWeekNumber)
        val load = menu(activity, R.id.load)
        // Item 0 is the only saved preset; loading it restores both the theme value and the
        // checkbox, and shows the preset name as the action bar subtitle.
        load.listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.getThemeVO().showWeekNumber)
        assertTrue(weekNumbers.isChecked)
        assertEquals("Weeks", activity.supportActionBar!!.subtitle)

        // Deleting removes the name and every key under the preset's prefix, and sets the current
        // preset id back to 0.
        press(menu(activity, R.id.delete_current_preset), DialogInterface.BUTTON_POSITIVE)
        assertNull(presets.getString("month_widget_preset_names", null))
        assertFalse(presets.all.keys.any { it.startsWith("appwidget${Int.MIN_VALUE}_") })
        assertEquals(0, activity.currentPresetId)
    }

    /** The host's print manager, which records the job handed to it (Robolectric has no print spooler). */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        /**
         * Replaces PrintManager.print: it stores the job name with its adapter and returns null,
         * so the test then drives the adapter's layout and write steps itself.
         */
        @Implementation
        protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += printJobName to documentAdapter
            return null
        }

        companion object {
            /**
             * Shared by every test in the process; the print test clears it before use.
             */
            val jobs = ArrayList<Pair<String, PrintDocumentAdapter>>()
        }
    }

    @Test
    fun printingWritesAOnePagePdfOfTheWidget() {
        RecordingPrintManager.jobs.clear()
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.print)
        // single() fails unless the print menu item handed over exactly one job before returning.
        val (job, adapter) = RecordingPrintManager.jobs.single()
        assertEquals("CalendarWidgetPrint", job)
        // A4 at 96 dpi with no margins fixes the page the adapter lays out.
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 96, 96)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        var info: PrintDocumentInfo? = null
        val laidOut = object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(documentInfo: PrintDocumentInfo, changed: Boolean) { info = documentInfo }
        }
        // Layout reports through the callback, possibly after background work, so the test waits
        // until info is set.
        adapter.onLayout(attributes, attributes, CancellationSignal(), laidOut, Bundle())
        idleUntil { info != null }
        // A failed or cancelled layout leaves no document info: the same attributes are laid out again.
        (adapter as CalendarPrintAdapter).documentInfo = null
        // Reset so that the wait below ends only on the second layout's callback.
        info = null
        adapter.onLayout(attributes, attributes, CancellationSignal(), laidOut, Bundle())
        idleUntil { info != null }
        // The name must be widget_, then digits with dashes, then digits with colons, ending in
        // .pdf.
        assertTrue(info!!.name.matches(Regex("widget_[0-9-]+[0-9:]+\\.pdf")))
        // The PDF is written into a temporary file, opened read-write and passed to onWrite as a
        // file descriptor.
        val file = File.createTempFile("print", ".pdf")
        var written: Array<PageRange>? = null
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE),
            CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<PageRange>) { written = pages }
            })
        idleUntil { written != null }
        // The page count reported at layout must be 1, matching the written file, which must hold
        // exactly one page object.
        assertEquals(1, info!!.pageCount)
        // ISO-8859-1 maps every byte to one char, so the PDF's binary parts read without decoding
        // errors and the text markers can still be matched.
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // The \b stops /Type /Pages from matching, so only page objects are counted.
        assertEquals(1, Regex("/Type\\s*/Page\\b").findAll(pdf).count())
    }

    @Test
    fun pickedImageIsStoredAndBecomesTheTranslucentThemesBackground() {
        // A 40 x 40 PNG filled with a single colour is written to a temp file, to be returned as
        // the picked content.
        val image = File.createTempFile("picked", ".png")
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2196F3.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val activity = open()
        // Theme 7 with the custom background switched on is set through the view model before the
        // pick.
        activity.getThemeViewModel().setTheme(activity.getThemeVO().copy(theme = 7, useCustomBackground = true))
        activity.binding!!.theme.customBackgroundImagePickerButton.performClick()
        // The button asks for content with a for-result start; receiveResult answers that same
        // request with the temp file's URI.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Stored as "<version>:<uri>", the first pick being version 0.
        assertEquals("0:" + Uri.fromFile(image), activity.getThemeVO().blurBackground)
        // The preview bitmap is prepared asynchronously, so the test waits for it and then checks
        // that the preview's background view shows that same bitmap.
        idleUntil { activity.previewBitmap != null }
        val shown = (activity.binding!!.preview.bg.drawable as BitmapDrawable).bitmap
        assertNotNull(shown)
        assertEquals(activity.previewBitmap, shown)
    }

    @Test
    fun savedPickedImageIsCopiedForTheWidgetAndDrawnAsItsBackground() {
        val image = File.createTempFile("picked", ".png")
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        // Premium is marked as purchased in the preferences the screen reads, before the screen
        // opens.
        prefs.edit().putBoolean("premium_upgrade_purchased", true).commit()
        // The widget's cached bitmap is cleared, so the final wait proves that the save produced a
        // new one.
        AlarmCache.putBitmap(id, null)
        val activity = open()
        activity.getThemeViewModel().setTheme(activity.getThemeVO().copy(theme = 7, useCustomBackground = true))
        activity.binding!!.theme.customBackgroundImagePickerButton.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(image)))
        // Saving finishes the screen, possibly after background work, so the test waits for
        // isFinishing.
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        idleUntil { activity.isFinishing }
        // The widget keeps its own copy of the image, not the picked file.
        val stored = prefs.getString("appwidget${id}_blur_background", null)!!
        // The stored value keeps the version-0 prefix but points to a content URI naming this
        // widget's own file; the value itself is the assert message, so a mismatch shows it.
        assertTrue(stored, stored.startsWith("0:content://") && stored.contains("${id}_blurBackground"))
        // The widget's background is drawn asynchronously; the test passes once this id's bitmap
        // appears in the cache.
        idleUntil { AlarmCache.getBitmap(id) != null }
    }
}
