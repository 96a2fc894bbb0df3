/*
 * Drives the list widget's settings screen against a stub calendar provider that holds one event
 * tomorrow, with widget 9 bound to the list widget provider. The tests check several things:
 * opening records the widget as set up; back or a missing widget id closes the screen; the preview
 * follows the chosen options; saving writes them to id-keyed preferences and sends an update that
 * redraws the widget; and the visible-calendars dialog filters both the preview and the saved
 * options. rows waits for the preview's background load before it reads any texts.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import colorpicker.ColorPickerDialogFragment
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.calendar.widget.CalendarAppWidgetProvider
import com.jalvivex.widgets.presentation.R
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

/** The list widget's settings screen, opened as the home screen's configure step. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CalendarListWidgetSettingsActivityImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The widget id that appears in every preference key the tests read, such as appwidget9_theme.
     */
    private val id = 9

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, CalendarAppWidgetProvider::class.java))
        // Every test starts with this one event, so the preview first shows two rows with the
        // event second.
        insert("Dentist", "Home")
    }

    /**
     * Adds a calendar with the given display name and one hour-long event in it. It returns the
     * calendar's id, which is the last segment of the inserted row's URI.
     */
    private fun insert(title: String, name: String): String {
        val calendar = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
        })!!.lastPathSegment!!
        // tomorrow at 10:00
        val start = Calendar.getInstance().apply {
            // Only the day, hour and minute are set, so the seconds and milliseconds keep the
            // current time's values.
            add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0)
        }.timeInMillis
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar); put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start); put(CalendarContract.Events.DTEND, start + 3_600_000)
        })
        return calendar
    }

    private fun open(): CalendarListWidgetSettingsActivityImpl {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .setClass(app, CalendarListWidgetSettingsActivityImpl::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        // setup() takes the activity through create, start and resume, so its views are bound when
        // this returns.
        return Robolectric.buildActivity(CalendarListWidgetSettingsActivityImpl::class.java, intent).setup().get()
    }

    @Test
    fun openingMarksItsWidgetSetUpAndWithoutAWidgetIdCloses() {
        open()
        assertTrue(prefs.getBoolean("appwidget${id}_settings_initalized", false))
        // Without EXTRA_APPWIDGET_ID the screen must finish during setup.
        val intent = Intent(app, CalendarListWidgetSettingsActivityImpl::class.java)
        assertTrue(Robolectric.buildActivity(CalendarListWidgetSettingsActivityImpl::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun backWithNothingChangedClosesFromTheWidgetsSettingsButton() {
        val intent = Intent(app, CalendarListWidgetSettingsActivityImpl::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("launchedFromWidget", true)
        val activity = Robolectric.buildActivity(CalendarListWidgetSettingsActivityImpl::class.java, intent).setup().get()
        // Waits for the preview to load, so back is pressed on a fully set-up screen.
        rows(activity, 2)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /** Idles the main looper until the preview list shows [count] rows (its events load in the background). */
    private fun rows(activity: CalendarListWidgetSettingsActivityImpl, count: Int): List<String> {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // The list is ready only when the adapter has exactly count rows and the widget
            // state's agenda data has loaded.
            val adapter = activity.binding!!.preview.eventsList.adapter
            if (adapter != null && adapter.count == count && activity.widgetState!!.agendaData != null) {
                val list = activity.binding!!.preview.eventsList
                // Builds each row through the adapter and takes its title text, or its date text
                // when it has no title. Rows with neither are dropped, so the result can be
                // shorter than count, and positions in it can differ from adapter positions.
                return (0 until count).map { adapter.getView(it, null, list) }
                    .mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() ?: it.findViewById<TextView>(R.id.date)?.text?.toString() }
            }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun previewShowsTheEventsAndSaveWritesTheOptionsAndRedrawsTheWidget() {
        val activity = open()
        assertEquals("Dentist", rows(activity, 2)[1])

        val binding = activity.binding!!
        // Theme 2, type 1, title size 18 and empty days on are the values later checked in the
        // saved preferences.
        binding.themeSpinner.setSelection(2)
        binding.typeSpinner.setSelection(1)
        binding.titleSizeSeekBar.progress = 18
        binding.showEmptyDaysCheckbox.isChecked = true
        shadowOf(Looper.getMainLooper()).idle()
        // 2 weeks shown with empty days: a header and an event or empty-day row for each day (texts of
        // the headers and events)
        val shown = rows(activity, 2 * 14)
        assertEquals(app.getString(R.string.today), shown[0])
        assertEquals("Dentist", shown[2])

        // Opens the picker for the date colour panel; choosing red and confirming must set the
        // date colour that is saved below.
        activity.showColorPicker(binding.dateColorPanel)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("ColorPickerDialogFragment") as ColorPickerDialogFragment
        picker.colorPicker.setColor(Color.RED)
        (picker.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The app bar's action button saves; the screen must then finish with RESULT_OK, having
        // written each changed option under the widget's keys.
        binding.appbar.actionButton!!.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(2, prefs.getInt("appwidget${id}_theme", -1))
        assertEquals(1, prefs.getInt("appwidget${id}_type", -1))
        assertEquals(18, prefs.getInt("appwidget${id}_title_size", -1))
        assertTrue(prefs.getBoolean("appwidget${id}_show_empty_days", false))
        assertEquals(Color.RED, prefs.getInt("appwidget${id}_date_color", 0))

        // the update the screen sends redraws the widget with the saved options
        val update = shadowOf(app).broadcastIntents.single { it.component?.className == CalendarAppWidgetProvider::class.java.name }
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        CalendarAppWidgetProvider().onReceive(app, update)
        // Reads the redrawn views back from the shadow manager's private per-widget state and
        // inflates them to check the date colour.
        val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")
        val views = ReflectionHelpers.getField<RemoteViews>(infos[id], "lastRemoteViews")
        val widget = views.apply(app, FrameLayout(app))
        assertEquals(Color.RED, widget.findViewById<TextView>(R.id.date).currentTextColor)
    }

    @Test
    fun visibleCalendarsChosenInTheDialog() {
        val work = insert("Review", "Work")
        val activity = open()
        // With the Work calendar's event added, the preview has three rows.
        assertEquals(3, rows(activity, 3).size)
        activity.binding!!.calendarsToDisplayButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag("VisibleCalendarsFragment") as DialogFragment).dialog as AlertDialog
        // Walks the dialog's views level by level, each level being the children of the one
        // before, until a level is empty. It takes the first ListView it finds.
        val list = dialog.findViewById<View>(android.R.id.content)!!.let { root ->
            generateSequence(listOf<View>(root)) { views -> views.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                .flatten().filterIsInstance<ListView>().first()
        }
        // "Home" is unchecked, "Work" stays
        list.performItemClick(list, 0, 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only Work's event remains, so the preview drops to two rows with Review second.
        assertEquals("Review", rows(activity, 2)[1])
        activity.binding!!.appbar.actionButton!!.performClick()
        // The saved calendar list must be exactly the Work calendar's id.
        assertEquals(work, prefs.getString("appwidget${id}_calendars_to_display", null))
    }
}
