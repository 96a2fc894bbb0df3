package analytics

// What app/koin/ModuleDefinitions.kt kind 18 gives; no built screen looks it up yet.
object AnalyticsConstants
