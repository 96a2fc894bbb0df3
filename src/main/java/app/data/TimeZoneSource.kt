package app.data

/** The time zone the widgets draw in. */
class TimeZoneSource
