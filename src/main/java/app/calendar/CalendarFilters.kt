package app.calendar

/**
 * Filters applied to the events a widget shows. It holds nothing: the first commit only builds it
 * (ModuleRegistrar's `factory { CalendarFilters() }`) and no code of any version looks it up or
 * reads a member. The filters the widgets apply are read where they are used (CalendarRepository's
 * calendars_to_display and hide_declined, CalendarEventsProvider's holiday titles).
 */
class CalendarFilters
