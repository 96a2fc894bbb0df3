/*
 * Starts PrivacyPolicyActivity and checks that its content view is a WebView loading the policy
 * page with JavaScript on, and that the action bar shows the Up affordance.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.webkit.WebView
import androidx.appcompat.app.ActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyActivityTest {
    @Test
    fun showsThePolicyPageWithAnUpButton() {
        val activity = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()

        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        assertTrue(content is WebView)
        val webView = content as WebView
        assertEquals("https://www.iubenda.com/privacy-policy/POLICY_ID", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val options = activity.supportActionBar!!.displayOptions
        // Masking with DISPLAY_HOME_AS_UP checks only that flag, so other display options may be
        // set as well.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, options and ActionBar.DISPLAY_HOME_AS_UP)
    }
}
