/*
 * Drives the info screen under Robolectric. It builds the activity and checks its version label
 * and its four list entries. It then clicks each entry in turn and checks what each one starts: a
 * mailto intent, the licence screen whose web view shows the raw licence resource, a new consent
 * lookup, and a view intent for the privacy page. Last, it detaches and reattaches the fragment in
 * the content frame and checks that the list is built again with the same number of items.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import app.consent.ConsentManager
import com.jalvivex.calendarplus.widgets.integration.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {
    @Test
    fun infoItemsStartTheirIntentsAndScreens() {
        // Cleared here so that the later assertNotNull proves the consent click fetched the
        // information, rather than finding a value left over from before.
        ConsentManager.consentInformation = null
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        // Runs the main looper's posted work so the fragment's list and label are filled before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Version:1.0", activity.findViewById<TextView>(R.id.versionLabel).text.toString())
        val list = activity.findViewById<ListView>(android.R.id.list)
        val labels = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.preferences.InfoItem).label }
        assertEquals(listOf("Send feedback", "Open-source licences", "Ad privacy choices", "Privacy policy"), labels)
        val shadow = shadowOf(activity)

        // Each click's intent is taken from the shadow's queue with nextStartedActivity, so the
        // entries must be clicked and checked in this order.
        list.performItemClick(null, 0, 0L)
        assertEquals(Uri.parse("mailto:support@mail.example"), shadow.nextStartedActivity.data)

        list.performItemClick(null, 1, 1L)
        val licences = shadow.nextStartedActivity
        assertEquals(OpenSourceLicenseActivity::class.java.name, licences.component!!.className)
        val page = Robolectric.buildActivity(OpenSourceLicenseActivity::class.java, licences).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = page.window.decorView.findViewById<WebView>(R.id.webView)
        // The web view's load data is Base64-encoded; once decoded it must equal the raw licence
        // resource text character for character.
        val html = String(Base64.decode(shadowOf(webView).lastLoadData.data, Base64.DEFAULT))
        assertEquals(page.resources.openRawResource(R.raw.opensource_license).reader().readText(), html)

        // Consent re-ask: the consent information is fetched again through the consent stand-in.
        list.performItemClick(null, 2, 2L)
        assertNotNull(ConsentManager.consentInformation)

        list.performItemClick(null, 3, 3L)
        val privacy = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertTrue(privacy.data.toString().startsWith("https://www.iubenda.com/privacy-policy/"))

        // The fragment's view made again (detached and attached back) lists the same items.
        val fragments = activity.supportFragmentManager
        val info = fragments.findFragmentById(R.id.content_frame)!!
        fragments.beginTransaction().detach(info).commitNow()
        fragments.beginTransaction().attach(info).commitNow()
        assertEquals(labels.size, activity.findViewById<ListView>(android.R.id.list).adapter?.count)
    }
}
