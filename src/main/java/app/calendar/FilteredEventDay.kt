package app.calendar

/** The Julian days of an event left after cutting the days outside the visible hours. */
data class FilteredEventDay(val startDay: Int = 0, val endDay: Int = 0, val isValid: Boolean = true)
