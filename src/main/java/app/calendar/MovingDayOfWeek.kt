package app.calendar

import java.util.Calendar

/** A day of week (Calendar.SUNDAY..SATURDAY) that steps along a row of labels. */
class MovingDayOfWeek {
    var value: Int = Calendar.SUNDAY
}
