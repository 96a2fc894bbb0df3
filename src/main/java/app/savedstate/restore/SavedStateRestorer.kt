/*
 * A saved-state provider with two modes, fixed by the constructor used. The registry constructor
 * keeps an empty string set and registers itself with the registry under the Restarter key. The
 * activity constructor keeps the activity. Mode 0's bundle copies the set under
 * "classes_to_restore", while any other kind returns an empty bundle.
 */
package app.savedstate.restore

import C0.d_2
import C0.e_2
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Saved state provider that either stores the set of classes to restore or saves an
 * activity's state, depending on [kind].
 */
class SavedStateRestorer : d_2 {
    val kind: Int
    val target: Any

    constructor(registry: e_2) {
        this.kind = 0
        this.target = mutableSetOf<String>()
        // kind and target are assigned before this is passed to the registry, so the object is
        // fully set up when handed out.
        registry.c("androidx.savedstate.Restarter", this)
    }

    constructor(activity: AppCompatActivity) {
        this.kind = 1
        this.target = activity
    }

    override fun a(): Bundle {
        when (this.kind) {
            0 -> {
                val bundle = Bundle()
                bundle.putStringArrayList(
                    "classes_to_restore",
                    ArrayList(this.target as MutableSet<String?>)
                )
                return bundle
            }

            else -> {
                // In this mode nothing is written, so the bundle is returned empty.
                val bundle = Bundle()
                (this.target as AppCompatActivity).A().javaClass
                return bundle
            }
        }
    }
}
