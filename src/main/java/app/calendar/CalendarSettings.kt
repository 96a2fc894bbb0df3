package app.calendar

/** Calendar display settings shared by the widgets. */
class CalendarSettings
