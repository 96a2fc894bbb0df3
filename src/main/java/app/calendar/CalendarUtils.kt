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

    /** Sets the calendar to midnight at the start of its day. */
    @JvmStatic
    fun toStartOfDay(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    /** Moves the calendar one day on, keeping its time of day. */
    @JvmStatic
    fun toNextDay(calendar: Calendar) {
        calendar.add(Calendar.DAY_OF_MONTH, 1)
    }
}
