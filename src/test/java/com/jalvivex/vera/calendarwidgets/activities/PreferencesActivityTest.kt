/*
 * Drives the settings screen under Robolectric: each test starts PreferencesActivity, finds its
 * SettingsFragment, clicks a preference and checks what was stored, broadcast, enabled or
 * launched. Clicks queue work on the paused main looper, so idle() drains it, and idleUntil polls
 * against a deadline where work runs on other threads, such as loading holiday titles or switching
 * widget components. Holiday tests first register the stub calendar provider and insert calendars
 * and events through the content resolver. They then read the filter dialog's rows by laying out
 * its RecyclerView by hand. Widget update broadcasts are gathered from the shadow application and
 * filtered by action.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import app.color.PaletteUtils
import app.palette.ColorPaletteDialog
import app.preferences.SettingsFragment
import com.android.calendar.stub.CalendarProviderStub
import com.jalvivex.colorpicker.ColorPalettePickerSwatch
import com.jalvivex.core.shared.preferences.IntegerListPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {
    /**
     * Both are getters, so each access asks Robolectric for the current application and its
     * default shared preferences instead of keeping one captured when the test class is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Builds the activity through create, start, resume and visible, then drains the main looper
     * so the fragment transaction has committed before the fragment in the main frame is looked
     * up; the cast throws if that fragment is not a SettingsFragment.
     */
    private fun startSettings(): Pair<PreferencesActivity, SettingsFragment> {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        idle()
        val fragment = activity.supportFragmentManager.findFragmentById(
            com.jalvivex.core.presentation.designsystem.R.id.main_frame) as SettingsFragment
        return activity to fragment
    }

    /**
     * Runs every task queued on the paused main looper; clicks and dialogs in these tests take
     * effect only after it runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Pumps the main looper while work on other threads finishes. */
    private fun idleUntil(done: () -> Boolean) {
        // Gives background work ten seconds, draining the looper and sleeping 10 ms between
        // checks; check throws IllegalStateException with "timed out" once the deadline passes.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Flattens a view hierarchy depth first, putting the view before its children, so all<T>() can
     * search a dialog's decor view for widgets of one type.
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()

    private inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()

    /**
     * The shadow application keeps every broadcast sent during the test, so callers compare counts
     * before and after an action; each update intent must name an explicit component or the !!
     * throws.
     */
    private fun updateBroadcasts() = shadowOf(app).broadcastIntents
        .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }.map { it.component!!.className }

    @Test
    fun palettePickedIsStoredAndEveryWidgetIsTold() {
        val (_, fragment) = startSettings()
        fragment.findPreference<androidx.preference.Preference>("preferences_app_palette_theme")!!.performClick()
        idle()
        // The fragment holds the open palette dialog and drops it after a pick, as asserted
        // further down.
        val dialog = fragment.colorPickerDialog!!
        val swatches = (dialog.dialog as AlertDialog).window!!.decorView.all<ColorPalettePickerSwatch>()
        // Sixteen swatches are expected; the one whose theme is 5 is clicked next.
        assertEquals(16, swatches.size)

        swatches.first { it.theme == 5 }.performClick()
        idle()
        assertEquals(5, preferences.getInt("preferences_app_palette_theme", -1))
        val told = updateBroadcasts()
        // The set counts distinct provider classes, so repeated broadcasts to one provider are not
        // counted twice; 15 distinct providers must be told.
        assertEquals(15, told.toSet().size)
        assertTrue("com.jalvivex.calendar.widget.CalendarMonthWidgetProvider4to4" in told)
        assertTrue("com.jalvivex.calendar.widget.CalendarTodayWidgetProvider" in told)
        assertNull(fragment.colorPickerDialog)
        // The app's screens take the palette's theme.
        val (themed, _) = startSettings()
        assertEquals(0xFF4CAF50.toInt(), PaletteUtils.resolveThemeColor(themed, com.google.android.material.R.attr.colorPrimary))

        // "Set to default" stores -1.
        fragment.findPreference<androidx.preference.Preference>("preferences_app_palette_theme")!!.performClick()
        idle()
        (fragment.colorPickerDialog!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(-1, preferences.getInt("preferences_app_palette_theme", 0))
    }

    @Test
    fun widgetsToUseTogglesTheWidgetComponents() {
        val (activity, fragment) = startSettings()
        fragment.findPreference<androidx.preference.Preference>("preferences_widgets")!!.performClick()
        idle()
        // The widget chooser is a plain AlertDialog list, and ShadowDialog returns the most
        // recently shown dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(activity.getString(com.jalvivex.vera.calendarwidgets.R.string.widget_label_month_3x3), list.adapter.getItem(0))
        // Every widget starts checked (enabled); unchecking "Month 4x4" disables only it.
        list.performItemClick(null, 1, 1L)
        // Positive applies the choices; the enabled-state change completes off the main thread, so
        // the test polls until the 4x4 provider reads DISABLED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val pm = activity.packageManager
        val month4x4 = ComponentName(activity, "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider4to4")
        val month3x3 = ComponentName(activity, "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider3to3")
        idleUntil { pm.getComponentEnabledSetting(month4x4) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED }
        // ENABLED, not DEFAULT, is expected for the 3x3 provider that was left checked.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(month3x3))
    }

    @Test
    fun firstDayOfWeekAndSwitchesAreStored() {
        val (_, fragment) = startSettings()
        val firstDay = fragment.findPreference<IntegerListPreference>("preferences_first_day_of_week")!!
        firstDay.performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1L)
        idle()
        // Picking the row at index 1 stores the integer 2, and the summary follows the choice.
        assertEquals(2, preferences.getInt("preferences_first_day_of_week", 0))
        assertEquals("Monday", firstDay.summary.toString())

        // Each click flips a switch from its false default; the values are read without idling the
        // looper, so they must be written during the click itself.
        fragment.findPreference<SwitchPreferenceCompat>("preferences_hide_declined")!!.performClick()
        fragment.findPreference<SwitchPreferenceCompat>("show_week_number")!!.performClick()
        assertTrue(preferences.getBoolean("preferences_hide_declined", false))
        assertTrue(preferences.getBoolean("show_week_number", false))
    }

    /** Registers the calendar provider stand-in and grants its permissions. */
    private fun calendarProvider() {
        // Grants both calendar permissions and registers the stub provider under the authority
        // that CalendarContract URIs use.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
    }

    /** Inserts a calendar of [owner] holding one hour-long event per title and start; returns its id. */
    private fun calendar(name: String, owner: String, vararg events: Pair<String, Long>): Long {
        val resolver = app.contentResolver
        // The new calendar's id is the last path segment of the returned row URI; a null insert
        // result throws.
        val calendarId = resolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, owner)
        })!!.lastPathSegment!!.toLong()
        for ((title, start) in events) {
            resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, calendarId)
                put(CalendarContract.Events.TITLE, title)
                put(CalendarContract.Events.DTSTART, start)
                // Every event ends 3_600_000 ms, exactly one hour, after its start.
                put(CalendarContract.Events.DTEND, start + 3_600_000L)
            })
        }
        return calendarId
    }

    private fun holidayDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The holiday filter dialog's rows as laid out: title and checkbox. */
    private fun holidayRows(): List<Pair<String, CheckBox>> {
        val list = holidayDialog().window!!.decorView.all<RecyclerView>().single()
        // A RecyclerView creates no row views until it is measured and laid out, so each call lays
        // it out at 1000 px wide and up to 2000 px tall; doing this on every call picks up any
        // data that has arrived since.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        // Only direct children of the list count as rows; each row yields the text of its first
        // TextView and its single CheckBox.
        return list.all<ViewGroup>().filter { it.parent === list }
            .map { it.all<TextView>().first().text.toString() to it.all<CheckBox>().single() }
    }

    @Test
    fun holidayFilterStoresTheUncheckedTitles() {
        calendarProvider()
        // A calendar with no events sits beside a holiday calendar whose titles repeat, and the
        // two Christmas events must collapse into one row.
        calendar("Personal", "me@example.com")
        val calendarId = calendar("Holidays in Spain", "en.spain#holiday@group.v.calendar.google.com",
            "Christmas" to 2_000_000L, "New Year" to 1_000_000L, "Christmas" to 3_000_000L)

        val (activity, fragment) = startSettings()
        fragment.findPreference<androidx.preference.Preference>("preferences_holidays_filter")!!.performClick()
        // Titles load off the main thread, so the test polls until two rows exist.
        idleUntil { holidayRows().size == 2 }
        // One row per title, earliest first, all checked.
        assertEquals(listOf("New Year", "Christmas"), holidayRows().map { it.first })
        assertTrue(holidayRows().all { it.second.isChecked })

        // The count taken before the save is subtracted, since updateBroadcasts returns every
        // update sent so far.
        val before = updateBroadcasts().size
        holidayRows().first { it.first == "Christmas" }.second.performClick()
        holidayDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Only the unchecked titles are stored, under a key ending in the calendar id.
        assertEquals("Christmas", preferences.getString("filter_holidays::$calendarId", null))
        // Exactly 15 update broadcasts must follow the single save.
        assertEquals(15, updateBroadcasts().size - before)

        // Opened again, the stored title shows unchecked.
        fragment.findPreference<androidx.preference.Preference>("preferences_holidays_filter")!!.performClick()
        idleUntil { holidayRows().size == 2 }
        // The order is still earliest first, so New Year reads checked and Christmas unchecked.
        assertEquals(listOf(true, false), holidayRows().map { it.second.isChecked })
        activity.finish()
    }

    @Test
    fun holidayFilterStoresTheRowsUncheckedAfterSwitchingCalendar() {
        calendarProvider()
        // Spain lists Epiphany, then Christmas; Italy lists Christmas, St Stephen, then New Year's
        // Eve, each in order of start.
        calendar("Holidays in Spain", "es#holiday@group", "Epiphany" to 1_000_000L, "Christmas" to 2_000_000L)
        val secondId = calendar("Holidays in Italy", "it#holiday@group",
            "Christmas" to 2_000_000L, "St Stephen" to 3_000_000L, "New Year's Eve" to 4_000_000L)

        val (activity, fragment) = startSettings()
        fragment.findPreference<androidx.preference.Preference>("preferences_holidays_filter")!!.performClick()
        idleUntil { holidayRows().size == 2 }
        // Selecting the second spinner entry switches the dialog to the Italian calendar, whose
        // three rows load off the main thread.
        holidayDialog().window!!.decorView.all<android.widget.Spinner>().single().setSelection(1)
        idleUntil { holidayRows().size == 3 }

        // Christmas moved from row 2 to row 1.
        holidayRows().filter { it.first != "St Stephen" }.forEach { it.second.performClick() }
        holidayDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Several titles are joined with "::" in row order and stored only under the calendar
        // shown at save time.
        assertEquals("Christmas::New Year's Eve", preferences.getString("filter_holidays::$secondId", null))
        activity.finish()
    }

    @Test
    fun languageRowOpensTheAppLocaleSettings() {
        val (activity, fragment) = startSettings()
        val language = fragment.findPreference<androidx.preference.Preference>("preferences_app_default_language")!!
        // With no app locale set, the summary reads "System default".
        assertEquals("System default", language.summary.toString())
        language.performClick()
        val started = shadowOf(activity).nextStartedActivity
        // The click opens the system's per-app language screen for a package: URI naming this app.
        assertEquals(android.provider.Settings.ACTION_APP_LOCALE_SETTINGS, started.action)
        assertEquals("package:" + activity.packageName, started.dataString)
    }

    @Test
    fun infoRowOpensTheInfoScreen() {
        val (activity, fragment) = startSettings()
        fragment.findPreference<androidx.preference.Preference>("preferences_info")!!.performClick()
        // Info opens InfoActivity on top of the settings screen, which is not finished.
        assertEquals(InfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(activity.isFinishing)
    }
}
