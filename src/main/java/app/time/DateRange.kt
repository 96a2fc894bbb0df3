package app.time

/** A span of time from [start] to [end] (both ends as Calendars where the widgets use it). */
class DateRange<out S, out E>(val start: S, val end: E)
