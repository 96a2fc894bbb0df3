/*
 * Builds the general settings screen from a preference XML resource and attaches to each
 * interactive preference a SettingsClickListener with its own kind number, which acts back on this
 * fragment. The fragment and the listener share two pieces of state. localeChangePending is set by
 * the language branch and cleared by onResume after it refreshes the summary. colorPickerDialog is
 * created once by the palette branch and then reused. The first-day-of-week list is filled with
 * localized day names and the values 1 to 7, set from the stored integer and given a summary, and
 * two switches are set from stored booleans.
 */
package app.preferences

import android.app.LocaleManager
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import app.core.ContextProvider
import app.palette.ColorPaletteDialog
import app.widget.settings.ConsentFailureHandler
import com.jalvivex.calendarplus.widgets.integration.R
import com.jalvivex.core.shared.preferences.IntegerListPreference
import com.jalvivex.vera.calendarwidgets.activities.PreferencesActivity
import org.koin.android.ext.android.inject
import settings.AppPreferences

/**
 * This Fragment serves as the general settings page.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    val preferences by inject<SharedPreferences>()
    /**
     * Holds the Lazy wrapper itself rather than its value, so the provider is resolved only when
     * value is read.
     */
    val settingsStoreLazy = inject<ContextProvider>()
    var localeChangePending = false
    /**
     * The names run from Sunday to Saturday and pair by index with dayOfWeekValues, so value 1
     * means Sunday and 7 means Saturday.
     */
    private val dayOfWeekEntries by lazy {
        arrayOf(
            getString(R.string.preferences_day_of_week_sunday),
            getString(R.string.preferences_day_of_week_monday),
            getString(R.string.preferences_day_of_week_tuesday),
            getString(R.string.preferences_day_of_week_wednesday),
            getString(R.string.preferences_day_of_week_thursday),
            getString(R.string.preferences_day_of_week_friday),
            getString(R.string.preferences_day_of_week_saturday),
        )
    }

    private val dayOfWeekValues by lazy {
        arrayOf("1", "2", "3", "4", "5", "6", "7")
    }
    /**
     * Stays null until the palette preference is first clicked; SettingsClickListener then creates
     * it and keeps reusing it.
     */
    var colorPickerDialog: ColorPaletteDialog? = null

    override fun onResume() {
        super.onResume()

        val activity = getActivity() as AppCompatActivity?
        activity!!.supportActionBar!!.setTitle(R.string.menu_preferences)

        // The flag is cleared before the summary is refreshed, so each trip to the system language
        // screen causes exactly one re-read.
        if (localeChangePending) {
            localeChangePending = false
            updateLanguageSummary(findPreference("preferences_app_default_language"))
        }
    }

    /**
     * Creates the Preference and accompanying views for this fragment, according to the resources found in the
     * R.xml.general_preferences resource file.
     *
     * @param savedInstanceState The current instance state of this Fragment.
     * @param rootKey The key of the preference screen to show, or null for the root screen.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val xmlId = R.xml.general_preferences
        setPreferencesFromResource(xmlId, rootKey)

        setHasOptionsMenu(true)

        // On API 33 and up the language preference gets its summary and click handler, since
        // LocaleManager and the per-app language screen exist there. On older versions it keeps
        // whatever the XML declares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val languagePref = findPreference<Preference>("preferences_app_default_language")!!
            updateLanguageSummary(languagePref)

            languagePref.onPreferenceClickListener =
                SettingsClickListener(
                    kind = 0,
                    fragment = this,
                )
        }

        findPreference<Preference>("preferences_app_palette_theme")!!.onPreferenceClickListener =
            SettingsClickListener(
                kind = 1,
                fragment = this,
            )

        findPreference<Preference>("preferences_widgets")!!.onPreferenceClickListener =
            SettingsClickListener(
                kind = 2,
                fragment = this,
            )

        val preference1 = findPreference<ListPreference>("preferences_first_day_of_week")!!
        preference1.entries = dayOfWeekEntries
        preference1.entryValues = dayOfWeekValues
        // The stored day is an int that defaults to 1, and its string form is matched against
        // dayOfWeekValues. A stored 2 matches index 1, which is Monday. A value outside 1 to 7
        // leaves dayIndex at 0, which selects Sunday.
        val day = preferences.getInt(preference1.key, 1)
        var dayIndex = 0
        for (i in dayOfWeekValues.indices) {
            if (dayOfWeekValues[i] == day.toString()) {
                dayIndex = i
                break
            }
        }
        findPreference<Preference>("preferences_holidays_filter")?.apply {
            onPreferenceClickListener = SettingsClickListener(kind = 3, fragment = this@SettingsFragment)
        }

        preference1.setValueIndex(dayIndex)
        preference1.onPreferenceChangeListener = PreferencesActivity.permissionHandler
        // The summary receives the stored int when the list is an IntegerListPreference, and the
        // stored string, defaulting to empty, otherwise.
        if (preference1 is IntegerListPreference) {
            ConsentFailureHandler.updateSummary(preference1, AppPreferences.getPreferences(preference1.context).getInt(preference1.key, preference1.value.toInt()))
        } else {
            ConsentFailureHandler.updateSummary(preference1, AppPreferences.getPreferences(preference1.context).getString(preference1.key, ""))
        }

        findPreference<SwitchPreferenceCompat>("preferences_hide_declined")!!.setChecked(
            preferences.getBoolean(findPreference<SwitchPreferenceCompat>("preferences_hide_declined")!!.key, false),
        )

        findPreference<SwitchPreferenceCompat>("show_week_number")!!.setChecked(
            preferences.getBoolean(findPreference<SwitchPreferenceCompat>("show_week_number")!!.key, false),
        )

        findPreference<Preference>("preferences_info")!!.onPreferenceClickListener =
            SettingsClickListener(
                kind = 4,
                fragment = this,
            )
    }

    private fun updateLanguageSummary(preference: Preference?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && preference != null) {
            val localeManager =
                requireActivity().getSystemService(LocaleManager::class.java)
            // Only the first application locale is shown. An empty list means the app follows the
            // system language, and the summary says so.
            val locales = localeManager.applicationLocales
            preference.summary =
                if (locales.size() > 0) {
                    locales[0].displayLanguage
                } else {
                    getString(R.string.system_default)
                }
        }
    }
}
