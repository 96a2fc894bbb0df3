package app.calendar.model

/** A day without events in the agenda list, by its Julian [day]. */
class EmptyDayItem(val day: Int)
