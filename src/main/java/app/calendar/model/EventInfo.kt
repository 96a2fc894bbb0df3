/*
 * Mutable record of one agenda row's display data: formatted texts, View visibility codes for the
 * when, where and title parts, and the event's id, times, all-day flag, colour and the user's
 * attendee status. equals and hashCode cover the same twelve fields, so equal objects hash
 * equally; toString leaves out the times and the all-day flag.
 */
package app.calendar.model

/**
 * Information for an event.
 */
class EventInfo {
    /**
     * Holds View.VISIBLE or View.GONE as set by the widget model; visibWhere and visibTitle use
     * the same codes.
     */
    var visibWhen: Int = 0
    var whenText: String? = null
    var visibWhere: Int = 0
    var whereText: String? = null
    var visibTitle: Int = 0
    var titleText: String? = null
    var selfAttendeeStatus: Int = 0
    var id: Long = 0
    var beginTime: Long = 0
    var endTime: Long = 0
    var allDay: Boolean = false
    var color: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (javaClass != other.javaClass) return false
        val other = other as EventInfo
        if (id != other.id) return false
        if (allDay != other.allDay) return false
        if (endTime != other.endTime) return false
        if (beginTime != other.beginTime) return false
        if (titleText == null) {
            if (other.titleText != null) return false
        } else if (titleText != other.titleText) return false
        if (visibTitle != other.visibTitle) return false
        if (visibWhen != other.visibWhen) return false
        if (visibWhere != other.visibWhere) return false
        if (whenText == null) {
            if (other.whenText != null) return false
        } else if (whenText != other.whenText) return false
        if (whereText == null) {
            if (other.whereText != null) return false
        } else if (whereText != other.whereText) return false
        if (color != other.color) return false
        return selfAttendeeStatus == other.selfAttendeeStatus
    }

    /**
     * Uses the usual 31-multiplier scheme, with 1231 and 1237 for true and false and each Long
     * folded by xoring its high and low halves: id 0x100000002 gives 2 xor 1 = 3. Because every
     * field is mutable, changing one while the object sits in a hash-based collection leaves it in
     * the wrong bucket.
     */
    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + (if (allDay) 1231 else 1237)
        result = 31 * result + (id xor (id ushr 32)).toInt()
        result = 31 * result + (endTime xor (endTime ushr 32)).toInt()
        result = 31 * result + (beginTime xor (beginTime ushr 32)).toInt()
        result = 31 * result + (titleText?.hashCode() ?: 0)
        result = 31 * result + visibTitle
        result = 31 * result + visibWhen
        result = 31 * result + visibWhere
        result = 31 * result + (whenText?.hashCode() ?: 0)
        result = 31 * result + (whereText?.hashCode() ?: 0)
        result = 31 * result + color;
        result = 31 * result + selfAttendeeStatus;

        return result
    }

    override fun toString(): String {
        return "EventInfo [" +
                "visibTitle=$visibTitle" +
                ", title=$titleText" +
                ", visibWhen=$visibWhen" +
                ", id=$id" +
                ", when=$whenText" +
                ", visibWhere=$visibWhere" +
                ", where=$whereText" +
                ", color=${String.format("0x%x", color)}" +
                ", selfAttendeeStatus=$selfAttendeeStatus" +
                "]"
    }
}
