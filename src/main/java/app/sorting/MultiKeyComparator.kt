/*
 * Orders several unrelated element types by a rule chosen by kind, with source holding what that
 * rule reads: a toggle group, a priority map, a delegate comparator or a fragment's date format.
 * Each branch casts o1 and o2 to its own element type, so one instance must only sort elements of
 * the type that matches its kind.
 */
package app.sorting

import app.calendar.CalendarEvent
import app.calendar.CalendarPriorityItem
import app.calendar.Holiday
import app.compare.ComparatorFactory
import app.holidays.filter.HolidaysFilterFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import java.util.Comparator
import java.util.Date

/**
 * Comparator whose ordering rule is selected by [kind]; [source] carries the data that rule needs.
 */
class MultiKeyComparator(val source: Any?, val kind: Int) : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int {
        when (kind) {
            0 -> {
                val b1 = o1 as MaterialButton
                val b2 = o2 as MaterialButton
                val orderComparison = b1.E.compareTo(b2.E)
                if (orderComparison == 0) {
                    // Ties fall back to pressed state, where false sorts before true, then to each
                    // button's child index in the group.
                    val pressedComparison = b1.isPressed.compareTo(b2.isPressed)
                    if (pressedComparison == 0) {
                        val toggleGroup = source as MaterialButtonToggleGroup
                        return toggleGroup.indexOfChild(b1).compareTo(toggleGroup.indexOfChild(b2))
                    }
                    return pressedComparison
                }
                return orderComparison
            }
            1 -> {
                // Items missing from the priority map sort last.
                val i1 = (o1 as CalendarPriorityItem).id
                val map = source as Map<Long, Int>
                // Example: map {5→0, 9→2} with ids 9 and 7 gives 2 and Int.MAX_VALUE, so 9 sorts
                // first. compareTo avoids the overflow subtraction would hit near MAX_VALUE.
                val p1 = map[i1] ?: Int.MAX_VALUE
                val p2 = map[(o2 as CalendarPriorityItem).id] ?: Int.MAX_VALUE
                return p1.compareTo(p2)
            }
            2 -> {
                val comparison = (source as ComparatorFactory).compare(o1, o2)
                // Delegate ties are broken by rank in reverse: ranks 3 (o1) and 7 (o2) give
                // 7.compareTo(3) = 1, placing the rank-7 event first.
                if (comparison == 0) return (o2 as CalendarEvent).rank.compareTo((o1 as CalendarEvent).rank)
                return comparison
            }
            3 -> {
                val f = source as HolidaysFilterFragment
                val formatted1 = f.dateFormat.format(Date((o1 as Holiday).date))
                val formatted2 = f.dateFormat.format(Date((o2 as Holiday).date))
                // Holidays compare by formatted text, not timestamp, so the order is chronological
                // only when the pattern sorts as text, such as zero-padded year-month-day.
                return formatted1.compareTo(formatted2)
            }
            else -> {
                // Any kind other than 0 to 3 applies the same delegate-then-descending-rank rule
                // as kind 2.
                val comparison = (source as ComparatorFactory).compare(o1, o2)
                if (comparison == 0) return (o2 as CalendarEvent).rank.compareTo((o1 as CalendarEvent).rank)
                return comparison
            }
        }
    }
}
