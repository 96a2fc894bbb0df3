/*
 * Runs the app's main screen. onCreate asks for a Play review, binds the layout's views into an
 * InstanceRegistry and asks for ad consent when the upgrade check reports false. It then sets
 * palette, night mode and the toolbar, records the install day on first use and tints the app bar.
 * mainBinding is set in onCreate and cleared in onDestroy, and every later read uses `!!`, so
 * those reads only hold between the two. The options menu tints its icons: home finishes, and
 * preferences opens PreferencesActivity. Purchases are refreshed on each resume through a lazily
 * created PremiumManager.
 */
package com.jalvivex.vera.calendarwidgets.activities

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBindings
import app.ads.AdManager
import app.ads.MainConsentHandler
import app.ads.PremiumManager
import app.ads.PrivacyOptionsChecker
import app.ads.UpgradeListener
import app.binding.InstanceRegistry
import app.calendar.CalendarUtils
import app.color.PaletteUtils
import app.compat.NightModeController
import app.consent.ConsentManager
import app.layout.WidgetConfig
import app.premium.PendingActionRunner
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.elevation.SurfaceColors
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.jalvivex.calendarplus.widgets.integration.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.util.Calendar
import java.util.TimeZone
import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity(), UpgradeListener, PendingActionRunner {

    /**
     * Holds the bound views from onCreate until onDestroy; null outside that window.
     */
    private var mainBinding: InstanceRegistry? = null

    private val preferences: Lazy<SharedPreferences> = inject()
    private val purchaseManager: Lazy<PrivacyOptionsChecker> = inject()
    /**
     * Created on first access, which is normally the first onResume, since onCreate never touches
     * it.
     */
    private val youTubeManager: Lazy<PremiumManager> = lazy { PremiumManager(this, this) }
    /**
     * Read once per activity instance; a missing key defaults to true, so a fresh install counts
     * as first use.
     */
    private val firstUseFlag: Lazy<Boolean> = lazy { preferences.value.getBoolean("is_first_use", true) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs on every creation, including recreation after a configuration change; a failed
        // request is silently skipped.
        val reviewManager = ReviewManagerFactory.create(this)
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                reviewManager.launchReviewFlow(this, task.result)
            }
        }

        // Bind main_layout_iframe, failing on the first missing view
        val view: View = layoutInflater.inflate(R.layout.main_layout_iframe, null, false)
        // Updated before each lookup, so when a lookup fails it still names that view; e.g. a
        // missing step2 yields a message naming R.id.step2.
        var missingId = R.id.appbar
        val binding = run bind@{
            val appbarView = ViewBindings.findChildViewById<View>(view, missingId) ?: return@bind null
            val widgetConfig = WidgetConfig.bind(appbarView)
            missingId = R.id.howtouse
            // The text views and container are only looked up to require that they exist; none is
            // kept.
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
            missingId = R.id.step1
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
            missingId = R.id.step2
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
            missingId = R.id.step3
            ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind null
            missingId = R.id.textContainer
            ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind null
            missingId = R.id.youtube_player_container
            val youtubePlayerContainer =
                ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind null
            missingId = R.id.youtube_player_view
            val youtubePlayerView =
                ViewBindings.findChildViewById<YouTubePlayerView>(view, missingId) ?: return@bind null
            // Only the app bar config and the two player views are kept for later use.
            val registry = InstanceRegistry()
            registry.widgetConfig = widgetConfig
            registry.youtubePlayerContainer = youtubePlayerContainer
            registry.youtubePlayerView = youtubePlayerView
            registry
        } ?: throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
        mainBinding = binding
        // The cast requires the layout's root to be a LinearLayout, otherwise a ClassCastException
        // is thrown here.
        setContentView(view as LinearLayout)

        // Ask for ad consent unless the app has been upgraded
        if (!purchaseManager.value.isAvailable()) {
            // Shared ConsentManager fields are filled before the update request starts; the empty
            // failure callback means a failed update is ignored.
            ConsentManager.adManager = AdManager.instance
            val params = ConsentRequestParameters.Builder().build()
            val consentInformation: ConsentInformation =
                UserMessagingPlatform.getConsentInformation(this)
            ConsentManager.consentInformation = consentInformation
            consentInformation.requestConsentInfoUpdate(
                this,
                params,
                MainConsentHandler(this)
            ) { }
        }

        PaletteUtils.applyPaletteTheme(this)

        // Night mode depends on the platform version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NightModeController.applyMode(-1)
        } else {
            NightModeController.applyMode(2)
        }

        // Applies the mode just set immediately; the delegate may recreate the activity if the
        // mode changed.
        delegate.applyDayNight()

        // Makes the bound toolbar the action bar, which onCreateOptionsMenu later inflates into.
        setSupportActionBar((mainBinding!!.widgetConfig as WidgetConfig).toolbar)

        val youtubePlayerView = mainBinding!!
            .youtubePlayerView as YouTubePlayerView

        // The player observes this activity's lifecycle, so it follows its lifecycle events
        // without further calls here.
        lifecycle.addObserver(youtubePlayerView)

        // UTC makes the stored day independent of the device's time zone; later launches skip this
        // block because the flag is written false.
        if (firstUseFlag.value) {
            val julianDay: Int = CalendarUtils.getJulianDay(
                Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            )

            val editor: SharedPreferences.Editor = preferences.value.edit()
            editor.putInt("install_julian_day", julianDay)
            editor.putBoolean("is_first_use", false)
            // apply() writes asynchronously; the next activity instance reads is_first_use as
            // false.
            editor.apply()
        }

        // Tint the app bar with the elevated surface color
        val appBarColor = SurfaceColors.SURFACE_2.getColor(this)
        PaletteUtils.applyAppBarColor(
            this,
            (mainBinding!!.widgetConfig as WidgetConfig).appBar as AppBarLayout,
            appBarColor
        )
        // Uses the same bound app bar plus the player container, so both must come from the
        // binding above.
        PaletteUtils.applyEdgeToEdge(
            this,
            (mainBinding!!.widgetConfig as WidgetConfig).appBar as AppBarLayout,
            mainBinding!!.youtubePlayerContainer as LinearLayout
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        delegate.menuInflater.inflate(R.menu.settings_menu, menu)

        // Resolves colorOnSurface from the current theme, so icons follow the palette applied in
        // onCreate.
        val foreground = PaletteUtils.resolveThemeColor(
            this,
            com.google.android.material.R.attr.colorOnSurface
        )
        val size = menu.size()
        for (i in 0 until size) {
            val icon: Drawable? = menu.getItem(i).icon
            if (icon != null) {
                // Mutating first keeps the color filter off the drawable state shared with other
                // uses of the same resource.
                icon.mutate()
                icon.setColorFilter(foreground, PorterDuff.Mode.SRC_ATOP)
            }
        }

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the binding stops the activity holding its views after destruction; the
        // manager's listener is detached as well.
        mainBinding = null
        youTubeManager.value.listener = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        // Home and preferences are handled here and return true; any other item's result comes
        // from the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        } else if (item.itemId == R.id.preferences) {
            val intent = Intent()
            intent.setClass(this, PreferencesActivity::class.java)
            startActivity(intent)
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from PreferencesActivity.
        youTubeManager.value.refreshPurchases()
    }

    /**
     * These upgrade and purchase callbacks do nothing on this screen.
     */
    override fun onUpgradeRequested() {
    }

    override fun onPurchaseResult(success: Boolean) {
    }

    override fun onRestoreResult(success: Boolean) {
    }
}
