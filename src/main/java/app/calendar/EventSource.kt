package app.calendar

/** Source of the events shown by the list widget: its event repository. */
typealias EventSource = app.data.EventRepository
