package app.calendar.data

import app.calendar.CalendarEvent
import app.sort.SortDirection
import app.sort.SortItem

class EventComparator(
    private val sortOptions: List<SortItem>,
    private val sortOrderMap: Map<Long, Int>?
) : Comparator<CalendarEvent> {
    /**
     * Events in sortOrderMap sort by their index, lowest first. When o1 has an entry but o2 does
     * not, o2 counts as Int.MAX_VALUE and sorts after it. When o1 has no entry, it counts as
     * Int.MAX_VALUE likewise; when neither has one, only the sort options decide.
     */
    override fun compare(o1: CalendarEvent, o2: CalendarEvent): Int {
        // The map is keyed by calendar id.
        val orderIndex1 = sortOrderMap?.get(o1.calendarId)
        val orderDiff = if (sortOrderMap != null) {
            val orderIndex2 = sortOrderMap[o2.calendarId]
            (orderIndex1 ?: Int.MAX_VALUE).compareTo(orderIndex2 ?: Int.MAX_VALUE)
        } else 0

        if (orderDiff != 0) return orderDiff
        // 依次按排序选项比较：0 开始时间，1 结束时间，2 标题，3 时长
        for (sort in sortOptions) {
            val result = when (sort.criteria) {
                0 -> {
                    if (sort.direction == SortDirection.ASCENDING)
                        o1.startMillis.compareTo(o2.startMillis)
                    else
                        o2.startMillis.compareTo(o1.startMillis)
                }

                1 -> {
                    if (sort.direction == SortDirection.ASCENDING)
                        o1.endMillis.compareTo(o2.endMillis)
                    else
                        o2.endMillis.compareTo(o1.endMillis)
                }

                2 -> {
                    // Null titles compare as empty, so they come first when ascending.
                    // String.compareTo is case-sensitive.
                    val title1 = o1.title ?: ""
                    val title2 = o2.title ?: ""
                    if (sort.direction == SortDirection.ASCENDING)
                        title1.compareTo(title2)
                    else
                        title2.compareTo(title1)
                }

                3 -> {
                    // For example, begin 1000 and end 4600 give a duration of 3600.
                    val duration1 = o1.endMillis - o1.startMillis
                    val duration2 = o2.endMillis - o2.startMillis
                    if (sort.direction == SortDirection.ASCENDING)
                        duration1.compareTo(duration2)
                    else
                        duration2.compareTo(duration1)
                }

                else -> 0
            }
            if (result != 0) {
                return result
            }

        }
        return 0
    }
}
