package app.calendar

class ComparableLayoutNode : EventLayoutNode(), Comparable<Any> {
    var orderKey = 0
    var orderTie = 0
    /**
     * Ordering uses begin alone; orderKey and orderTie are not consulted. A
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
