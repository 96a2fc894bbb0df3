package app.calendar

/** How the row of day-of-week labels is drawn. */
data class DayHeaderModel(
    val firstDayOfWeek: Int,
    val backgroundTransparency: Int,
    val showBackground: Boolean,
    val backgroundColor: Int,
    val textColor: Int,
    val showSunday: Boolean,
    val showSaturday: Boolean,
    val textAlignment: Int,
    val todayTextColor: Int,
)
