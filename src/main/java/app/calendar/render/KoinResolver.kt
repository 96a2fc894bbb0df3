/*
 * Resolves one dependency from the root scope of the global service locator each time it is
 * invoked, with the id choosing the type. It serves as a lazy initializer, as
 * PaintCache.contextLazy does with id 0.
 */
package app.calendar.render

import android.content.Context
import app.calendar.WidgetConfig
import app.calendar.data.SortOptionsParser
import component.DependencyComponent
import locator.ServiceLocator
import registry.ScopeRegistry
import theme.ThemeInitializer

// The component argument is accepted but not used for the lookup
class KoinResolver(
    component: DependencyComponent,
    private val id: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (id) {
            // Ids 0 and 2 both fetch Context. Any id outside 0 to 3 falls through to WidgetConfig,
            // so a wrong id returns a value of another type instead of failing here.
            0 -> (ServiceLocator.koinContext().scopeRegistry as ScopeRegistry).rootScope.get(null, null, Context::class)
            1 -> (ServiceLocator.koinContext().scopeRegistry as ScopeRegistry).rootScope.get(null, null, SortOptionsParser::class)
            2 -> (ServiceLocator.koinContext().scopeRegistry as ScopeRegistry).rootScope.get(null, null, Context::class)
            3 -> (ServiceLocator.koinContext().scopeRegistry as ScopeRegistry).rootScope.get(null, null, ThemeInitializer::class)
            else -> (ServiceLocator.koinContext().scopeRegistry as ScopeRegistry).rootScope.get(null, null, WidgetConfig::class)
        }
}
