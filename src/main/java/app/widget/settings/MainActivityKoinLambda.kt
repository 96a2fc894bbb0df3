/*
 * When invoked, resolves a main-activity dependency through the activity's Koin lookup: kind 0
 * yields SharedPreferences, any other kind a ConsentProvider. The preferences getter below builds
 * a new lazy on every read, so each read of it resolves kind 0 afresh instead of reusing an
 * earlier result.
 */
package app.widget.settings

import android.content.SharedPreferences
import com.jalvivex.vera.calendarwidgets.activities.MainActivity
import app.ads.ConsentProvider
import app.compat.ServiceLocator

class MainActivityKoinLambda(
    val activity: MainActivity,
    val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> ServiceLocator.koinOf(activity).resolve(
                null,
                null,
                SharedPreferences::class
            )
            else -> ServiceLocator.koinOf(activity).resolve(
                null,
                null,
                ConsentProvider::class
            )
        }
    }
}

/** The activity's Koin preferences, as MainActivityFactory reads them (MainActivity keeps its own lazy private). */
@Suppress("UNCHECKED_CAST")
val MainActivity.preferences: Lazy<SharedPreferences>
    get() = lazy(MainActivityKoinLambda(this, 0)) as Lazy<SharedPreferences>
