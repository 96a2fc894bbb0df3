package app.network.callbacks

import A.c_2

/**
 * CallbackRunnable is a [Runnable] that notifies the registry's listeners: [function] 0 reports
 * an available network, any other value a lost one.
 */
class CallbackRunnable(val registry: c_2, val function: Int) :
    Runnable {
    /**
     * The listener set is read when this runs, not when it is posted.
     */
    override fun run() {
        when (function) {
            0 -> registry.e.forEach { it.a() }
            // nothing is done per listener when the network is lost
            else -> registry.e.forEach { _ -> }
        }
    }
}
