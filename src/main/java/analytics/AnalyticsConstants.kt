package analytics

import app.core.ContextProvider

/**
 * What app/koin/ModuleDefinitions.kt kind 18 gives: the app's widget providers list, the same one
 * the preference screens inject as ContextProvider (the first commit's ButtonClickHandler casts that
 * injected value to AnalyticsConstants and calls getWidgetComponents on it).
 */
object AnalyticsConstants : ContextProvider()
