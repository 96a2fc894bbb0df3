/*
 * Adapts app.locator.ServiceLocator's per-owner scope: koinOf wraps the owner's DataStore scope,
 * and resolve passes its arguments to get reordered as class, qualifier and parameters.
 */
package app.compat

import android.content.ComponentCallbacks
import app.store.DataStore
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

/**
 * app.locator.ServiceLocator as the settings lazies reach Koin by:
 * koinOf(owner).resolve(qualifier, parameters, class).
 */
object ServiceLocator {
    @JvmStatic
    fun koinOf(owner: ComponentCallbacks): Lookup = Lookup(app.locator.ServiceLocator.getScope(owner))

    class Lookup(private val koin: DataStore) {
        fun resolve(qualifier: Qualifier?, parameters: ParametersDefinition?, clazz: KClass<*>): Any? =
            koin.get(clazz, qualifier, parameters)
    }
}
