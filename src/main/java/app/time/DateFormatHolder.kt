package app.time

import java.util.Calendar
import java.util.TimeZone

/** Where the week and month views of a widget start. */
object DateFormatHolder {
    /** Midnight of the first day (Calendar.SUNDAY..SATURDAY) of the week holding [millis]. */
    @JvmStatic
    fun getWeekViewStart(firstDayOfWeek: Int, millis: Long, timezone: String): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        cal.timeInMillis = millis
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7))
        return cal.timeInMillis
    }

    /** Start of the week that holds the first day of the month of [millis]. */
    @JvmStatic
    fun getMonthViewStart(firstDayOfWeek: Int, millis: Long, timezone: String): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        cal.timeInMillis = millis
        cal.set(Calendar.DAY_OF_MONTH, 1)
        return getWeekViewStart(firstDayOfWeek, cal.timeInMillis, timezone)
    }

    /** The multi-week widgets' grid start: the week of [millis]. */
    @JvmStatic
    fun getMillisFromJulianDay(firstDayOfWeek: Int, millis: Long, timezone: String): Long =
        getWeekViewStart(firstDayOfWeek, millis, timezone)
}
