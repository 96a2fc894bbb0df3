package repository

// The month widgets' event source under the package app/koin/ModuleDefinitions.kt names it in.
typealias CalendarRepository = app.calendar.data.CalendarRepository
