package app.calendar

/** Filters applied to the events a widget shows. */
class CalendarFilters
