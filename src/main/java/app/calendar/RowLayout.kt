package app.calendar

/**
 * Horizontal geometry of one row of [weekDayCount] day columns: each column is itemSpan() wide
 * after a leading strip of getPadding(); right to left, column 0 is the rightmost.
 */
abstract class RowLayout(val weekDayCount: Int, private val rtl: Boolean) {
    abstract fun itemSpan(): Int
    abstract fun baseOffset(): Int
    abstract fun getPadding(): Int
    abstract fun totalLength(): Int
    abstract fun isForward(): Boolean

    /** Left edge of column [col]. */
    fun positionOf(col: Int): Int =
        if (rtl) totalLength() - getPadding() - (col + 1) * itemSpan() else getPadding() + col * itemSpan()

    /** Right edge of column [col]. */
    fun endOf(col: Int): Int = positionOf(col) + itemSpan()

    fun computeColumnWidth(): Int = itemSpan()
}
