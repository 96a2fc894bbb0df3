/*
 * Builds a graph of layout nodes for the calendar events on a day, linking events whose times
 * overlap. connectOverlaps is the entry point for each current event: it makes sure the current
 * event has a node, works out each other event's span on that day with clampToDayStart or
 * getRange, and passes overlapping pairs to linkEvents. linkEvents fetches or creates nodes
 * through nodeCache, then either joins them in a shared peers list or chains them through
 * precedent, followers and otherPrecedents. Mode 1 turns off hour clamping, sends every pair to
 * the peer branch, and records each created node in nodes.
 */
package app.calendar

import java.util.Calendar
import java.util.TimeZone

class EventLayout(var timeZoneId: String?) {
    /**
     * Hour of day, as read from Calendar.HOUR_OF_DAY (0–23), below which clampToDayStart moves
     * times forward; 0 moves nothing.
     */
    var dayStartHour = 0
    /**
     * 1 turns off clamping, sends every linked pair to the peer branch of linkEvents and makes
     * createNode build ComparableLayoutNode; any other value also allows the precedent/follower
     * chain.
     */
    var mode: Int = 1
    /**
     * Keys are "day,eventId" for non-recurring events and "eventId,start,end" for recurring ones,
     * so each span of a recurring event gets its own node.
     */
    val nodeCache: HashMap<String, EventLayoutNode> = HashMap()
    /**
     * Filled only by createNode in mode 1; nodes are created only on a cache miss, so this holds
     * one entry per key.
     */
    val nodes = ArrayList<ComparableLayoutNode>()
    var lastIndex: Int = -1
    var lastDay: Int get() = lastIndex; set(v) { lastIndex = v }
    var startHour: Int get() = dayStartHour; set(v) { dayStartHour = v }
    fun isPrimaryGroup(list: ArrayList<EventLayoutNode>?) = adjustPair(list)
    var clampStart: Boolean = true // Controls whether clampToDayStart should consider dayStartHour

    /**
     * Largest start-time gap, 1,800,000 ms (30 minutes), at which linkEvents still makes two
     * events peers outside mode 1; starts 45 minutes apart form a chain instead.
     */
    var maxGapMillis: Long = 1800000L

    companion object {
        // For a pair of peers, moves the first node that has followers to index 0
        // and renumbers the other one; returns whether such a node was found.
        @JvmStatic
        fun adjustPair(list: ArrayList<EventLayoutNode>?): Boolean {
            if (list == null) {
                return false
            }
            // Any list that is not exactly two long returns false and is left unchanged.
            if (list.size == 2) {
                var leader: EventLayoutNode? = null
                var reset = false
                for (node in list) {
                    // Only peerIndex values change; the order of the list itself is kept.
                    if (node!!.followers == null) {
                        continue
                    }
                    leader = node
                    if (node.peerIndex != 0) {
                        node.peerIndex = 0
                        reset = true
                    }
                    break
                }
                // Example: [A index 0, B index 1 with followers] gives B index 0 and A index 1 and
                // returns true; if the leader already has 0, nothing is renumbered.
                if (reset) {
                    var index = 1
                    for (node in list) {
                        if (node !== leader) {
                            node!!.peerIndex = index
                            index++
                        }
                    }
                }
                return leader != null
            }
            return false
        }
    }

    /**
     * Changes the passed calendar in place when it clamps, then returns its millis; with
     * dayStartHour 8, 06:30 becomes 08:00:00.000 on the same date, while 09:15 is unchanged.
     */
    fun clampToDayStart(calendar: Calendar): Long {
        if (mode == 1) {
            return calendar.timeInMillis
        }
        // Times before dayStartHour are moved to the start of that hour.
        if (clampStart) {
            val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
            if (hourOfDay < dayStartHour) {
                calendar.set(Calendar.HOUR_OF_DAY, dayStartHour)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
            }
        }
        return calendar.timeInMillis
    }

    
    fun createNode(event: CalendarEvent?, day: Int, start: Long, end: Long): EventLayoutNode {
        val node: EventLayoutNode
        if (this.mode == 1) {
            val stackedNode = ComparableLayoutNode()
            nodes.add(stackedNode)
            node = stackedNode
        } else {
            node = EventLayoutNode()
        }
        node.begin = start
        node.end = end
        node.julianDay = day
        node.title = event!!.title
        return node
    }

