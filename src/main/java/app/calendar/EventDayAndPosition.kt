package app.calendar

/**
 * Where an event's bar lies in a week row: left and right pixel edges, the first and last Julian
 * day it covers there, and whether it shows at all.
 */
data class EventDayAndPosition(
    val start: Int,
    val end: Int,
    val startDay: Int,
    val endDay: Int,
    val visible: Boolean = true,
)
