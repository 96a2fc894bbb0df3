/*
 * Hosts SettingsFragment in main_frame under an action bar with up navigation and the preferences
 * title. When the activity is finishing, onPause shows an interstitial. Permission results go to
 * PermissionHelper with this activity as listener, and a grant swaps in a fresh SettingsFragment.
 * The companion listener sets a list preference's summary to its new entry and accepts the change.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.ads.AdManager
import app.permissions.PermissionResultListener
import app.permissions.util.PermissionHelper
import app.preferences.SettingsFragment
import app.widget.settings.ConsentFailureHandler
import com.jalvivex.calendarplus.widgets.integration.R
import com.jalvivex.core.presentation.designsystem.activity.ImmersiveActivityCommon

class PreferencesActivity : ImmersiveActivityCommon(), PermissionResultListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // replace swaps out whatever main_frame holds, including a fragment restored after
        // recreation.
        val settingsFragment = SettingsFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(com.jalvivex.core.presentation.designsystem.R.id.main_frame, settingsFragment)
            .commit()

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.menu_preferences)
        }
    }

    override fun onPause() {
        super.onPause()

        // isFinishing limits the interstitial to leaving the screen, not to ordinary pauses;
        // nothing shows without an AdManager instance.
        if (isFinishing) {
            AdManager.instance?.showInterstitial(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The superclass sees the result first, then the helper with this activity as the result
        // listener.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>) {
        // A new fragment replaces the current one so the settings are rebuilt after the grant; no
        // back stack entry is added.
        val settingsFragment = SettingsFragment()
        supportFragmentManager.beginTransaction()
            .replace(com.jalvivex.core.presentation.designsystem.R.id.main_frame, settingsFragment)
            .commit()
    }

    /**
     * A denial leaves the screen as it is.
     */
    override fun onPermissionsDenied(perms: List<String?>) {
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            val fm = supportFragmentManager
            val count = fm.backStackEntryCount
            // With back stack entries, up pops one and returns false; with none it finishes the
            // activity and returns true.
            if (count > 0) {
                fm.popBackStack()
                return false
            } else {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** Shows the entry a list preference changes to as its summary, and lets the change happen. */
        @JvmField
        val permissionHandler = Preference.OnPreferenceChangeListener { preference, newValue ->
            ConsentFailureHandler.updateSummary(preference as ListPreference, newValue)
            // Returning true lets the preference store the new value.
            true
        }
    }
}
