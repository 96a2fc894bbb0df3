package app.calendar

class ComparableLayoutNode : EventLayoutNode(), Comparable<Any> {
    /** The node's column among the events it overlaps, and how many columns they need. */
    var column = 0
    var columnCount = 0
    /**
     * Ordering uses begin alone; column and columnCount are not consulted. A
     * non-ComparableLayoutNode argument throws ClassCastException.
     */
    override fun compareTo(other: Any): Int {
        val otherBegin = (other as ComparableLayoutNode).begin
        return if (otherBegin < begin) {
            1
        } else if (otherBegin > begin) {
            -1
        } else {
            0
        }
    }

    override fun hasPeers(): Boolean {
        return peers != null
    }
}
