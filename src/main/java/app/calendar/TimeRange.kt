package app.calendar

/** The millis an event segment covers on one day of the grid. */
class TimeRange {
    var startTime: Long = 0
    var endTime: Long = 0
    val start get() = startTime
    val end get() = endTime
}
