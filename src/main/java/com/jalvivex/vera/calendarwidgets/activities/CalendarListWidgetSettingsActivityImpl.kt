/*
 * Settings screen for the calendar list widget that adds premium gating, purchases and changelog
 * setup on top of its base class. Premium status comes from the lazily injected ConsentProvider.
 * Purchases go through a PremiumManager that is built on first use with this activity as both
 * arguments. That manager is refreshed on each resume and has its listener cleared on destroy, and
 * onPurchaseResult acts on a purchase outcome.
 */
package com.jalvivex.vera.calendarwidgets.activities

import app.ads.PremiumManager
import app.ads.ConsentProvider
import app.ads.LayoutJob
import app.ads.UpgradeDialogHelper
import app.color.PaletteUtils
import com.jalvivex.calendar.widget.CalendarAppWidgetProvider
import com.jalvivex.calendarplus.widgets.integration.R as IntegrationR
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import com.michaelflisar.changelog.ChangelogBuilder
import com.michaelflisar.changelog.classes.ChangelogFilter
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter
import app.premium.PendingActionRunner
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class CalendarListWidgetSettingsActivityImpl : CalendarListWidgetSettingsActivityBase(),
    LayoutJob,
    PendingActionRunner {

    private val upgradeManager =
        inject<ConsentProvider>()

    private val bannerController = lazy { PremiumManager(this, this) }
    private val secondaryController = lazy { get<app.ads.PremiumManager>() }

    /** The text that the share button of app.widget.settings.SettingsDialogClickListener sends. */
    val recommendTextLazy = lazy(app.widget.settings.CalendarListSettingsFactory(this, 1))

    /**
     * Only the target class is set; no action or extras are added here.
     */
    override fun createUpdateIntent(): Intent {
        val intent = Intent()
        intent.setClass(this, CalendarAppWidgetProvider::class.java)
        return intent
    }

    /**
     * Premium users get nothing here; others see the upgrade dialog for this type.
     */
    override fun onTypeSelected(type: Int) {
        if (!isSettingsEnabled()) {
            UpgradeDialogHelper.instance.showUpgradeDialog(this, type)
        }
    }

    override fun isSettingsEnabled(): Boolean {
        return upgradeManager.value.isPremium()
    }

    override fun onSettingsReady() {
        bannerController.value.startPurchase()
    }

    // The upgrade dialog's OK starts the purchase.
    override fun runPendingAction() = onSettingsReady()

    fun refreshBanner() {
        bannerController.value.startPurchase()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that its effect on the activity is in place before the
        // base class sets up.
        PaletteUtils.applyWallpaperTheme(this)

        super.onCreate(savedInstanceState)

        // change log
        val buttonText = if (isSettingsEnabled()) R.string.write_a_review else R.string.upgrade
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
        builder.B = getString(buttonText)
        // When run, this opens the store listing for this package for premium users and starts a
        // purchase otherwise.
        builder.D = {
            if (isSettingsEnabled()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } else {
                bannerController.value.startPurchase()
            }
        }
        builder.w = true
        builder.C = getString(R.string.share_app)
        // Shares a plain-text store link for this package through a chooser.
        builder.E = {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=$packageName"
            )
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_app)))
        }
        builder.F = IntegrationR.raw.changelogs
        builder.a(this)
    }

    override fun onResume() {
        super.onResume()
        bannerController.value.refreshPurchases()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the listener reference held by the manager once the activity is torn down.
        bannerController.value.listener = null
    }

    override fun onPurchaseResult(isPremium: Boolean) {
        // A false result changes nothing; true records premium, tells the user and hides progress.
        if (isPremium) {
            upgradeManager.value.grantPremium()
            Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show()
            hideProgress(true)
        }
    }

}
