package app.time

import app.util.toStartOfDay
import java.util.Calendar
import java.util.TimeZone

/** Start days of the weeks and months the widgets show; firstDayOfWeek is a Calendar day (1 = Sunday). */
object DateFormatHolder {
    /** Midnight of the first day of the week that holds [millis]. */
    @JvmStatic
    fun getWeekViewStart(firstDayOfWeek: Int, millis: Long, timezone: String): Long {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        cal.timeInMillis = millis
        cal.toStartOfDay()
        val back = (cal.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7
        cal.add(Calendar.DAY_OF_MONTH, -back)
        return cal.timeInMillis
    }

    /** Midnight of the first day of the week that holds the 1st of [millis]'s month. */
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
