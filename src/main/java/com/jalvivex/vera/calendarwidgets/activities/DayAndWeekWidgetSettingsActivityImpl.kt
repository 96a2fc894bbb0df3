/*
 * Settings screen for the day-and-week widget that layers premium checks, purchases, interstitial
 * ads, changelog setup and a widget refresh broadcast over its base class. Premium status comes
 * from the injected ConsentProvider and gates both presets and the upgrade dialog. Purchases run
 * through a lazily made PremiumManager tied to this activity. A pendingReload flag set on pause
 * makes the next resume show an interstitial instead of loading one. Saving the widget broadcasts
 * an update to its provider.
 */
package com.jalvivex.vera.calendarwidgets.activities

import app.ads.AdManager
import app.ads.ConsentProvider
import app.ads.LayoutJob
import app.ads.PremiumManager
import app.ads.UpgradeDialogHelper
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.jalvivex.calendar.widget.DayAndWeekWidgetProvider4to4
import com.jalvivex.calendarplus.widgets.integration.R
import com.jalvivex.widgets.presentation.R as PresentationR
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.michaelflisar.changelog.ChangelogBuilder
import com.michaelflisar.changelog.classes.ChangelogFilter
import com.michaelflisar.changelog.classes.DefaultAutoVersionNameFormatter
import app.premium.PendingActionRunner
import org.koin.android.ext.android.inject

class DayAndWeekWidgetSettingsActivityImpl : DayAndWeekWidgetSettingsActivityBase(), LayoutJob,
    PendingActionRunner {

    private val upgradeManager =
        inject<ConsentProvider>()

    private val bannerController = lazy { PremiumManager(this, this) }
    private val secondaryController = lazy { PremiumManager(this, this) }

    private var pendingReload = false

    /** The text that the share button of app.widget.settings.DialogClickListener sends. */
    val recommendTextLazy = lazy(app.widget.settings.DayAndWeekSettingsFactory(this, 1))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the changelog setup follows the base class setup.
        showChangelog()
    }

    /**
     * Example: a free user with theme and scheme 0, all three panel colors at Int.MIN_VALUE and
     * both tap actions 0 gets true. The same user with scheme 1 gets false, while a premium user
     * always gets true. binding must already be set, or the !! throws.
     */
    override fun isPresetAllowed(): Boolean {
        val isPremium = isPremium()
        // Any of these settings is only available in the premium version
        val changedPremiumSettings: Boolean =
            currentTheme.theme > 0 || currentTheme.scheme > 0
                || binding!!.colorPanels.headerTextColorPanel.color != Int.MIN_VALUE
                || binding!!.colorPanels.eventColorPanel.color != Int.MIN_VALUE
                || binding!!.colorPanels.headerColorPanel.color != Int.MIN_VALUE
                || currentTheme.eventDayTapAction > 0 || currentTheme.emptyCellTapAction > 0

        return isPremium || !changedPremiumSettings
    }

    override fun showUpgradeDialog(featureStringId: Int) {
        if (!isPremium()) {
            UpgradeDialogHelper.instance.showUpgradeDialog(this, featureStringId)
        }
    }

    override fun isPremium(): Boolean {
        return upgradeManager.value.isPremium()
    }

    override fun refreshBanner() {
        bannerController.value.startPurchase()
    }

    override fun refreshBanner2() {
        bannerController.value.startPurchase()
    }

    // The upgrade dialog's OK starts the purchase.
    override fun runPendingAction() = refreshBanner()

    override fun onPurchaseResult(isPremium: Boolean) {
        if (isPremium) {
            upgradeManager.value.grantPremium()
            Toast.makeText(this, R.string.upgrade_message, Toast.LENGTH_LONG).show()
            hideProgress(true)
        }
    }

    override fun onPauseActivity() {
        super.onPauseActivity()
        // Marks that the next onResume should show the interstitial rather than load one.
        pendingReload = true
    }

    override fun onResume() {
        super.onResume()

        bannerController.value.refreshPurchases()

        // Trace: the first resume after create loads an interstitial. After onPauseActivity, the
        // next resume clears the flag and shows it via reloadWidget. With no AdManager instance,
        // neither path does anything.
        if (pendingReload) {
            pendingReload = false
            reloadWidget()
        } else {
            AdManager.instance?.loadInterstitial(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the manager's listener reference after the base teardown.
        bannerController.value.listener = null
    }

    override fun reloadWidget() {
        AdManager.instance?.showInterstitial(this)
    }

    override fun onWidgetSaved() {
        // Ask the widget provider to redraw this widget
        val updateIntent = Intent()
        // A custom action rather than ACTION_APPWIDGET_UPDATE, with this widget's id as the only
        // extra.
        updateIntent.action = "com.jalvivex.vera.calendarplus.widgets.APPWIDGET_UPDATE"
        updateIntent.setClass(this, DayAndWeekWidgetProvider4to4::class.java)
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        sendBroadcast(updateIntent)
    }

    override fun showChangelog() {
        val buttonText =
            if (isPremium()) PresentationR.string.write_a_review else PresentationR.string.upgrade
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
        builder.D = {
            if (isPremium()) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } else {
                bannerController.value.startPurchase()
            }
        }
        builder.w = true
        builder.C = getString(PresentationR.string.share_app)
        // Shares a plain-text store link for this package through a chooser.
        builder.E = {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=$packageName"
            )
            startActivity(Intent.createChooser(shareIntent, getString(PresentationR.string.share_app)))
        }
        // Changelog entries come from the integration module's raw resource.
        builder.F = R.raw.changelogs
        builder.a(this)
    }

    companion object {
        /** The constant ButtonClickHandler kind 2 reads first (it uses no value of it). */
        const val DEFAULT_FLAG = 0
    }
}
