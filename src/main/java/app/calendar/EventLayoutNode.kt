/*
 * Describes one event's block in a day layout: its pixel rectangle, its time span, and links to
 * the events it collides with, namely one precedent plus any otherPrecedents, its peers sharing a
 * slot, and its followers. getWidthRatio reads the peer and precedent links to pick the block's
 * share of the width. findOverlapBoundaryLeft scans every precedent with findNearestRight to find
 * the widest free horizontal gap and records it in rangeStart, rangeEnd and fits. The short
 * aliases after the fields forward to these members unchanged.
 */
package app.calendar

import android.graphics.Rect

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
open class EventLayoutNode {
    /**
     * Created lazily and reused by toString; appendDebug dereferences it with !!, so calling
     * appendDebug before toString has run once throws NullPointerException.
     */
    private var debugBuilder: StringBuilder? = null

    /**
     * Set by findOverlapBoundaryLeft to whether the gap it found was wider than the requested cell
     * width.
     */
    @kotlin.jvm.JvmField
    var fits: Boolean = false

    @kotlin.jvm.JvmField
    var left: Int = 0

    @kotlin.jvm.JvmField
    var top: Int = 0

    @kotlin.jvm.JvmField
    var right: Int = 0

    /**
     * Pixel edges of the gap chosen by findOverlapBoundaryLeft; -1 in both means no gap was
     * accepted.
     */
    @kotlin.jvm.JvmField
    var rangeStart: Int = -1

    @kotlin.jvm.JvmField
    var rangeEnd: Int = -1

    @kotlin.jvm.JvmField
    var bottom: Int = 0
    var julianDay: Int = 0
    var begin: Long = 0
    var end: Long = 0
    var title: String? = null
    /**
     * collectPrecedents follows only this link; allPrecedents adds it after otherPrecedents.
     */
    var precedent: EventLayoutNode? = null
    @kotlin.jvm.JvmField
    var otherPrecedents: ArrayList<EventLayoutNode>? = null
    var peerIndex: Int = -1
    /**
     * Non-null marks the node as grouped; getWidthRatio divides by its size and peerIndex places
     * this node within it.
     */
    var peers: ArrayList<EventLayoutNode>? = null
    var followers: ArrayList<EventLayoutNode>? = null
    // Second names of the members, as the day-and-week view reads them
    val startTime get() = begin
    val endTime get() = end
    val previous get() = precedent
    val overlaps get() = peers
    val siblings get() = otherPrecedents
    val position get() = peerIndex
    val fitLeft get() = rangeStart
    val fitRight get() = rangeEnd
    fun isGrouped() = hasPeers()
    fun groupRoot() = firstPeer
    fun isLast() = isLastPeer
    fun widthRatio(config: Boolean) = getWidthRatio(config)
    fun collisions() = allPrecedents
    fun canExtend(collisionStart: Int, findRight: Boolean) = hasOtherBeyond(collisionStart, findRight)
    /**
     * Arguments pass in order as gridLeft, gridRight, widthStart, widthEnd, cellSpacing and
     * gridColumnCount.
     */
    fun tryFit(a: Int, b: Int, c: Int, d: Int, e: Int, f: Int) = findOverlapBoundaryLeft(a, b, c, d, e, f)

    fun appendDebug(text: String?, appendComma: Boolean) {
        debugBuilder!!.append(text)
        if (appendComma) {
            debugBuilder!!.append(",")
        }
    }

    open fun hasPeers(): Boolean {
        return peers != null
    }

    /**
     * Builds a new Rect on each read, so editing the result leaves the node unchanged.
     */
    val bounds: Rect
        get() {
            val result = Rect()
            result.left = left
            result.top = top
            result.right = right
            result.bottom = bottom
            return result
        }

    /**
     * Without peers the block takes full width. With config set and exactly two peers it returns
     * 0.5 when both peers have followers, otherwise 0.8 if the precedent chain holds fewer than
     * two nodes and 0.5 if not. Every other grouped case splits evenly: three peers give 1/3, two
     * peers without config give 0.5.
     */
    fun getWidthRatio(config: Boolean): Float {
        if (peers != null) {
            if (config && peers!!.size == 2) {
                if (peers!![0].followers != null && peers!![1].followers != null) {
                    return 0.5f
                }
                var numPrecedents = 0
                if (precedent != null) {
                    val list = ArrayList<EventLayoutNode>()
                    numPrecedents = collectPrecedents(this, list).size
                }
                return if (numPrecedents < 2) 0.8f else 0.5f
            }
            return 1.0f / peers!!.size
        };
        return 1f
    }

