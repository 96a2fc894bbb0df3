package app.koin

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefinitionsModuleTest {
    // Every name the widgets, screens and the ad and billing managers look a value up by resolves in
    // the container the Application starts; the screen and provider names load as classes.
    @Test
    fun everyNamedValueResolves() {
        val koin = GlobalContext.get()
        for (name in listOf("inAppPurchaseProductName", "premiumVersionKey", "interstitialAdUnitId", "appOpenAdUnitId",
                "debugRewardedAdUnitId", "releaseRewardedAdUnitId", "remoteConfigAdIntervalProperty")) {
            assertNotNull(name, koin.get<String>(named(name)))
        }
        for (name in listOf("listWidgetProvider", "todayWidgetProvider", "monthByWeekWidgetConfigureActivity", "dayAndWeekWidgetConfigureActivity",
                "popupEventListActivity")) {
            Class.forName(koin.get<String>(named(name)))
        }
    }
}
