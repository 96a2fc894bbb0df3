package domain

/** The time window, in UTC millis, whose events a preview draws: [startDay] to [endDayOverride]. */
data class DrawingQueryParams(val startDay: Long, val endDayOverride: Long)
