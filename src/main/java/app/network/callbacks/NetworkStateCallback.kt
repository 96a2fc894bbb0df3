package app.network.callbacks

import A.c_2
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper

/**
 * NetworkStateCallback implements [ConnectivityManager.NetworkCallback] to
 * receive notifications about network state changes.
 */
class NetworkStateCallback(val registry: c_2) :
    ConnectivityManager.NetworkCallback() {
    /**
     * Connectivity callbacks arrive off the main thread. Posting here runs listeners on the main
     * thread, in the order the events arrived.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Called when a network is available.
     */
    override fun onAvailable(network: Network) {
        handler.post(CallbackRunnable(registry, 0))
    }

    /**
     * Called when a network becomes disconnected or otherwise no longer
     * satisfies the listener's request.
     */
    override fun onLost(network: Network) {
        handler.post(CallbackRunnable(registry, 1))
    }
}
