package data

import android.content.Context

// The classes app/koin/ModuleDefinitions.kt builds, under the package it names them in.
typealias EventRepository = app.data.EventRepository
typealias EventRepository2 = app.data.EventRepository
typealias WidgetDataSource = app.data.WidgetDataSource
typealias WidgetUpdater = app.calendar.widget.WidgetUpdater
typealias DefaultValues = app.data.DefaultValues

// What kinds 20, 25 and 27 give. Nothing registers or looks up these kinds and no code of any
// version reads a member of these classes, so they hold only what kind 20 passes; they stand
// because the first commit's kind lines name them.
// - PrintState(context): the month print's PrintState is app.calendar.month.PrintContext, which the
//   settings screen builds per print from the widget's settings and events, not from Koin.
// - ColorSettings: the holiday filter's ColorSettings (its repository and preferences) is
//   app.calendar.CalendarEventsProvider, built from context, preferences and time zone source and
//   registered by ModuleRegistrar; this argument-less object cannot be that instance.
class PrintState(val context: Context)
object ThemeSettings
object ColorSettings
