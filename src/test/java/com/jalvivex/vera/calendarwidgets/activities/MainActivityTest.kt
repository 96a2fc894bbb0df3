/*
 * Checks the start screen under Robolectric: its three step texts, its action bar title, and the
 * first-use values it writes into the default shared preferences. It also checks that a later
 * start keeps the stored install day, and that the preferences menu item opens the preferences
 * screen.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.widget.TextView
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.jalvivex.calendarplus.widgets.integration.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every read goes to the application's default preferences, the same ones the
     * activity writes.
     */
    private val preferences
        get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun opensWithTheStepsAndRecordsTheFirstUseOnce() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (id in intArrayOf(R.id.step1, R.id.step2, R.id.step3)) {
            assertTrue(activity.findViewById<TextView>(id).text.isNotEmpty())
        }
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
        assertFalse(preferences.getBoolean("is_first_use", true))
        // The default of 0 would fail this bound, so the assertion proves that the first start
        // wrote an install day.
        assertTrue(preferences.getInt("install_julian_day", 0) > 2440588)

        // A later start leaves the recorded install day as it is.
        preferences.edit().putInt("install_julian_day", 2460000).apply()
        // A second setup must leave the 2460000 written just before it untouched.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(2460000, preferences.getInt("install_julian_day", 0))
    }

    @Test
    fun menuOpensThePreferences() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.preferences)
        assertEquals(PreferencesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
