/*
 * Holds one calendar's provider id and display name for the spinner.
 */
package app.holidays.filter

data class HolidayCalendar(val calendarId: Long, val displayName: String) {

	override fun toString() = "HolidaysCalendar(id=$calendarId, name=$displayName)"
}