    /**
     * Returns a new list on each read: otherPrecedents in their order, then precedent last; empty
     * when both are null.
     */
    val allPrecedents: ArrayList<EventLayoutNode>
        get() {
            val precedents: ArrayList<EventLayoutNode> = if (otherPrecedents != null) {
                ArrayList(otherPrecedents!!)
            } else {
                ArrayList()
            }
            if (precedent != null) {
                precedents.add(precedent!!)
            }
            return precedents
        }

    val isLastPeer: Boolean
        get() {
            // Valid only for grouped nodes; a null peers list throws through !!.
            return peerIndex == peers!!.size - 1
        }
    val firstPeer: EventLayoutNode?
        get() {
            // Prefers the peer whose peerIndex is 0, falls back to the first entry when none has
            // it, and gives null for a null or empty list.
            if (peers != null) {
                for (peer in peers!!) {
                    if (peer.peerIndex == 0) {
                        return peer
                    }
                }
                if (peers!!.size > 0) {
                    return peers!![0]
                }
            }
            return null
        }

    /**
     * Finds the widest free horizontal range between gridLeft and gridRight that is not
     * covered by this node's precedents and stores it in rangeStart/rangeEnd.
     *
     * @return True if that range is wider than widthEnd - widthStart, false otherwise
     */
    fun findOverlapBoundaryLeft(
        gridLeft: Int,
        gridRight: Int,
        widthStart: Int,
        widthEnd: Int,
        cellSpacing: Int,
        gridColumnCount: Int,
    ): Boolean {
        val precedent = allPrecedents
        if (precedent.isEmpty()) {
            return false
        } else {
            // A gap must be strictly wider than this to count as a fit.
            val cellWidth = widthEnd - widthStart
            var boundaryLeft: EventLayoutNode? = null
            var boundaryWidth = cellWidth
            var boundaryRight: EventLayoutNode? = null

            // Each pass tracks the leftmost precedent and the widest gap right of some precedent.
            // The first gap is taken whatever its size because boundaryRight is still null, so
            // boundaryRight is set after the loop. Later gaps replace it only when strictly wider,
            // so ties keep the earlier one; overlapping nodes can give negative gaps.
            var i = 0
            while (i < precedent.size) {
                val node = precedent[i]
                if (boundaryLeft == null || node!!.left < boundaryLeft.left) {
                    boundaryLeft = node
                }
                // find the nearest event to the right of node
                val candidate = findNearestRight(node!!.right, precedent)
                if (candidate != null) {
                    // gap between node and the nearest event on its right
                    val gap = candidate.left - node.right
                    if (boundaryRight == null) {
                        rangeStart = node.right
                        rangeEnd = candidate.left
                        boundaryWidth = gap
                        boundaryRight = node
                    } else {
                        if (gap > boundaryWidth) {
                            rangeStart = node.right
                            rangeEnd = candidate.left
                            boundaryWidth = gap
                            boundaryRight = node
                        }
                    }
                } else {
                    // nothing to the right of node, so the gap reaches the right edge
                    val gap = gridRight - node.right
                    if (boundaryRight == null) {
                        rangeStart = node.right
                        rangeEnd = gridRight
                        boundaryWidth = gap
                        boundaryRight = node
                    } else {
                        if (gap > boundaryWidth) {
                            rangeStart = node.right
                            rangeEnd = gridRight
                            boundaryWidth = gap
                            boundaryRight = node
                        }
                    }
                }
                i++
            }

            // Space before the leftmost precedent; if it beats the best gap, the range becomes
            // gridLeft to boundaryLeft.left and extendLeft records that it starts at the grid
            // edge.
            val leftWidth = if (boundaryLeft != null) boundaryLeft.left - gridLeft else 0
            var extendLeft = false
            if (leftWidth > rangeEnd - rangeStart && boundaryLeft != null) {
                rangeStart = gridLeft
                rangeEnd = boundaryLeft.left
                extendLeft = true
            }
            // Example: grid 0..100, precedents at 10..40 and 60..80, cellWidth 15, spacing 2. Gaps
            // are 40..60 (20) and 80..100 (20, a tie, so not taken); the left space of 10 is
            // smaller. 20 > 15 fits, and the padding below turns the range into 42..58.
            fits = rangeEnd - rangeStart > cellWidth
            if (!fits) {
                rangeStart = -1
                rangeEnd = -1
                return false
            } else {
                if (!extendLeft) {
                    // Spacing is added only off a precedent's edge, not at gridLeft.
                    rangeStart += cellSpacing
                }

                // The right end is pulled in only when it stops short of gridRight.
                if (rangeEnd != gridRight) {
                    rangeEnd -= cellSpacing
                }

                // With more than two columns, if the precedent bounding the gap is wider than the
                // gap and splitting the gap across gridColumnCount columns leaves each under 10%
                // of the grid, the range moves onto that precedent's own span. Example: gap 20,
                // three columns, spacing 2 gives (20 - 4) / 3 = 5, below 10 on a 100-pixel grid.
                if (gridColumnCount > 2) {
                    val rangeWidth = rangeEnd - rangeStart
                    val eventBounds = boundaryRight!!.bounds
                    val eventWidth = eventBounds.right - eventBounds.left
                    if (eventWidth > rangeWidth) {
                        val specialWidth = (rangeWidth - (gridColumnCount - 1) * cellSpacing) / gridColumnCount
                        if (specialWidth < ((gridRight - gridLeft) * 0.1f).toInt()) {
                            rangeStart = boundaryRight.left + cellSpacing
                            rangeEnd = boundaryRight.right
                        }
                    }
                }

                // Stops rangeEnd cellSpacing short of any precedent starting right of it; fits
                // reflects the width measured before these adjustments.
                val finalBound = findNearestRight(rangeEnd, precedent)
                if (finalBound != null) {
                    rangeEnd = finalBound.left - cellSpacing
                }

                return fits
            }
        }
    }

