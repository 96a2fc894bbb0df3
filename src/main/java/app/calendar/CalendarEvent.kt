package app.calendar

/**
 * One event instance of the device's calendar provider, as the widgets draw and list it. Times are
 * millis; startDay and endDay are Julian days in the widget's time zone.
 */
class CalendarEvent(
    var id: Long = 0,
    var eventId: Long = 0,
    var calendarId: Long = 0,
    var title: String? = null,
    var location: String? = null,
    var startMillis: Long = 0,
    var endMillis: Long = 0,
    var startDay: Int = 0,
    var endDay: Int = 0,
    var isAllDay: Boolean = false,
    var color: Int = 0,
    var selfAttendeeStatus: Int = 0,
    var ownerAccount: String? = null,
    var organizer: String? = null,
    var accessLevel: Int = 0,
    var timeZoneId: String? = null,
    var rrule: String? = null,
) {
    val begin get() = startMillis
    val end get() = endMillis
    val status get() = selfAttendeeStatus
    @JvmName("isAllDayEvent") fun isAllDay() = isAllDay
}
