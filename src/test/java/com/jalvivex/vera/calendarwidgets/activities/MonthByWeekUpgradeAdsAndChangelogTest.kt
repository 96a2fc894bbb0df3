/*
 * Tests the month settings screen's billing, interstitial pacing and changelog dialog under
 * Robolectric for widget id 9. Setup binds the widget and replaces the BillingManager singleton's
 * client with Store, a BillingClient subclass whose answers the tests control. Store returns OK
 * for each query, reports the purchases in owned, offers one premium product and records every
 * purchase flow started. The ad and billing helpers and the preferences live for the whole
 * process, so @After clears both preference files and no purchase carries into another test.
 * open() returns the activity controller, so a test can pause and resume the screen after changing
 * what the store reports.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import androidx.appcompat.app.AlertDialog
import app.ads.AdManager
import app.ads.BillingManager
import app.calendar.list.WidgetThemeLoader
import changelogui.CalendarWidgetHelper
import com.android.billingclient.api.*
import com.android.calendar.stub.CalendarProviderStub
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5
import com.jalvivex.widgets.presentation.R
import com.michaelflisar.changelog.ChangelogBuilder
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The month settings screen's upgrade (billing), interstitial pacing and "what's new" dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MonthByWeekUpgradeAdsAndChangelogTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = WidgetThemeLoader.getDefaultPreferences()
    private val id = 9

    /** The Play store as the tests set it up: what it answers and which purchase flows were started. */
    private class Store : BillingClient() {
        /**
         * Returned by queryPurchasesAsync; empty until a test marks the purchase as owned.
         */
        var owned = emptyList<Purchase>()
        /**
         * Every BillingFlowParams passed to launchBillingFlow, so a test can count the purchase
         * flows started.
         */
        val flows = mutableListOf<BillingFlowParams>()
        override fun isReady() = true
        /**
         * Answers at once on the caller's thread, with no background delay.
         */
        override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
            listener.onQueryPurchasesResponse(ok, owned)
        override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
            // ProductDetails has no public constructor, so its private one taking the product JSON
            // is opened by reflection. It builds the premium in-app product priced at 1,990,000
            // micros, shown as 1,99 €.
            val details = ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }
                .newInstance("""{"productId":"premium","type":"inapp","title":"Premium","name":"Premium","description":"",
                    "oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"EUR","formattedPrice":"1,99 €"}}""")
            listener.onProductDetailsResponse(ok, listOf(details))
        }
        /**
         * Records the flow and reports OK without opening any UI.
         */
        override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = ok.also { flows += params }
        /**
         * The remaining overrides either answer OK or do nothing, so calling them starts no
         * connection and invokes no listener.
         */
        override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {}
        override fun getConnectionState() = ConnectionState.CONNECTED
        override fun isFeatureSupported(feature: String) = ok
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = ok
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = ok
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = ok
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) {}
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) {}
        override fun endConnection() {}
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) {}
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) {}
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) {}
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) {}
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) {}
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) {}
        override fun startConnection(l: BillingClientStateListener) {}

        companion object {
            /**
             * A single OK result shared by every answer.
             */
            val ok: BillingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        }
    }

    /**
     * Each test instance gets a new Store, so owned and flows start empty in every test.
     */
    private val store = Store()

    @Before
    fun placeMonthWidget() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        val provider = ComponentName(app, CalendarMonthWidgetProvider5to5::class.java)
        val manager = AppWidgetManager.getInstance(app)
        shadowOf(manager).addInstalledProvider(android.appwidget.AppWidgetProviderInfo().apply { this.provider = provider })
        shadowOf(manager).bindAppWidgetId(id, provider)
        prefs.edit().clear().putBoolean("preferences_permissions_notice_confirmed", true).commit()
        // The singleton's client is replaced before each test, so billing calls from the screen
        // reach this test's store.
        BillingManager.instance!!.billingClient = store
    }

    /** The ad and upgrade helpers keep what they looked up for the process: no premium may outlive its test. */
    @After
    fun forgetThePurchase() {
        // Both the app's default preferences and the theme loader's preferences are cleared with
        // commit, so nothing stored here is seen by the next test.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        prefs.edit().clear().commit()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the controller rather than the activity so a test can drive the lifecycle later; the
     * loop below idles every 10 ms for up to 10 seconds until the event list is set.
     */
    private fun open(): ActivityController<MonthByWeekWidgetSettingsActivityImpl> {
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("launchedFromWidget", true)
        val screen = Robolectric.buildActivity(MonthByWeekWidgetSettingsActivityImpl::class.java, intent).setup()
        // its events load in the background
        val end = System.currentTimeMillis() + 10_000
        while (screen.get().eventList == null) {
            idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
        return screen
    }

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        idle()
    }

    @Test
    fun premiumOnlyThemeStaysLockedUntilTheStoreReportsThePurchase() {
        val screen = open()
        val activity = screen.get()
        // Position 3 is the theme this test treats as premium-only.
        activity.binding!!.theme.themeSpinner.setSelection(3)
        idle()
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        idle()
        // unpaid: the upgrade dialog instead of saving; its OK starts the store's purchase flow
        press(ShadowDialog.getLatestDialog() as AlertDialog, DialogInterface.BUTTON_POSITIVE)
        // Exactly one purchase flow was started, the theme key was not written, and the screen is
        // still open.
        assertEquals(1, store.flows.size)
        assertFalse(prefs.contains("appwidget${id}_theme"))
        assertFalse(activity.isFinishing)

        // the store now reports the purchase as owned: back on the screen, the theme is unlocked
        store.owned = listOf(Purchase("""{"productId":"premium","purchaseToken":"t","purchaseState":1,"acknowledged":true}""", ""))
        // After the pause and resume, the upgrade_message toast shows that the screen picked up
        // the owned purchase.
        screen.pause().resume()
        idle()
        assertEquals(app.getString(R.string.upgrade_message), ShadowToast.getTextOfLatestToast())
        activity.findViewById<android.view.View>(R.id.save_button).performClick()
        idle()
        // The same save now writes position 3 as the theme and finishes the screen.
        assertEquals(3, prefs.getInt("appwidget${id}_theme", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun interstitialIsNotShownAgainWithinThePacingTime() {
        val activity = open().get()
        // The AdManager singleton is shared with the activity, so the fields set here are the ones
        // showInterstitialAd reads.
        val ads = AdManager.instance!!
        // a filled interstitial, as the ad network would hand one over
        ads.interstitialAd = object : InterstitialAd() {
            override fun getOnPaidEventListener(): OnPaidEventListener? = null
            override fun setOnPaidEventListener(listener: OnPaidEventListener?) {}
            override fun getFullScreenContentCallback(): FullScreenContentCallback? = null
            override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {}
        }
        ads.adReady = true
        activity.showInterstitialAd()
        // Showing stores the display time under PREF_LAST_AD_DISPLAY_TIME and clears adReady; a
        // positive time proves that the show path ran.
        val shownAt = ads.prefs.getLong(AdManager.PREF_LAST_AD_DISPLAY_TIME, 0L)
        assertTrue(shownAt > 0L)
        assertFalse(ads.adReady)

        // the next ad is ready at once, but the pacing time has not passed: it is kept, not shown
        ads.adReady = true
        // Called straight after the first show, so the pacing time has not passed: adReady stays
        // true and the stored time is unchanged.
        activity.showInterstitialAd()
        assertTrue(ads.adReady)
        assertEquals(shownAt, ads.prefs.getLong(AdManager.PREF_LAST_AD_DISPLAY_TIME, 0L))
    }

    @Test
    fun whatsNewShowsOnceForANewVersionAndItsShareButtonSendsARecommendation() {
        // an older version of the app was used before
        app.getSharedPreferences("com.michaelflisar.changelog", Context.MODE_PRIVATE).edit().putInt("changelogVersion", 0).commit()
        val activity = open().get()
        // The dialog is a fragment added with its class name as the tag; the cast fails if no such
        // fragment exists or if it has another type.
        val dialog = activity.supportFragmentManager.findFragmentByTag(CalendarWidgetHelper::class.java.name) as CalendarWidgetHelper
        // After the process is gone, the dialog's arguments come back from a parcel with the same options.
        val parcel = Parcel.obtain().apply { writeBundle(dialog.requireArguments()); setDataPosition(0) }
        @Suppress("DEPRECATION") val restored = parcel.readBundle(javaClass.classLoader)!!.getParcelable<ChangelogBuilder>("builder")!!
        // The restored builder's c field and the e field of its u must come back as 216 and "b".
        assertEquals(listOf(216, "b"), listOf(restored.c, (restored.u as DefaultAutoVersionNameFormatter).e))
        // Pressing the negative button starts a chooser that wraps a SEND intent; the intent's
        // text ends with the store details link for this package.
        press(dialog.dialog as AlertDialog, DialogInterface.BUTTON_NEGATIVE)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + app.packageName))

        // the second start of the same version shows nothing
        val again = open().get()
        // The stored changelog version now matches the current one, so the second screen adds no
        // dialog fragment.
        assertNull(again.supportFragmentManager.findFragmentByTag(CalendarWidgetHelper::class.java.name))
    }
}