    /**
     * Clears and refills one builder; fields are comma-separated with no trailing comma, and peer
     * details appear only for grouped nodes.
     */
    override fun toString(): String {
        if (debugBuilder == null) {
            debugBuilder = StringBuilder()
        }
        debugBuilder!!.setLength(0)
        appendDebug("title=$title", true)
        appendDebug("hasPrecedent=" + (precedent != null), true)
        appendDebug("hasPeers=" + hasPeers(), true)
        if (hasPeers()) {
            appendDebug("numOfPeers=" + peers!!.size, true)
            appendDebug("peerIndex=$peerIndex", true)
        }
        appendDebug("hasOtherPrecedents=" + (otherPrecedents != null), true)
        appendDebug("hasFollowers=" + (followers != null), true)
        appendDebug("julianDay=$julianDay", true)
        appendDebug("begin=$begin", true)
        appendDebug("end=$end", true)
        appendDebug("left=$left", true)
        appendDebug("top=$top", true)
        appendDebug("right=$right", true)
        appendDebug("bottom=$bottom", false)
        return debugBuilder.toString()
    }


    /**
     * Checks whether any precedent of this node starts right of collisionStart
     * (when findRight is set) or left of it (otherwise).
     *
     * @param collisionStart The pixel position to check for collisions
     * @return True if such a precedent is found, false otherwise
     */
    fun hasOtherBeyond(collisionStart: Int, findRight: Boolean): Boolean {
        // Only left edges are compared, and strictly, so a precedent whose left equals
        // collisionStart never counts; no precedents gives false.
        val precedent = allPrecedents
        if (precedent.isEmpty()) {
            return false
        } else {
            if (findRight) {
                for (node in precedent) {
                    if (node.left > collisionStart) {
                        return true
                    }
                }
                return false
            } else {
                for (node in precedent) {
                    if (node.left < collisionStart) {
                        return true
                    }
                }
                return false
            }
        }
    }

    companion object {
        @JvmStatic
        fun findNearest(startValue: Int, nodeList: ArrayList<EventLayoutNode>) = findNearestRight(startValue, nodeList)

        @JvmStatic
        fun <T : EventLayoutNode?> collectPrecedents(
            node: T,
            list: ArrayList<EventLayoutNode>,
        ): List<EventLayoutNode> {
            try {
                if (node!!.precedent == null) {
                    return list
                } else {
                    list.add(node.precedent!!)
                    return collectPrecedents(node.precedent, list)
                }
            } catch (e: StackOverflowError) {
                return list
            }
        }

        @JvmStatic
        fun findNearestRight(
            startValue: Int,
            nodeList: ArrayList<EventLayoutNode>,
        ): EventLayoutNode? {
            // Keeps the node with the smallest left edge strictly greater than startValue; ties
            // keep the earlier entry, and null results when none qualifies. Example: lefts 30, 70,
            // 50 with startValue 40 give the node at 50.
            var nearest: EventLayoutNode? = null

            for (i in 0..<nodeList.size) {
                val node = nodeList[i]
                if (node.left > startValue && (nearest == null || node.left < nearest.left)) {
                    nearest = node
                }
            }

            return nearest
        }
    }
}
