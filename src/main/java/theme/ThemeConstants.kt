package theme

// What app/koin/ModuleDefinitions.kt kind 19 gives; no built screen looks it up yet.
object ThemeConstants
