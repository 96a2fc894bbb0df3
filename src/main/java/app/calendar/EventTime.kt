/*
 * Builds an event's start and end Calendar in a named time zone from a start instant and a
 * duration in minutes. Both calendars are lateinit, so setEventTime must run before any getter or
 * isAllDay caller reads them. A duration of exactly one day snaps the event to its whole day.
 * Otherwise the date of startTime is kept, the clock time comes from the current time rounded up,
 * and the end is the start plus the duration, or one hour when the duration is not positive.
 */
package app.calendar

import app.util.hourOfDay
import app.util.minute
import app.util.toEndOfDay
import app.util.toStartOfDay
import java.util.Calendar
import java.util.TimeZone

class EventTime {
    lateinit var eventStartCalendar: Calendar
    lateinit var eventEndCalendar: Calendar
        private set

    var durationMillis: Long = 0

    fun getEndTimeInMillis() = eventEndCalendar.timeInMillis

    fun getStartTimeInMillis() = eventStartCalendar.timeInMillis

    /**
     * True only for exactly 86,400,000 ms, which is 1440 minutes; 1439 or 2880 minutes are not
     * all-day.
     */
    fun isAllDay() = durationMillis == 86400000L

    fun setEventTime(durationMinutes: Int, startTime: Long, timeZone: String) {
        eventStartCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        eventStartCalendar.timeInMillis = startTime
        durationMillis = durationMinutes * 60000L
        if (isAllDay()) {
            eventStartCalendar.toStartOfDay()
            eventEndCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
            // The end is copied from the already snapped start, so both calendars refer to the
            // same day in timeZone.
            eventEndCalendar.timeInMillis = eventStartCalendar.timeInMillis
            eventEndCalendar.toEndOfDay()
            return
        }
        var startTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        var tempStartTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        tempStartTimeCalendar.timeInMillis = System.currentTimeMillis()
        tempStartTimeCalendar.set(Calendar.SECOND, 0)
        tempStartTimeCalendar.set(Calendar.MILLISECOND, 0)
        // Round the current time up to the next half hour; from 21:00 on fall back to 9:00.
        var startHour = tempStartTimeCalendar.hourOfDay()
        var startMin = tempStartTimeCalendar.minute()
        // Example: 14:10 becomes 14:30, while 14:30 and 14:45 both become 15:00.
        if (startMin < 30)
            startMin = 30
        else {
            startMin = 0
            startHour += 1
        }
        // An hour of 21 or more, including 24 from 23:45, becomes 9:00. This check runs before the
        // hour is set, so the calendar never sees hour 24.
        if (startHour >= 21) {
            startHour = 9
            startMin = 0
        }
        tempStartTimeCalendar.set(Calendar.HOUR_OF_DAY, startHour)
        tempStartTimeCalendar.set(Calendar.MINUTE, startMin)
        startTimeCalendar.timeInMillis = tempStartTimeCalendar.timeInMillis
        // Only hour, minute and second (zero here) are copied, so the event keeps startTime's
        // year, month and day.
        eventStartCalendar.set(Calendar.HOUR_OF_DAY, startTimeCalendar.hourOfDay())
        eventStartCalendar.set(Calendar.MINUTE, startTimeCalendar.minute())
        eventStartCalendar.set(Calendar.SECOND, startTimeCalendar.get(Calendar.SECOND))
        val currentStartTimeMillis = eventStartCalendar.timeInMillis
        startTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        eventEndCalendar = startTimeCalendar
        eventEndCalendar.timeInMillis = currentStartTimeMillis
        val currentEndTimeMillis = eventEndCalendar.timeInMillis
        // Example: a 15:00 start with 90 minutes ends at 16:30, and a duration of 0 or less ends
        // at 16:00.
        if (durationMillis > 0)
            eventEndCalendar.timeInMillis = currentEndTimeMillis + durationMillis
        else {
            eventEndCalendar.add(Calendar.HOUR_OF_DAY, 1)
        }
    }
}
