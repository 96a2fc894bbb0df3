package app.data

import android.content.Context
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Instances
import app.calendar.ListEvent

/** Reads event instances from the device's calendar provider. */
class EventRepository(val context: Context) {
    /**
     * The instances between [startTime] and [endTime] of the calendars in [calendarIds] (ids
     * joined by ","), or of the visible calendars when it is null or empty, in start order.
     * [hideDeclined] leaves out the events the user declined.
     */
    fun queryEvents(startTime: Long, endTime: Long, hideDeclined: Boolean, calendarIds: String?): List<ListEvent> {
        val uri = Instances.CONTENT_URI.buildUpon()
            .appendPath(startTime.toString()).appendPath(endTime.toString()).build()
        var selection = if (calendarIds.isNullOrEmpty()) {
            "${Instances.VISIBLE}=1"
        } else {
            "${Instances.CALENDAR_ID} in ($calendarIds)"
        }
        if (hideDeclined) {
            selection += " AND ${Instances.SELF_ATTENDEE_STATUS}!=${Attendees.ATTENDEE_STATUS_DECLINED}"
        }
        val projection = arrayOf(
            Instances._ID, Instances.EVENT_ID, Instances.ALL_DAY, Instances.BEGIN, Instances.END,
            Instances.TITLE, Instances.EVENT_LOCATION, Instances.START_DAY, Instances.END_DAY,
            Instances.DISPLAY_COLOR, Instances.SELF_ATTENDEE_STATUS, Instances.CALENDAR_ID,
        )
        val events = ArrayList<ListEvent>()
        context.contentResolver.query(uri, projection, selection, null, "begin ASC, end DESC, title ASC")?.use { c ->
            while (c.moveToNext()) {
                events += ListEvent(
                    c.getInt(0), c.getLong(1), c.getInt(2) != 0, c.getLong(3), c.getLong(4),
                    c.getString(5), c.getString(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getLong(11),
                )
            }
        }
        return events
    }
}
