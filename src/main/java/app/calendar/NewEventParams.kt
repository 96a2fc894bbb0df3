/*
 * Start time in milliseconds, integer duration and timezone for a new event.
 */
package app.calendar

data class NewEventParams(
    val startTimeInMillis: Long,
    val duration: Int,
    val timezone: String
)
