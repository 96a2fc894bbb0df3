/*
 * Immutable event record holding times, day numbers, text, color and status; calendarId defaults
 * to 0.
 */
package app.calendar

data class ListEvent(
    val rowId: Int,
    val eventId: Long,
    val allDay: Boolean,
    val start: Long,
    val end: Long,
    val title: String?,
    val location: String?,
    val startDay: Int,
    val endDay: Int,
    val color: Int,
    val selfStatus: Int,
    val calendarId: Long = 0,
)
