package app.calendar

import java.util.Calendar
import java.util.TimeZone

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

    /** Sets [calendar] to midnight of Julian day [julianDay] in [timezone]. */
    @JvmStatic
    fun setJulianDay(calendar: Calendar, julianDay: Int, timezone: String) {
        calendar.timeZone = TimeZone.getTimeZone(timezone)
        calendar.clear()
        calendar.timeInMillis = (julianDay - 2440588) * 86_400_000L
        toStartOfDay(calendar)
        calendar.add(Calendar.DAY_OF_MONTH, julianDay - getJulianDay(calendar))
    }

    @JvmStatic
    fun getDayOfWeek(calendar: Calendar): Int = calendar.get(Calendar.DAY_OF_WEEK)

    @JvmStatic
    fun addDay(calendar: Calendar) = calendar.add(Calendar.DAY_OF_MONTH, 1)

    @JvmStatic
    fun getHour(calendar: Calendar): Int = calendar.get(Calendar.HOUR_OF_DAY)

    @JvmStatic
    fun getMinute(calendar: Calendar): Int = calendar.get(Calendar.MINUTE)

    /** The hour an event of [duration] millis ends at [calendar]; an end at midnight counts as 24. */
    @JvmStatic
    fun endHourOf(calendar: Calendar, duration: Long): Int {
        val hour = getHour(calendar)
        return if (hour == 0 && getMinute(calendar) == 0 && duration > 0) 24 else hour
    }

    /** The first day of the week of the calendar's locale (Calendar.SUNDAY, Calendar.MONDAY, ...). */
    @JvmStatic
    fun getFirstDayOfWeek(calendar: Calendar): Int = calendar.firstDayOfWeek

    /** Sets the calendar to midnight at the start of its day. */
    @JvmStatic
    fun toStartOfDay(calendar: Calendar) {
        clearTime(calendar)
        clearSeconds(calendar)
    }

    /**
     * An all-day event's time [utcMillis] (midnight UTC) as the same date and time of day in
     * [timezone].
     */
    @JvmStatic
    fun convertAllDayToLocal(calendar: Calendar, utcMillis: Long, timezone: String): Long {
        calendar.timeZone = TimeZone.getTimeZone("UTC")
        calendar.timeInMillis = utcMillis
        val fields = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE)
            .map { calendar.get(it) }
        calendar.timeZone = TimeZone.getTimeZone(timezone)
        calendar.set(fields[0], fields[1], fields[2], fields[3], fields[4], 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /** The local date-time of [calendar] in ISO form, e.g. "2024-05-01T09:30:00" (print file names). */
    fun formatDateTime(calendar: Calendar): String =
        String.format(java.util.Locale.ROOT, "%tFT%<tT", calendar)

    /**
     * The week number of [calendar]'s date: by ISO 8601 for [standard] 1, otherwise with weeks
     * starting on [firstDayOfWeek] (Calendar.SUNDAY..SATURDAY) and the locale's first-week rule.
     */
    @JvmStatic
    fun getWeekNumber(standard: Int, calendar: Calendar, firstDayOfWeek: Int): Int {
        val cal = calendar.clone() as Calendar
        if (standard == 1) {
            cal.firstDayOfWeek = Calendar.MONDAY
            cal.minimalDaysInFirstWeek = 4
        } else if (firstDayOfWeek in Calendar.SUNDAY..Calendar.SATURDAY) {
            cal.firstDayOfWeek = firstDayOfWeek
        }
        cal.timeInMillis = calendar.timeInMillis
        return cal.get(Calendar.WEEK_OF_YEAR)
    }

    /**
     * Midnight UTC of the date that [millis] has in [timezone], as all-day events keep their
     * times; [calendar] supplies the calendar system.
     */
    @JvmStatic
    fun convertTime(calendar: Calendar, millis: Long, timezone: String): Long {
        val local = calendar.clone() as Calendar
        local.timeZone = TimeZone.getTimeZone(timezone)
        local.timeInMillis = millis
        val utc = calendar.clone() as Calendar
        utc.timeZone = TimeZone.getTimeZone("UTC")
        utc.clear()
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH))
        return utc.timeInMillis
    }

    /** A new calendar at midnight of Julian day [julianDay] in [timezone]. */
    @JvmStatic
    fun dayCalendar(julianDay: Int, timezone: String): Calendar {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        setJulianDay(calendar, julianDay, timezone)
        return calendar
    }
}
