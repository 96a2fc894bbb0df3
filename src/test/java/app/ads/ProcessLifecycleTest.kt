package app.ads

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.android.billingclient.api.BillingClient
import com.jalvivex.vera.calendarwidgets.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The manifest's startup provider starts the process lifecycle that BillingManager and the app-open
 * ad observer are registered with. Robolectric does not install manifest providers, so the test does
 * it as the host would; androidx.startup runs an initializer once per process, so this is the only
 * test that does.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessLifecycleTest {
    @Test
    fun startupProviderStartsProcessLifecycleAndBilling() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalvivex.vera.calendarplus.widgets.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().lifecycle.currentState)
        // Built on ON_CREATE; with no Play store it stays disconnected, and no app-open ad fills.
        val client = BillingManager.instance!!.billingClient
        assertFalse(client.isReady)
        assertEquals(BillingClient.ConnectionState.DISCONNECTED, client.connectionState)
        assertNull(AdManager.instance!!.appOpenAd)
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
    }
}
