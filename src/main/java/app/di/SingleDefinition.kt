/*
 * Factory function whose const picks what it builds: 0 gives a new WidgetConfig, any other value a
 * WidgetDataLoader; both arguments are ignored.
 */
package app.di

import app.repository.WidgetConfig
import app.repository.WidgetDataLoader
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

class SingleDefinition(arity: Int, val const: Int) : Lambda<Any>(arity), Function2<I4.a_2, F4.a_2, Any> {

    override fun invoke(p1: I4.a_2, p2: F4.a_2): Any {
        return when (const) {
            0 -> WidgetConfig()
            else -> WidgetDataLoader()
        }
    }

}
