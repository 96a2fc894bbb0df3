/*
 * Maps Calendar day-of-week values (SUNDAY=1 through SATURDAY=7) onto the columns of a week view
 * whose first day and hidden weekend days come from the WidgetSettingsFactory. The weekDays list
 * is computed once, on first access. nextDayIndex and previousDayIndex step from a day value to
 * the nearest shown day and return its position in weekDays, or -1. findStartDay and findEndDay
 * instead return the loop position where a shown day was reached, and throw when none is.
 */
package app.calendar

import java.util.Calendar

class WeekDayCalculator(val themeVO: WidgetSettingsFactory) {
    /**
     * The shown week days in column order, from the first day of the week, without a hidden
     * Saturday or Sunday. Example: Monday first with Sunday hidden gives MONDAY..SATURDAY.
     */
    val weekDays by lazy {
        var weekday = themeVO.startDayOfWeek
        val result = mutableListOf<Int>()
        for (i in 0..6) {
            if ((themeVO.showSaturday || weekday != Calendar.SATURDAY) && (themeVO.showSunday || weekday != Calendar.SUNDAY)) {
                result.add(weekday)
            }
            // Wraps SATURDAY (7) back to SUNDAY (1), so the seven steps cover the whole week
            // starting from startDayOfWeek.
            weekday = if (weekday == Calendar.SATURDAY) Calendar.SUNDAY else weekday + 1
        }
        result
    }

    /**
     * startDayValue itself is skipped, and up to endIndex - startIndex later days are tried.
     * Example: with Monday first and Sunday hidden, starting at SATURDAY passes SUNDAY and reaches
     * MONDAY, returning 0.
     */
    fun nextDayIndex(startIndex: Int, endIndex: Int, startDayValue: Int): Int {
        var dayValue = startDayValue
        for (i in startIndex until endIndex) {
            dayValue = if (dayValue == Calendar.SATURDAY) Calendar.SUNDAY else dayValue + 1
            val index = weekDays.indexOf(dayValue)
            if (index > -1)
                return index
        }
        return -1
    }

    /**
     * Mirrors nextDayIndex: it tries up to startIndex - endIndex earlier days, wrapping SUNDAY to
     * SATURDAY.
     */
    fun previousDayIndex(startIndex: Int, endIndex: Int, startDayValue: Int): Int {
        var dayValue = startDayValue
        for (i in startIndex downTo endIndex + 1) {
            dayValue = if (dayValue == Calendar.SUNDAY) Calendar.SATURDAY else dayValue - 1
            val index = weekDays.indexOf(dayValue)
            if (index > -1)
                return index
        }
        return -1
    }

    // Walks back from startSearchIndex towards startDay until a displayed day is found.
    fun findStartDay(startDay: Int, startSearchIndex: Int, startDayValue: Int): Int {
        val index = weekDays.indexOf(startDayValue)
        if (index > -1)
            return startSearchIndex

        var dayValue = startDayValue
        // Example with both weekend days hidden: SUNDAY at startSearchIndex 5 checks SATURDAY at
        // i=4, then FRIDAY at i=3, and returns 3.
        for (i in startSearchIndex - 1 downTo startDay) {
            dayValue = if (dayValue == Calendar.SUNDAY) Calendar.SATURDAY else dayValue - 1
            val result = weekDays.indexOf(dayValue)
            if (result > -1)
                return i
        }
        throw IllegalArgumentException("Invalid parameter values. startDay must be a valid day and less than endDay.")
    }

    // Walks forward from startSearchIndex towards endDay until a displayed day is found.
    fun findEndDay(startSearchIndex: Int, endDay: Int, startDayValue: Int): Int {
        val index = weekDays.indexOf(startDayValue)
        if (index > -1)
            return startSearchIndex

        var dayValue = startDayValue
        // Example with both weekend days hidden: SATURDAY at startSearchIndex 2 checks SUNDAY at
        // 3, then MONDAY at 4, and returns 4. If no shown day is found by endDay, it throws.
        for (i in startSearchIndex + 1..endDay) {
            dayValue = if (dayValue == Calendar.SATURDAY) Calendar.SUNDAY else dayValue + 1
            val result = weekDays.indexOf(dayValue)
            if (result > -1) {
                return i
            }
        }
        throw IllegalArgumentException("Invalid parameter values. endDay must be a valid day and greater than startDay.")

    }
}
