package F4

// Koin's definition parameters under the minified name app/koin/ModuleDefinitions.kt takes them by.
typealias a_2 = org.koin.core.parameter.ParametersHolder
