/*
 * Extends the month-by-week widget settings screen with a changelog dialog, a purchase flow and
 * interstitial ads. The changelog is shown on every creation; its first button rates the app when
 * isUpgraded is true and starts the purchase otherwise. runPendingAction calls onUpgradeStarted,
 * which sets upgradeRequested; the next onResume clears it and shows an interstitial instead of
 * preloading one. A successful purchase marks the upgrade, shows a toast and calls
 * onStateChanged(true). isUpgraded accepts either the injected checker or hasLegacyUpgrade.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import app.ads.AdManager
import app.ads.PremiumManager
import app.ads.PrivacyOptionsChecker
import app.ads.UpgradeDialogHelper
import app.ads.UpgradeListener
import app.premium.PendingActionRunner
import app.widget.settings.MonthByWeekSettingsFactory
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.michaelflisar.changelog.ChangelogBuilder
import com.michaelflisar.changelog.classes.ChangelogFilter
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter
import org.koin.android.ext.android.inject

class MonthByWeekWidgetSettingsActivityImpl : MonthByWeekWidgetSettingsActivityBase(), UpgradeListener, PendingActionRunner {

    private val upgradeManager: Lazy<PrivacyOptionsChecker> = inject()
    /**
     * Set only through onUpgradeStarted and cleared by the next onResume, so one interstitial
     * follows each started upgrade.
     */
    private var upgradeRequested = false
    private val billingManager: Lazy<PremiumManager> = lazy { PremiumManager(this) }
    private val adsManager: Lazy<AdManager?> = lazy { AdManager.instance }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, including recreation after a configuration change.
        showWhatsNew()
    }

    override fun showWhatsNew() {
        // The label is chosen here when the dialog is built, while the button's action checks
        // isUpgraded again when tapped.
        val stringResId = if (isUpgraded()) {
            R.string.write_a_review
        } else R.string.upgrade

        // Changelog dialog with a review/upgrade button and a share button
        val builder = ChangelogBuilder()
        builder.e = true
        builder.c = 216
        builder.s = ChangelogFilter()
        builder.G = true
        builder.x = true
        builder.y = true
        builder.u = DefaultAutoVersionNameFormatter("b")
        builder.A_3 = getString(android.R.string.ok)
        builder.v = true
        builder.B = getString(stringResId)
        builder.D = {
            if (isUpgraded()) {
                rateThisApp()
            } else {
                upgrade()
            }
        }
        builder.w = true
        builder.C = getString(R.string.share_app)
        builder.E = { shareThisApp() }
        builder.F = com.jalvivex.calendarplus.widgets.integration.R.raw.changelogs
        builder.a(this)
    }

    /** The changelog's rate button: the app's store page. */
    fun rateThisApp() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    }

    /** The changelog's upgrade button starts the purchase. */
    fun upgrade() = runPendingAction()

    /** The changelog's share button: a text recommending the app, with its store link. */
    fun shareThisApp() {
        val shareIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, MonthByWeekSettingsFactory(this, 1).invoke().toString())
        // The chooser lets the user pick the target app, titled with the share label.
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)))
    }

    override fun showInterstitialAd() {
        // Does nothing when no AdManager instance exists.
        AdManager.instance?.showInterstitial(this)
    }

    /**
     * Starts the purchase directly, without onUpgradeStarted, so no interstitial follows on this
     * path.
     */
    override fun onPurchaseRequested() {
        billingManager.value.startPurchase()
    }

    override fun onUpgradeRequested() {
        billingManager.value.startPurchase()
    }

    override fun onPurchaseResult(success: Boolean) {
        // A failed purchase changes nothing; success records the upgrade before the base class is
        // told the state changed.
        if (success) {
            upgradeManager.value.markUpgraded()
            Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show()
            onStateChanged(true)
        }
    }

    override fun showUpgradeDialog(activity: Activity) {
        UpgradeDialogHelper.showUpgradeDialog(
            activity,
            com.jalvivex.calendarplus.widgets.integration.R.string.want_to_upgrade
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager.value.listener = null
    }

    override fun onResume() {
        super.onResume()
        // Purchases are refreshed on every resume before the ad decision below.
        billingManager.value.refreshPurchases()

        // After a started upgrade the interstitial is shown once; otherwise one is preloaded for
        // later.
        if (upgradeRequested) {
            upgradeRequested = false
            showInterstitialAd()
        } else {
            AdManager.instance?.loadInterstitial(this)
        }
    }

    override fun showUpgradeDialogWith(activity: Activity, messageId: Int) {
        UpgradeDialogHelper.showUpgradeDialog(activity, messageId)
    }

    override fun isUpgraded(): Boolean {
        // The checker wins when true; otherwise hasLegacyUpgrade decides.
        return if (upgradeManager.value.isAvailable()) {
            true
        } else {
            hasLegacyUpgrade()
        }
    }

    override fun onUpgradeStarted() {
        super.onUpgradeStarted()
        // Set after the base class handles the start, for the next onResume to consume.
        upgradeRequested = true
    }

    // The upgrade dialog's OK starts the purchase.
    override fun runPendingAction() {
        onUpgradeStarted()
        billingManager.value.startPurchase()
    }

    // A premium-only option was chosen without the upgrade: the upgrade is offered.
    override fun onActivityReady(activity: Activity) {
        showUpgradeDialogWith(activity, R.string.want_to_upgrade_before_finish)
    }

    override fun updateWidget(activity: Activity, widgetId: Int) {
        // The widget id is not passed on; the update goes through sendWidgetUpdate.
        sendWidgetUpdate()
    }

    override fun prepareSettings() {
        populateFromTheme(getThemeVO())
    }

    override fun refreshLoader() {
        scheduleAlarm()
    }
}
