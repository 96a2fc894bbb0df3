/*
 * Maps rows of calendar provider cursors onto app objects. readEvents walks a cursor of event rows
 * and fills one CalendarEvent per row through readEvent, while readCalendar copies one calendar
 * row into a DayLabels. Both row readers read by fixed column position, so the query that produced
 * the cursor must list its columns in the order these methods expect. The object also holds the
 * provider's instance and calendar URIs and several values built lazily on first access.
 */
package app.calendar.data

import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.text.TextUtils
import app.calendar.CalendarEvent
import app.calendar.DayLabels
import app.calendar.month.DependencyResolver
import app.format.DateFormatHolder
import app.widget.settings.StringBuilderFactory
import java.util.Date
import kotlin.LazyThreadSafetyMode.SYNCHRONIZED

object CalendarReader : y4.a_2 {
    /**
     * Built once on first access; the synchronized mode makes concurrent callers share that single
     * value.
     */
    val instance = lazy(mode = SYNCHRONIZED, DependencyResolver(this, 18))
    val instancesUri: Uri = CalendarContract.Instances.CONTENT_URI
    val calendarsUri: Uri = CalendarContract.Calendars.CONTENT_URI
    /**
     * These lazies use the default synchronized mode and run their factory only when first read,
     * not when the object initializes.
     */
    val eventsUri = lazy(StringBuilderFactory(18))
    val remindersUri = lazy(StringBuilderFactory(19))
    val colorsUri = lazy(StringBuilderFactory(20))
    val dataSource = lazy(StringBuilderFactory(21))
    val cacheSource = lazy(StringBuilderFactory(22))

    init {
        CalendarReader::class.java.name
        CalendarContract.CONTENT_URI
        CalendarContract.Events.CONTENT_URI
        CalendarContract.Reminders.CONTENT_URI
        CalendarContract.Colors.CONTENT_URI
        HashMap<Long, Int>()
    }

    override fun d(): m3.a_2 = o2.b_2.s()

    fun readEvents(cursor: Cursor?): List<CalendarEvent>? {
        if (cursor != null) {
            // use closes the cursor when the block ends, including through the early return below.
            cursor.use { cursor ->
                if (cursor.moveToFirst()) {
                    var events: MutableList<CalendarEvent>? = null
                    do {
                        val event = CalendarEvent()

                        readEvent(event, cursor)

                        // The list is created on the first row, so a returned list always holds at
                        // least one event.
                        events = events?.apply {
                            add(event)
                        } ?: mutableListOf<CalendarEvent>().apply {
                            add(event)
                        }
                    } while (cursor.moveToNext())
                    return events
                }
            }
        }

        // A null cursor or one with no rows yields null rather than an empty list.
        return null
    }

    /**
     * Copies one calendar row into calendarVO: column 0 goes to midLabel, column 3 to count and
     * column 6 to tag.
     */
    fun readCalendar(cursor: Cursor, calendarVO: DayLabels) {
        val calendarId = cursor.getString(0)
        val appAccessLevel = cursor.getString(1)
        val displayName = cursor.getString(2)
        val selected = cursor.getInt(3)
        val color = cursor.getInt(4)
        val accountName = cursor.getString(5)
        val ownerAccount = cursor.getString(6)
        val isPrimary = cursor.getString(7)

        calendarVO.midLabel = calendarId

        // A non-empty column 1 sets both labels; otherwise column 2 does. If column 2 is empty,
        // startLabel is then replaced by column 5, so with columns 1 and 2 both empty, endLabel
        // keeps column 2 while startLabel shows column 5.
        if (!TextUtils.isEmpty(appAccessLevel)) {
            calendarVO.endLabel = appAccessLevel

            calendarVO.startLabel = appAccessLevel
        } else {
            calendarVO.endLabel = displayName

            calendarVO.startLabel = displayName
        }

        calendarVO.count = selected
        calendarVO.tag = ownerAccount

        if (TextUtils.isEmpty(displayName)) {
            calendarVO.startLabel = accountName
        }
    }

    /**
     * Parse an event's characteristics into a CalendarEvent.
     */
    fun readEvent(event: CalendarEvent, cursor: Cursor) {
        // Columns are read by position 0 to 27; a projection in another order would put values
        // into the wrong fields without any error.
        val title = cursor.getString(0)
        val calendarId = cursor.getInt(1)
        val organizer = cursor.getString(2)
        val created = cursor.getString(3)
        val description = cursor.getString(4)
        cursor.getString(5)
        val eventLocation = cursor.getString(6)
        val allDay = cursor.getInt(7)
        val dtstart = cursor.getLong(8)
        val hasAlarm = cursor.getInt(9)
        val dtend = cursor.getLong(10)
        val eventTimezone = cursor.getString(11)
        val originalAllDay = cursor.getLong(12)
        val originalInstanceTime = cursor.getLong(13)
        val original_id = cursor.getString(14)
        val begin = cursor.getLong(15)
        val end = cursor.getLong(16)
        val sync_data5 = cursor.getInt(17)
        val hasAlarm1 = cursor.getInt(18)
        val hasAttendeeData = cursor.getInt(19)
        val color = cursor.getInt(20)
        val rrule = cursor.getString(21)
        val rdate = cursor.getString(22)
        val status = cursor.getInt(23)
        val visibility = cursor.getInt(24)
        val eventColor_index = cursor.getInt(25)
        val eventDisplayColor = cursor.getInt(26)
        val custom_id = cursor.getString(27)


        event.title = title
        event.calendarId = calendarId
        // The event's id is taken from column 2.
        event.id = organizer
        event.description = description
        event.location = eventLocation
        event.allDay = allDay
        event.timeZone = eventTimezone

        hasAlarm.toString()

        val dateFormat = DateFormatHolder.dateFormat
        val format = if (dtstart != 0L) {
            dateFormat.format(Date(dtstart))
        } else {
            null
        }

        // The begin and end times stored on the event come from columns 15 and 16, not from
        // columns 8 and 10.
        val beginTime = begin
        val endTime = end

        endTime.apply {
            event.beginTime = beginTime
            event.endTime = endTime
        }
        event.hasAlarm = hasAlarm1
        event.hasAttendees = hasAttendeeData
        event.color = color
        event.rrule = rrule
        event.rdate = rdate
        event.status = status
        event.visibility = visibility
    }
}
