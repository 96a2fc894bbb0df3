/*
 * Coordinates loading and showing of interstitial and app-open ads, gated on a premium check and
 * on consent status from ConsentManager. initAds either performs setup or loads both ad kinds.
 * Setup runs only while adsInitialized is false and ads are allowed: it initializes Mobile Ads on
 * an IO coroutine, applies Remote Config defaults parsed from a bundled XML, then fetches remote
 * values. Load callbacks write results into this object's fields (interstitialAd and adReady,
 * appOpenAd and loadedAtMillis). The show logic reads those fields together with last-display
 * timestamps kept in SharedPreferences.
 */
package app.ads

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import app.consent.ConsentManager
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.lookup.Qualifiers
import app.store.DataStore
import com.PinkiePie
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.android.ump.ConsentInformation
import com.jalvivex.core.monetization.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Implements AdConfigProvider by returning the ServiceLocator data store, and every lazy
 * dependency below is resolved from that store on first read.
 */
public class AdManager : AdConfigProvider {
    /**
     * Set to true by InterstitialLoadCallback when an ad arrives and reset to false after
     * showInterstitialIfDue shows one; while it is true, loadInterstitial does not request another
     * ad.
     */
    var adReady = false
        set(value) {
            field = value
        }

    // Interstitial
    var interstitialAd: InterstitialAd? = null

    // App Open
    var appOpenShowing = false
        set(value) {
            field = value
        }

