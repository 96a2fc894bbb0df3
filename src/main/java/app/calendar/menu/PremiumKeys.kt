package app.calendar.menu

// What app/koin/ModuleDefinitions.kt kind 17 gives; no built screen looks it up yet.
object PremiumKeys
