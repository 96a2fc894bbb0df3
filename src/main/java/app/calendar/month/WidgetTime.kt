/*
 * Groups a widget's time range with its event-creation time values.
 */
package app.calendar.month

import app.calendar.EventTime

data class WidgetTime(
	val begin: Long,
	val end: Long,
	val newEventTime: EventTime,
	val startTimeInMillis: Long,
	val selectedTimeInMillis: Long,
)
