/*
 * Supplies the stored Context as a singleton definition body and ignores the scope and parameters.
 * Id 0 casts it to Application, which throws ClassCastException for any other Context.
 */
package app.di2

import android.app.Application
import android.content.Context
import parameter.DefinitionParameters
import scope.KoinScope

class ContextFactory(
    private val context: Context,
    private val id: Int,
) : Function2<KoinScope, DefinitionParameters, Any> {
    override fun invoke(
        single: KoinScope,
        params: DefinitionParameters,
    ): Any =
        when (id) {
            0 -> context as Application
            else -> context
        }
}
