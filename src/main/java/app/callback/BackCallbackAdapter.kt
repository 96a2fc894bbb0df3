package app.callback

import S1.b_2
import android.window.OnBackInvokedCallback
import k.B_2

/**
 * [OnBackInvokedCallback] that forwards the back invocation to [target];
 * [kind] selects how the target is invoked.
 */
class BackCallbackAdapter(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) : OnBackInvokedCallback {

    override fun onBackInvoked() {
        // Each kind expects a matching target type; any other pairing throws ClassCastException
        // when back is invoked.
        when (kind) {
            0 -> (target as b_2).b()
            1 -> (target as Runnable).run()
            2 -> (target as () -> Unit).invoke()
            else -> (target as B_2).F()
        }
    }
}
