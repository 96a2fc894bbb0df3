package app.data

/**
 * Default values of the widget settings: app/koin/ModuleDefinitions.kt kind 26, registered by type
 * in ModuleRegistrar's definitionsModule as the first commit's `single { DefaultValues() }` did. No
 * code of any version looks it up or reads a member, so it holds nothing; the settings' defaults
 * are written where each key is read (WidgetThemeLoader and the settings screens).
 */
object DefaultValues
