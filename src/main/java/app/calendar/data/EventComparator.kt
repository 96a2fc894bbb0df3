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
     * not, o2 counts as Int.MAX_VALUE and sorts after it. When o1 has no entry, the map is skipped
     * and only the sort options decide.
     */
    override fun compare(o1: CalendarEvent, o2: CalendarEvent): Int {
        // When the map is non-null, ids must parse as Long, or NumberFormatException is thrown.
        val orderIndex1 = sortOrderMap?.get(java.lang.Long.parseLong(o1.id))
        val orderDiff = if (sortOrderMap != null && orderIndex1 != null) {
            val orderIndex2 = sortOrderMap[java.lang.Long.parseLong(o2.id)]
            orderIndex1.compareTo(orderIndex2 ?: Int.MAX_VALUE)
        } else 0

        if (orderDiff != 0) return orderDiff
        // 依次按排序选项比较：0 开始时间，1 结束时间，2 标题，3 时长
        for (sort in sortOptions) {
            val result = when (sort.criteria) {
                0 -> {
                    if (sort.direction == SortDirection.ASCENDING)
                        o1.beginTime.compareTo(o2.beginTime)
                    else
                        o2.beginTime.compareTo(o1.beginTime)
                }

                1 -> {
                    if (sort.direction == SortDirection.ASCENDING)
                        o1.endTime.compareTo(o2.endTime)
                    else
                        o2.endTime.compareTo(o1.endTime)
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
                    val duration1 = o1.endTime - o1.beginTime
                    val duration2 = o2.endTime - o2.beginTime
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
