package app.util

/** Reads the saved calendar priorities of a widget (`appwidget<id>_calendar_priorities`). */
object HolidayMapLoader {
    /** Calendar ids joined by "," in priority order, as a map from each id to its rank (0 first). */
    @JvmStatic
    fun parseHolidayMap(saved: String): Map<Long, Int> =
        saved.split(",").mapNotNull { it.trim().toLongOrNull() }.withIndex().associate { it.value to it.index }
}
