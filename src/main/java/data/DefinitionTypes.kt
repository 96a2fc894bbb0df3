package data

import android.content.Context

// The classes app/koin/ModuleDefinitions.kt builds, under the package it names them in.
typealias EventRepository = app.data.EventRepository
typealias EventRepository2 = app.data.EventRepository
typealias WidgetDataSource = app.data.WidgetDataSource
typealias WidgetUpdater = app.calendar.widget.WidgetUpdater
typealias DefaultValues = app.data.DefaultValues

// What kinds 20, 25 and 27 give; no built screen looks them up yet, so they hold nothing yet.
class PrintState(val context: Context)
object ThemeSettings
object ColorSettings