    companion object {
        /**
         * initAds runs its setup branch only while this is false and ads are allowed.
         */
        var adsInitialized = false

        @Volatile
        @JvmField
        var instance: AdManager? = null
        /**
         * -1 means the interval has not been read yet. The first showInterstitialIfDue call reads
         * it from Remote Config and keeps it for the life of the process, so values activated
         * later are not picked up.
         */
        private var cachedAdInterval: Long = -1L

        /**
         * Returns FirebaseRemoteConfig.getInstance() on every access rather than holding a
         * reference.
         */
        val remoteConfig: FirebaseRemoteConfig
            // Remote config
            get() = FirebaseRemoteConfig.getInstance()

        /**
         * True when the user is not premium; every load path and showInterstitialIfDue check this
         * before doing any work.
         */
        val isAdsAllowed: Boolean
            get() = !adGate.isPremium()

        public fun getInstance(): AdManager? {
            return instance
        }

        /**
         * Names of the qualifiers used to resolve the ad unit IDs from the data store.
         */
        const val INTERSTITIAL_AD_UNIT_ID = "interstitialAdUnitId"
        const val APP_OPEN_AD_UNIT_ID = "appOpenAdUnitId"
        /**
         * SharedPreferences keys holding the epoch-millisecond time each ad kind was last shown; a
         * missing key reads as 0.
         */
        const val PREF_LAST_AD_DISPLAY_TIME = "last_ad_display_time"
        const val PREF_LAST_APP_OPEN_AD_DISPLAY_TIME = "last_app_open_ad_display_time"
        internal const val REMOTE_CONFIG_AD_INTERVAL_PROPERTY = "remoteConfigAdIntervalProperty"

        /**
         * Resolved once, on first use of isAdsAllowed, from the shared data store.
         */
        private val adGate: ConsentProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ServiceLocator.dataStore().get<ConsentProvider>()
        }
    }

    /**
     * Updated by AppLifecycleObserver on every activity start and resume; initAds passes it to
     * loadInterstitial, which needs an Activity.
     */
    public var currentActivity: Activity? = null

    // App Open
    public var appOpenAd: AppOpenAd? = null
    /**
     * Epoch-millisecond time the held app-open ad was loaded, written by AppOpenLoadCallback; an
     * ad older than 4 hours is treated as stale.
     */
    public var loadedAtMillis: Long = 0
    private var appOpenLoadCallback: AppOpenLoadCallback? = null

    private val application: Application by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getAdConfig().get<Application>()
    }
    /**
     * Each ad-unit ID is looked up under its named qualifier the first time it is read, not when
     * the manager is constructed.
     */
    private val interstitialAdUnitId: String by Qualifiers.named(INTERSTITIAL_AD_UNIT_ID).let { qualifier ->
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<String>(qualifier) }
    }
    private val appOpenAdUnitId: String by Qualifiers.named(APP_OPEN_AD_UNIT_ID).let { qualifier ->
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<String>(qualifier) }
    }
    private val debugRewardedAdUnitId: String by Qualifiers.named("debugRewardedAdUnitId").let { qualifier ->
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<String>(qualifier) }
    }
    private val releaseRewardedAdUnitId: String by Qualifiers.named("releaseRewardedAdUnitId").let { qualifier ->
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<String>(qualifier) }
    }
    private val adIntervalProperty: String by Qualifiers.named(REMOTE_CONFIG_AD_INTERVAL_PROPERTY).let { qualifier ->
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<String>(qualifier) }
    }
    val prefs: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getAdConfig().get<SharedPreferences>()
    }

    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the scope or its other
     * jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    fun initAds() {
        if (!adsInitialized && isAdsAllowed) {
            scope.launch {
                // Runs on the IO dispatcher so initialization does not block the calling thread.
                MobileAds.initialize(application, WidgetConfig(this@AdManager))
            }

            // Apply the default remote config settings
            val settings = FirebaseRemoteConfigSettings.Builder().build()
            val settingsConfig = remoteConfig
            settingsConfig.setConfigSettingsAsync(settings)

            // Read the bundled defaults from XML
            val defaultsConfig = remoteConfig
            // Collects key/value text from each entry element of the defaults XML before handing
            // it to Remote Config.
            val defaults = HashMap<String, String>()
            try {
                val resources = application.resources
                if (resources == null) {
                    Log.e(
                        "FirebaseRemoteConfig",
                        "Could not find the resources of the current context while trying to set defaults from an XML."
                    )
                } else {
                    val parser = resources.getXml(R.xml.remote_config_defaults)
                    try {
                    var eventType = parser.eventType
                    var currentTag: String? = null
                    var key: String? = null
                    var value: String? = null
                    // Text is assigned to key or value according to the most recent start tag.
                    // currentTag is cleared at every end tag, so whitespace text between elements
                    // is ignored.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            currentTag = parser.name
                        } else if (eventType == XmlPullParser.END_TAG) {
                            // On </entry>, the pair is stored only if both key and value were
                            // seen; an entry with only a key is skipped with a warning. Both
                            // fields are then reset so they cannot leak into the next entry.
                            if (parser.name == "entry") {
                                if (key != null && value != null) {
                                    defaults[key] = value
                                } else {
                                    Log.w(
                                        "FirebaseRemoteConfig",
                                        "An entry in the defaults XML has an invalid key and/or value tag."
                                    )
                                }
                                key = null
                                value = null
                            }
                            currentTag = null
                        } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                            when (currentTag) {
                                "key" -> key = parser.text
                                "value" -> value = parser.text
                                else -> Log.w(
                                    "FirebaseRemoteConfig",
                                    "Encountered an unexpected tag while parsing the defaults XML."
                                )
                            }
                        }
                        eventType = parser.next()
                    }
                    } finally {
                        // Closes the parser even when parsing throws.
                        parser.close()
                    }
                }
            } catch (e: XmlPullParserException) {
                Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e)
            } catch (e: IOException) {
                Log.e("FirebaseRemoteConfig", "Encountered an error while parsing the defaults XML file.", e)
            }

            // Copied into a HashMap<String, Any> to match the setDefaultsAsync parameter type.
            defaultsConfig.setDefaultsAsync(HashMap<String, Any>(defaults))

            // Fetch the remote values
            remoteConfig.fetchAndActivate().addOnCompleteListener { }
        } else {
            // Reached when setup has already run or ads are disallowed; each load method rechecks
            // isAdsAllowed, so premium users still load nothing.
            loadAppOpenAd()
            loadInterstitial(currentActivity)
        }
    }

    /**
     * Requests an interstitial only when every guard passes: a non-null context, an existing
     * singleton instance, ads allowed, consent NOT_REQUIRED or OBTAINED, and no ad already ready.
     * A null consentInformation matches neither status, so the method returns early.
     */
    fun loadInterstitial(context: Context?) {
        // Do not load ad if there is an unused interstitial ad or if the user opted for premium.
        context ?: return
        getInstance() ?: return

        if (!isAdsAllowed) return

        // Check the current state of the consent form, and only load the ad once the form indicates that ads can be requested
        if (ConsentManager.consentInformation?.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED
            && ConsentManager.consentInformation?.consentStatus != ConsentInformation.ConsentStatus.OBTAINED
        ) return

        if (getInstance()?.adReady == true) return

        // Only Activity contexts get past this point.
        if (context is Activity) {
            val request = AdRequest.Builder().build()
            val adUnitId = interstitialAdUnitId
            val loadCallback = InterstitialLoadCallback()
            PinkiePie.DianePie()
        }
    }

    // App open logic
    fun loadAppOpenAd() {
        // Same consent and premium guards as loadInterstitial. The method then skips loading while
        // a held ad is under 4 hours old (4 × 3,600,000 = 14,400,000 ms).
        if (ConsentManager.consentInformation?.consentStatus != ConsentInformation.ConsentStatus.NOT_REQUIRED &&
            ConsentManager.consentInformation?.consentStatus != ConsentInformation.ConsentStatus.OBTAINED) {
            return
        }
        if (!isAdsAllowed) return
        if ((appOpenAd != null) &&
            (System.currentTimeMillis() - loadedAtMillis < (4L * 3600_000L)) ) {
            return
        }

        // A new callback replaces any previous one and writes the loaded ad back into this
        // manager.
        appOpenLoadCallback = AppOpenLoadCallback(this)
        val request = AdRequest.Builder().build()
        val app = application
        val adUnitId = appOpenAdUnitId
        PinkiePie.DianePie()
    }

    fun showInterstitial(activity: AppCompatActivity) {
        if (adReady) {
            try {
                showInterstitialIfDue(activity, interstitialAd)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Decides whether the held interstitial is due to be shown and, if so, records the display
     * time and clears adReady.
     */
    fun showInterstitialIfDue(
        activity: Activity,
        interstitialAd: InterstitialAd?
    ) {
        val isAllowed = AdManager.isAdsAllowed

        if (cachedAdInterval == -1L) {
            cachedAdInterval = AdManager.remoteConfig.getLong(adIntervalProperty)
        }

        var adIntervalInSeconds = cachedAdInterval
        // A zero or negative interval from Remote Config falls back to 600 seconds.
        if (adIntervalInSeconds <= 0L) {
            adIntervalInSeconds = 600L
        }

        val currentTime = System.currentTimeMillis()
        val lastAdDisplayTime = prefs.getLong(PREF_LAST_AD_DISPLAY_TIME, 0L)
        // With a 600 s interval: last shown 700 s ago, the ad shows. Last shown 400 s ago, 400,000
        // < 600,000, but because it is over 120,000 ms there is a 30% chance (random × 10 < 3).
        // Last shown 90 s ago, it never shows. A missing timestamp reads as 0, so the first ad is
        // due.
        val showAd = (((currentTime - lastAdDisplayTime) >= adIntervalInSeconds * 1000L) ||
                (((currentTime - lastAdDisplayTime) > 120_000L) &&
                        ((Math.random() * 10) < 3)))

        if (isAllowed && interstitialAd != null && adReady && showAd) {
            try {
                PinkiePie.DianePie()

                // This timestamp is written again on dismissal by InterstitialDisplayCallback.
                prefs.edit {
                    putLong(PREF_LAST_AD_DISPLAY_TIME, System.currentTimeMillis())
                }
                // Clearing adReady lets the next loadInterstitial call request a fresh ad.
                adReady = false
            } catch (e: Exception) {
            }
        }
    }
}
