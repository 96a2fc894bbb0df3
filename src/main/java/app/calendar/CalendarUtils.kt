package app.calendar

import java.util.Calendar

/** Calendar arithmetic on java.util.Calendar. */
object CalendarUtils {
    /** Julian day number of the calendar's local date (2440588 is 1970-01-01). */
    @JvmStatic
    fun getJulianDay(calendar: Calendar): Int {
        val offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)
        return Math.floorDiv(calendar.timeInMillis + offset, 86_400_000L).toInt() + 2440588
    }

    /** Recomputes the calendar's fields from its time. */
    @JvmStatic
    fun normalize(calendar: Calendar) {
        calendar.timeInMillis = calendar.timeInMillis
    }

    /** Moves the calendar one day on, keeping its time of day. */
    @JvmStatic
    fun advanceDay(calendar: Calendar) = calendar.add(Calendar.DAY_OF_MONTH, 1)

    @JvmStatic
    fun julianDay(calendar: Calendar): Int = getJulianDay(calendar)

    @JvmStatic
    fun hourOfDay(calendar: Calendar): Int = calendar.get(Calendar.HOUR_OF_DAY)

    @JvmStatic
    fun minuteOfHour(calendar: Calendar): Int = calendar.get(Calendar.MINUTE)

    /** The end hour of an event of [durationMillis] ending at the calendar's time: 24 for a midnight end. */
    @JvmStatic
    fun dayOffset(calendar: Calendar, durationMillis: Long): Int {
        val hour = hourOfDay(calendar)
        return if (hour == 0 && minuteOfHour(calendar) == 0 && durationMillis > 0) 24 else hour
    }

    /** Sets the time of day to 00:00. */
    @JvmStatic
    fun clearTime(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
    }

    @JvmStatic
    fun clearSeconds(calendar: Calendar) {
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    /** The first day of the week of the calendar's locale (Calendar.SUNDAY, Calendar.MONDAY, ...). */
    @JvmStatic
    fun getFirstDayOfWeek(calendar: Calendar): Int = calendar.firstDayOfWeek
}
