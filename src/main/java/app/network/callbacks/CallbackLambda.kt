package app.network.callbacks

import A.c_2

/**
 * CallbackLambda is a lambda that notifies the registry's listeners: [function] 0 reports
 * an available network, any other value a lost one.
 */
class CallbackLambda(val registry: c_2, val function: Int) : () -> Unit {
    /**
     * Same dispatch as CallbackRunnable, for places that take a Kotlin function instead of a
     * Runnable.
     */
    override fun invoke() {
        when (function) {
            0 -> registry.e.forEach { it.a() }
            // nothing is done per listener when the network is lost
            else -> registry.e.forEach { _ -> }
        }
    }
}