    /**
     * Links the current event to each other event whose span on day starts inside
     * [currentEventDayStartTime, currentEventDayEndTime). For example, a current event at
     * 09:00–10:00 links another at 09:30 but not one at 08:30, because only the other event's
     * start is tested. The current bounds are used as given. Events whose startDay is greater than
     * endDay match neither branch and are skipped.
     */
    fun connectOverlaps(
        events: List<CalendarEvent?>,
        currentEvent: CalendarEvent?,
        day: Int,
        currentEventDayStartTime: Long,
        currentEventDayEndTime: Long
    ) {
        // Registers the current event even when nothing overlaps it.
        ensureNode(currentEvent!!, day, currentEventDayStartTime, currentEventDayEndTime)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        for (otherEvent in events) {
            // Compared by identity, so a distinct but equal object is treated as another event.
            if (otherEvent === currentEvent) {
                continue
            }
            val otherStartDay = otherEvent!!.startDay
            val otherEndDay = otherEvent.endDay

            if (otherStartDay == otherEndDay) {
                if (otherStartDay != day) {
                    continue // Not relevant to current day
                }
                calendar.timeInMillis = otherEvent.startMillis
                // The one calendar is reused; setting timeInMillis first discards the clamping
                // from the previous pass. Only the start is clamped; the end stays the raw
                // endMillis.
                val otherEventDayStartTime = clampToDayStart(calendar)
                val otherEventDayEndTime = otherEvent.endMillis

                // Check for overlap on the current 'day'
                if (currentEventDayStartTime <= otherEventDayStartTime && otherEventDayStartTime < currentEventDayEndTime) {
                    linkEvents(
                        currentEvent,
                        otherEvent,
                        day,
                        currentEventDayStartTime,
                        currentEventDayEndTime,
                        otherEventDayStartTime,
                        otherEventDayEndTime
                    )
                }
            } else if (otherStartDay <= otherEndDay) { // otherEvent spans multiple days
                for (d in otherStartDay..otherEndDay) {
                    if (d == day) { // If this segment of otherEvent is on current 'day'
                        val timeRangeForOtherOnDay = getRange(d, otherEvent)
                        val otherEventDayStartTime = timeRangeForOtherOnDay.startTime
                        val otherEventDayEndTime = timeRangeForOtherOnDay.endTime

                        if (currentEventDayStartTime <= otherEventDayStartTime && otherEventDayStartTime < currentEventDayEndTime) {
                            linkEvents(
                                currentEvent,
                                otherEvent,
                                day, // current event's day context
                                currentEventDayStartTime,
                                currentEventDayEndTime,
                                otherEventDayStartTime, // other event's segment times
                                otherEventDayEndTime
                            )
                        }
                    }
                }
            }
        }
    }
    
  
    /**
     * Gives the event's span on targetDay. On its first day this runs from its clamped start to
     * the next day's start; on its last day, from the clamped day start to endMillis; on days
     * between, the whole clamped day. A targetDay outside startDay..endDay also takes the last
     * branch. For a single-day event the first branch applies, so the end is the next day's start,
     * not endMillis. timeZoneId must be non-null here.
     */
    fun getRange(targetDay: Int, event: CalendarEvent?): TimeRange {
        val eventStartDay = event!!.startDay
        val eventEndDay = event.endDay
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        val rangeStartTime: Long
        val rangeEndTime: Long

        if (targetDay == eventStartDay) {
            calendar.timeInMillis = event.startMillis
            rangeStartTime = clampToDayStart(calendar)
            rangeEndTime = CalendarUtils.dayCalendar(targetDay + 1, timeZoneId!!).timeInMillis
        } else if (targetDay == eventEndDay) {
            // If it's the end day, range starts at clamped start of the day and ends at event's actual end time.
            rangeStartTime = clampToDayStart(CalendarUtils.dayCalendar(targetDay, timeZoneId!!))
            rangeEndTime = event.endMillis
        } else { // Intermediate day
            val dayCalStart = CalendarUtils.dayCalendar(targetDay, timeZoneId!!)
            val dayCalEnd = CalendarUtils.dayCalendar(targetDay + 1, timeZoneId!!)
            rangeStartTime = clampToDayStart(dayCalStart)
            rangeEndTime = dayCalEnd.timeInMillis
        }
        return TimeRange().apply {
            startTime = rangeStartTime
            endTime = rangeEndTime
        }
    }

    
    /**
     * Recurring events (non-null rrule) are keyed by their own clamped times on day, so
     * occurrences with different times stay apart. Others are keyed by day and eventId: day 5 and
     * eventId 42 give "5,42". getOrCreateNode finds a recurring node again only when the times it
     * is given equal the ones derived here.
     */
    fun buildKey(day: Int, event: CalendarEvent?): String {
        if (event!!.rrule != null) {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
            val rangeStartTime: Long
            val rangeEndTime: Long

            // Single-day events skip getRange, whose first branch would end at the next day's
            // start instead of endMillis.
            if (event.startDay == event.endDay) { // Single day event
                calendar.timeInMillis = event.startMillis
                rangeStartTime = clampToDayStart(calendar)
                rangeEndTime = event.endMillis
            } else { // Multi-day event
                val timeRange = getRange(day, event) // Get range for the specific 'day'
                rangeStartTime = timeRange.startTime
                rangeEndTime = timeRange.endTime
            }
            return "${event.eventId},$rangeStartTime,$rangeEndTime"
        } else {
            return "$day,${event.eventId}"
        }
    }

    
    /**
     * Uses the same key format as buildKey, but a recurring event is keyed by the time and endTime
     * passed in rather than recomputed ones. Creates and stores the node on a miss.
     */
    fun getOrCreateNode(event: CalendarEvent?, day: Int, time: Long, endTime: Long): EventLayoutNode {
        val key: String = if (event!!.rrule != null) {
            "${event.eventId},$time,$endTime" // Recurring events are keyed by the given time range
        } else {
            "$day,${event.eventId}"
        }
        val nodeCache = this.nodeCache
        var node = nodeCache[key]
        if (node == null) {
            node = createNode(event, day, time, endTime)
            nodeCache[key] = node
        }
        return node
    }

    
    /**
     * eventA is the side that starts no later, because connectOverlaps passes the current event
     * first and only links others that start at or after it.
     */
    fun linkEvents(
        eventA: CalendarEvent?,
        eventB: CalendarEvent?,
        day: Int,
        eventATimeStart: Long,
        eventATimeEnd: Long,
        eventBTimeStart: Long,
        eventBTimeEnd: Long
    ) {
        // Compares the absolute start difference: 09:00 and 09:20 differ by 1,200,000 ms, which is
        // within maxGapMillis, so they become peers.
        if (mode == 1 || Math.abs((eventATimeStart - eventBTimeStart).toDouble()).toLong() <= maxGapMillis) {
            // Events starting close together are placed side by side as peers
            val nodeA = getOrCreateNode(eventA, day, eventATimeStart, eventATimeEnd)
            val nodeB = getOrCreateNode(eventB, day, eventBTimeStart, eventBTimeEnd)
            val peersA = nodeA.peers
            val peersB = nodeB.peers

            // Peer lists are shared: every member holds the same ArrayList, so appending through
            // one node updates them all, and peerIndex is the position in it.
            if (peersA == null && peersB == null) {
                val newPeers = ArrayList<EventLayoutNode>()
                nodeA.peerIndex = 0
                nodeB.peerIndex = 1
                newPeers.add(nodeA)
                newPeers.add(nodeB)
                nodeA.peers = newPeers
                nodeB.peers = newPeers
            } else if (peersA != null && peersB == null) {
                val precedentB = nodeB.precedent
                // If B's precedent is already one of A's peers, B stays out of the group and A is
                // recorded as an extra precedent instead.
                if (precedentB != null && peersA.any { it === precedentB }) {
                    (nodeB.otherPrecedents ?: ArrayList<EventLayoutNode>().also { nodeB.otherPrecedents = it })?.add(nodeA)
                } else {
                    // Appended at the end, so peerIndex equals the old size, for example 2 for a
                    // group of two.
                    nodeB.peerIndex = peersA.size
                    peersA.add(nodeB)
                    nodeB.peers = peersA
                }
            } else if (peersA == null && peersB != null) { // peersB != null
                val precedentA = nodeA.precedent
                if (precedentA != null && peersB.any { it === precedentA }) {
                    (nodeA.otherPrecedents ?: ArrayList<EventLayoutNode>().also { nodeA.otherPrecedents = it })?.add(nodeB)
                } else {
                    nodeA.peerIndex = peersB.size
                    peersB.add(nodeA)
                    nodeA.peers = peersB
                }
            }
        } else { // Day view logic for non-overlapping (dependency chain)
            val nodeToFollow = getOrCreateNode(eventA, day, eventATimeStart, eventATimeEnd)
            val followerNode = getOrCreateNode(eventB, day, eventBTimeStart, eventBTimeEnd)
            // A follower keeps one precedent, the latest-beginning node linked to it so far; the
            // others go to otherPrecedents.
            val precedentOfFollower = followerNode.precedent

            if (precedentOfFollower == null) {
                (nodeToFollow.followers ?: ArrayList<EventLayoutNode>().also { nodeToFollow.followers = it })?.add(followerNode)
                followerNode.precedent = nodeToFollow
            } else {
                // Example: if the precedent begins at 09:00 and nodeToFollow at 10:00, the later
                // node takes over and the old one moves to otherPrecedents. An equal begin keeps
                // the existing precedent.
                if (nodeToFollow.begin > precedentOfFollower.begin) {
                    (nodeToFollow.followers ?: ArrayList<EventLayoutNode>().also { nodeToFollow.followers = it })?.add(followerNode)
                    followerNode.precedent = nodeToFollow
                    val followersOfPrecedent = precedentOfFollower.followers
                    if (followersOfPrecedent != null) {
                        // A one-entry followers list is set to null rather than emptied, so
                        // adjustPair's followers check no longer selects that node.
                        if (followersOfPrecedent.size == 1) {
                            precedentOfFollower.followers = null
                            (followerNode.otherPrecedents ?: ArrayList<EventLayoutNode>().also { followerNode.otherPrecedents = it })?.add(precedentOfFollower)
                        } else {
                            followersOfPrecedent.remove(followerNode)
                            (followerNode.otherPrecedents ?: ArrayList<EventLayoutNode>().also { followerNode.otherPrecedents = it })?.add(precedentOfFollower)
                        }
                    }
                } else {
                    (followerNode.otherPrecedents ?: ArrayList<EventLayoutNode>().also { followerNode.otherPrecedents = it })?.add(nodeToFollow)
                }
            }
        }
    }
    
    /**
     * Creates and caches a node only when none exists under buildKey's key; an existing node keeps
     * its begin and end even if time and endTime differ.
     */
    fun ensureNode(event: CalendarEvent, day: Int, time: Long, endTime: Long) {
        val eventKey = buildKey(day, event)
        if (nodeCache[eventKey] == null) {
            val node = createNode(event, day, time, endTime)
            nodeCache[buildKey(day, event)] = node
        }
    }
}
