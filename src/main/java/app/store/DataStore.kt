package app.store

/** The app's dependency container (Koin), from which services are looked up by type and name. */
typealias DataStore = org.koin.core.Koin
