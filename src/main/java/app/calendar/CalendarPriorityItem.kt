/*
 * Holds one calendar's id, name, optional account name and color as a value object, with equality,
 * hashing and text form written out by hand over all four fields.
 */
package app.calendar

data class CalendarPriorityItem(
    @JvmField val id: Long,
    @JvmField val name: String,
    @JvmField val accountName: String?,
    @JvmField val color: Int
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CalendarPriorityItem) return false
        if (id != other.id) return false
        if (name != other.name) return false
        if (accountName != other.accountName) return false
        return color == other.color
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        // A null accountName contributes 0, so two items that differ only by null versus a name
        // hashing to 0 collide.
        result = 31 * result + (accountName?.hashCode() ?: 0)
        result = 31 * result + color
        return result
    }

    override fun toString(): String {
        return "CalendarPriorityItem(id=$id, name=$name, accountName=$accountName, color=$color)"
    }
}
