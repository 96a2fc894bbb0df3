package I4

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

// Koin's scope under the minified names app/koin/ModuleDefinitions.kt reads it by: a_2 = Scope,
// b(qualifier, parameters, class) = Scope.get(class, qualifier, parameters).
typealias a_2 = Scope

fun a_2.b(qualifier: Qualifier?, parameters: ParametersDefinition?, clazz: KClass<*>): Any =
    get(clazz, qualifier, parameters)
