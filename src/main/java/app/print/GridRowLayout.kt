package app.print

import app.calendar.RowLayout

/**
 * The day columns of the day-and-week grid: [width] pixels wide, after a strip of
 * [timeColumnWidth] pixels for the hour labels (on the right when right to left).
 */
class GridRowLayout(days: Int, private val rtl: Boolean) : RowLayout(days, rtl) {
    var width = 0
    var timeColumnWidth = 0

    override fun itemSpan(): Int = (width - timeColumnWidth) / weekDayCount
    override fun baseOffset(): Int = 0
    override fun getPadding(): Int = timeColumnWidth
    override fun totalLength(): Int = width
    override fun isForward(): Boolean = !rtl
}
