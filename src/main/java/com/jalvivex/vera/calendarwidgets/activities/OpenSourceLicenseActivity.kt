/*
 * Hosts the licences page. onCreate swaps OpenSourceLicenseFragment into the common activity's
 * main frame and turns on the Up arrow with the page title. onOptionsItemSelected answers Up by
 * finishing.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.os.Bundle
import android.view.MenuItem
import app.preferences.OpenSourceLicenseFragment
import com.jalvivex.calendarplus.widgets.integration.R
import com.jalvivex.core.presentation.designsystem.activity.ImmersiveActivityCommon

/** Shows the open-source licences page (OpenSourceLicenseFragment) under the common toolbar. */
class OpenSourceLicenseActivity : ImmersiveActivityCommon() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Replace, not add, so a recreated activity shows one fragment instead of stacking a new
        // one over the restored copy.
        supportFragmentManager
            .beginTransaction()
            .replace(com.jalvivex.core.presentation.designsystem.R.id.main_frame, OpenSourceLicenseFragment())
            .commit()

        // The action bar is null when the theme has none, and then the page shows without Up or a
        // title.
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setTitle(R.string.opensource_license)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes this page.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
