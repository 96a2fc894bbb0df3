/*
 * Pairs a Julian day with its display label for one agenda day header; the fields can only be set
 * from inside the class. Two headers are equal only when both the day and the label match, and
 * toString yields the label.
 */
package app.calendar.model

/**
 * Information for a day header.
 */
class DayHeader(julianDay: Int, dayLabel: String) {

    var julianDay: Int = 0
        private set
    var label: String
        private set

    init {
        this.julianDay = julianDay
        this.label = dayLabel
    }

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null) return false
        if (javaClass != obj.javaClass) return false
        val other = obj as DayHeader
        if (label != other.label) return false
        return julianDay == other.julianDay
    }

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + label.hashCode()
        result = 31 * result + julianDay
        return result
    }

    override fun toString(): String = label
}
