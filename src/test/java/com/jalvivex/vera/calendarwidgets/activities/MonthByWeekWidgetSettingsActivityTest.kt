/*
 * Tests the month widget's settings screen end to end under Robolectric with native graphics. The
 * tests cover saving and the widget's redrawn RemoteViews, every tab, the size, sort, priority and
 * visible-calendar dialogs, the colour and time pickers, the premium check, the discard prompt on
 * back and cancelling a first configure. Setup binds widget id 9 at a 250 dp square size, clears
 * the shared theme preferences and unregisters the list widget's receiver. Tests add calendars and
 * events through the registered calendar provider and open the screen either as a configure
 * request or from the widget. They wait for background loads with idleUntil.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.graphics.PorterDuffColorFilter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import androidx.appcompat.app.AlertDialog
import app.actions.VisibleCalendarsFragment
import app.calendar.list.WidgetThemeLoader
import com.android.calendar.stub.CalendarProviderStub
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5
import com.jalvivex.colorpicker.ColorPickerFragment
import com.jalvivex.widgets.presentation.R
import com.jalvivex.calendar.widget.CalendarAppWidgetProvider
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MonthByWeekWidgetSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    // The renderer and the screen read the preferences the theme loader keeps for the process.
    private val prefs = WidgetThemeLoader.getDefaultPreferences()
    private val id = 9
    /**
     * A fully opaque green used as the colour-picker choice, which the tests then look for in the
     * stored options and in the drawn header's colour filter.
     */
    private val green = 0xFF00C853.toInt()

    @Before
    fun placeMonthWidget() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        // The home screen knows the provider, so the widget's info names it.
        val provider = ComponentName(app, CalendarMonthWidgetProvider5to5::class.java)
        shadowOf(manager).addInstalledProvider(android.appwidget.AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        // the size a home screen reports for a widget of 4 x 4 cells
        manager.updateAppWidgetOptions(id, android.os.Bundle().apply {
            // All four bounds, the minimum and maximum width and height, are set to 250, so the
            // widget reads the same size whichever bound it uses.
            for (option in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                    AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) putInt(option, 250)
        })
        prefs.edit().clear().putBoolean("preferences_permissions_notice_confirmed", true).commit()
        // Robolectric hands an explicit broadcast to every manifest receiver of its action, where the
        // system delivers it to the addressed provider only: the list provider leaves this widget alone.
        shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is CalendarAppWidgetProvider }
            .forEach { app.unregisterReceiver(it.broadcastReceiver) }
    }

    /**
     * Inserts a calendar with the given display name, then a one-hour event starting now in that
     * calendar, and returns the calendar's id parsed from the last segment of the inserted URI.
     * Each call makes a new calendar, even for a repeated name.
     */
    private fun insertEvent(calendar: String, title: String): Long {
        val calendarId = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, calendar)
        })!!.lastPathSegment!!.toLong()
        val now = System.currentTimeMillis()
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, now)
            put(CalendarContract.Events.DTEND, now + 3_600_000L)
        })
        return calendarId
    }

    /**
     * Polls for up to 10 seconds: it runs the main looper's queued work, checks done(), and sleeps
     * 10 ms between passes so background loads can finish, failing with "timed out" otherwise.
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

    /** Opens the screen as the home screen does (configure) or as the widget's settings button does. */
    private fun open(configure: Boolean): MonthByWeekWidgetSettingsActivityImpl {
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // A configure request carries the configure action; the other path carries the
        // launchedFromWidget extra instead, and never both.
        if (configure) intent.action = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE
        else intent.putExtra("launchedFromWidget", true)
        val activity = Robolectric.buildActivity(MonthByWeekWidgetSettingsActivityImpl::class.java, intent).setup().get()
        // The screen's events load off the main thread, so each test starts only after eventList
        // is set.
        idleUntil { activity.eventList != null }
        return activity
    }

    private fun latestAlertDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the shadow manager's private widgetInfos map and this widget's lastRemoteViews by
     * reflection; the result is null while no views have been sent.
     */
    private fun lastViews(): RemoteViews? {
        val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")
        return ReflectionHelpers.getField<RemoteViews?>(infos[id], "lastRemoteViews")
    }

    /**
     * Clicks a colour panel, finds the picker fragment by its tag, sets its selected colour
     * directly and confirms with OK, so the screen receives the colour as it would from a real
     * pick.
     */
    private fun pickColor(activity: MonthByWeekWidgetSettingsActivityImpl, panel: android.view.View, color: Int) {
        panel.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("ColorPickerDialogFragment") as ColorPickerFragment
        picker.selectedColor = color
        press(picker.dialog as AlertDialog, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun saveOfTwoChangedOptionsWritesThemAndTheWidgetRedrawsWithThem() {
        val activity = open(configure = true)
        // Two options now differ from the defaults: week numbers are on and the header colour is
        // green; saving writes both under this widget's keys.
        activity.binding!!.general.showWeekNumberCheckbox.performClick()
        pickColor(activity, activity.binding!!.theme.headerColorPanel, green)
        activity.findViewById<android.view.View>(R.id.save_button).performClick()

        assertTrue(prefs.getBoolean("appwidget${id}_show_week_number", false))
        assertEquals(green, prefs.getInt("appwidget${id}_header_color", 0))
        // A configure that saves returns RESULT_OK and closes the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // The update sent to the widget's provider redraws it with the week numbers and the colour.
        fun applied() = lastViews()?.let { FrameLayout(app).apply { addView(it.apply(app, this)) } }
        // The update arrives after background rendering, so the test polls until the week-number
        // view exists in the applied layout.
        idleUntil { applied()?.findViewById<android.view.View?>(R.id.weeknumber) != null }
        val root = applied()!!
        assertEquals(android.view.View.VISIBLE, root.findViewById<android.view.View>(R.id.weeknumber).visibility)
        // The header background's tint is a PorterDuffColorFilter whose colour must equal the
        // picked green.
        assertEquals(green, (root.findViewById<ImageView>(R.id.headerBg).colorFilter as PorterDuffColorFilter).color)
        // A completed configure keeps the widget.
        assertNotNull(manager.getAppWidgetInfo(id))
    }

    @Test
    fun everyTabOpensOnAFreshAndOnASavedWidget() {
        // The first pass opens a new widget as a configure request and saves it; the second pass
        // opens the now-saved widget from the widget itself.
        for (saved in listOf(false, true)) {
            val activity = open(configure = !saved)
            val tabs = activity.binding!!.tabLayout
            for (tab in 0 until tabs.tabCount) {
                tabs.getTabAt(tab)!!.select()
                shadowOf(Looper.getMainLooper()).idle()
                // A full measure and layout at 1080 x 1920 puts each tab's views through layout,
                // so a tab that cannot lay out throws here.
                activity.window.decorView.run { measure(1080, 1920); layout(0, 0, 1080, 1920) }
            }
            activity.findViewById<android.view.View>(R.id.save_button).performClick()
        }
        // Both saves went through; the stored wordwrap option is then 5.
        assertEquals(5, prefs.getInt("appwidget${id}_wordwrap_option", -1))
    }

    @Test
    fun saveWithTheMeasureSizeOptionOpensTheWidgetSizeScreen() {
        val activity = open(configure = false)
        // Position 1 of the size spinner is the measure-size choice this test is named for.
        activity.binding!!.advanced.widgetSizeSpinner.setSelection(1)
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        val next = shadowOf(app).nextStartedActivity
        // The started screen must be WidgetSizeTrackActivity and must carry this widget's id.
        assertEquals(WidgetSizeTrackActivity::class.java.name, next.component!!.className)
        assertEquals(id, next.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    }

    @Test
    fun colourAndTimePickersStoreTheirChoice() {
        val activity = open(configure = false)
        pickColor(activity, activity.binding!!.theme.headerColorPanel, green)
        assertEquals(green, activity.getThemeVO().headerColor)
        assertEquals(green, activity.binding!!.theme.headerColorPanel.color)

        // The time picker is found by its tag, its hour and minute are set, and its OK button is
        // clicked, so the screen receives 9:30.
        activity.binding!!.advanced.startHourTextview.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val time = activity.supportFragmentManager.findFragmentByTag("startHourFrag") as MaterialTimePicker
        time.hour = 9
        time.minute = 30
        time.requireView().findViewById<android.view.View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(9, activity.getThemeVO().startHour)
        assertEquals(30, activity.getThemeVO().startMinute)

        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        // Saving writes both picks under the widget's keys.
        assertEquals(green, prefs.getInt("appwidget${id}_header_color", 0))
        assertEquals(9, prefs.getInt("appwidget${id}_start_hour", 0))
    }

    @Test
    fun visibleCalendarsDialogLimitsThePreviewsEvents() {
        // Two calendars with one event each, so hiding one leaves exactly one event in the
        // preview.
        insertEvent("Home", "Dentist")
        insertEvent("Work", "Meeting")
        val activity = open(configure = false)
        assertEquals(setOf("Dentist", "Meeting"), activity.eventList!!.map { it.title }.toSet())

        activity.binding!!.general.calendarsButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("VisibleCalendarsFragment") as VisibleCalendarsFragment
        val dialog = fragment.dialog as AlertDialog
        // Row 1 is one of the two calendars; since only Dentist remains after OK, it is the Work
        // row that was toggled. The preview reloads in the background, hence the wait.
        dialog.listView.performItemClick(null, 1, 1)
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        idleUntil { activity.eventList!!.size == 1 }

        assertEquals("Dentist", activity.eventList!!.single().title)
        // The coordinator's holidays list follows the same filter and holds only Dentist.
        assertEquals(listOf("Dentist"), activity.monthByWeekModelCoordinator.holidays!!.map { it.title })
    }

    @Test
    fun sortAndPriorityDialogsStoreTheirChoice() {
        val home = insertEvent("Home", "Dentist")
        val work = insertEvent("Work", "Meeting")
        val activity = open(configure = false)
        activity.binding!!.advanced.eventSortOrderButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sort = activity.supportFragmentManager.findFragmentByTag("eventSortOrderFragment") as androidx.fragment.app.DialogFragment
        // OK is pressed with nothing changed, so the dialog's initial order is stored; only the
        // ids before each colon are compared, not the directions.
        press(sort.dialog as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        // Stored as SortOptionsParser reads it.
        assertEquals("0:ASCENDING|1:ASCENDING|2:ASCENDING|3:DESCENDING".split("|").map { it.substringBefore(":") },
            activity.getThemeVO().eventSortOrder!!.split("|").map { it.substringBefore(":") })

        activity.binding!!.advanced.calendarsPriorityButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val priority = activity.supportFragmentManager.findFragmentByTag("calendarPriorityFragment") as app.actions.CalendarPriorityDialogFragment
        // The priority list loads off the main thread; the wait needs the fragment to be added and
        // both calendars to be listed.
        idleUntil { priority.isAdded && priority.adapter.items.size == 2 }
        // Reversing the adapter's items in place changes the order the dialog saves on OK.
        priority.adapter.items.reverse()
        press(priority.dialog as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        // Stored as calendar ids joined by commas in the new order, with Work before Home.
        assertEquals("$work,$home", activity.getThemeVO().calendarPriorities)
    }

    @Test
    fun premiumOnlyChoiceOffersTheUpgradeInsteadOfSaving() {
        val activity = open(configure = false)
        // Position 3 is the premium-only theme; with billing reporting no purchase, saving shows
        // the upgrade dialog.
        activity.binding!!.theme.themeSpinner.setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Billing answers unpaid: the upgrade is offered, nothing is saved, the screen stays.
        assertEquals(app.getString(R.string.upgrade), shadowOf(latestAlertDialog()).title.toString()
            .ifEmpty { latestAlertDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() })
        assertFalse(prefs.contains("appwidget${id}_theme"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backWithChangesAsksToDiscardAndWithoutChangesCloses() {
        val activity = open(configure = false)
        // Back on an unchanged screen finishes it at once, with no dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val edited = open(configure = false)
        edited.binding!!.theme.fadeSideMonthsCheckbox.performClick()
        // After one option has changed, back shows the discard dialog instead of finishing.
        edited.onBackPressedDispatcher.onBackPressed()
        assertFalse(edited.isFinishing)
        val dialog = latestAlertDialog()
        assertEquals(app.getString(R.string.discard_widget_changes_title),
            shadowOf(dialog).title.toString().ifEmpty { dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() })
        // The negative button discards the change and finishes the screen.
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(edited.isFinishing)
    }

    /** The home screen's widget host, which records the widget ids deleted through it. */
    @Implements(AppWidgetHost::class)
    class RecordingAppWidgetHost {
        /**
         * Replaces AppWidgetHost.deleteAppWidgetId: it only records the id.
         */
        @Implementation
        protected fun deleteAppWidgetId(appWidgetId: Int) {
            deleted += appWidgetId
        }

        companion object {
            /**
             * Shared across the process; the test that installs this shadow clears it first.
             */
            val deleted = ArrayList<Int>()
        }
    }

    @Test
    @Config(shadows = [RecordingAppWidgetHost::class])
    fun cancellingTheFirstConfigureDeletesTheWidgetId() {
        RecordingAppWidgetHost.deleted.clear()
        // Opened as a first configure, without the launchedFromWidget extra.
        val controller = Robolectric.buildActivity(MonthByWeekWidgetSettingsActivityImpl::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()
        val activity = controller.get()
        // Back then shows a dialog, and its negative button is pressed.
        activity.onBackPressedDispatcher.onBackPressed()
        press(latestAlertDialog(), DialogInterface.BUTTON_NEGATIVE)
        // The controller is paused before the checks; by then the result is RESULT_CANCELED and
        // the host has been asked to delete only this widget's id.
        controller.pause()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(listOf(id), RecordingAppWidgetHost.deleted)
    }
}
