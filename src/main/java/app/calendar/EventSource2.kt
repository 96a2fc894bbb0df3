package app.calendar

/** Source of the events shown by the month widgets: their calendar repository. */
typealias EventSource2 = app.calendar.data.CalendarRepository
