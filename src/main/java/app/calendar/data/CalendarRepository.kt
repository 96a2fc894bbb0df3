package app.calendar.data

import android.content.Context
import android.provider.CalendarContract.Attendees
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Calendars
import app.calendar.CalendarEvent
import app.calendar.CalendarPriorityItem
import settings.AppPreferences

/** Reads the calendars of the device's calendar provider. */
class CalendarRepository(val context: Context) {
    /**
     * The event instances between [start] and [end] that widget [widgetId] shows: those of its
     * `calendars_to_display` (ids joined by ","), or of the visible calendars when none are set,
     * without the declined ones when its `hide_declined_events` (default: the app's
     * `preferences_hide_declined`) is set; in start order.
     */
    fun loadEvents(widgetId: Int, start: Long, end: Long): ArrayList<CalendarEvent> {
        val prefs = AppPreferences.getPreferences(context)
        val hideDeclined = prefs.getBoolean("appwidget${widgetId}_hide_declined_events",
            prefs.getBoolean("preferences_hide_declined", false))
        return loadEvents(prefs.getString("appwidget${widgetId}_calendars_to_display", null), hideDeclined, start, end)
    }

    /**
     * The event instances between [start] and [end] of the calendars in [calendarIds] (ids joined
     * by ","; null or empty: the visible calendars), without the declined ones when [hideDeclined];
     * in start order.
     */
    fun loadEvents(calendarIds: String?, hideDeclined: Boolean, start: Long, end: Long): ArrayList<CalendarEvent> {
        val ids = calendarIds?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val args = ArrayList(ids)
        var selection = if (ids.isEmpty()) "${Instances.VISIBLE}=1"
        else "${Instances.CALENDAR_ID} IN (${ids.joinToString(",") { "?" }})"
        if (hideDeclined) {
            selection += " AND ${Instances.SELF_ATTENDEE_STATUS}!=?"
            args += Attendees.ATTENDEE_STATUS_DECLINED.toString()
        }
        val uri = Instances.CONTENT_URI.buildUpon().appendPath(start.toString()).appendPath(end.toString()).build()
        val projection = arrayOf(
            Instances._ID, Instances.EVENT_ID, Instances.CALENDAR_ID, Instances.TITLE, Instances.EVENT_LOCATION,
            Instances.BEGIN, Instances.END, Instances.START_DAY, Instances.END_DAY, Instances.ALL_DAY,
            Instances.DISPLAY_COLOR, Instances.SELF_ATTENDEE_STATUS, Instances.OWNER_ACCOUNT,
            Instances.ORGANIZER, Instances.CALENDAR_ACCESS_LEVEL, Instances.EVENT_TIMEZONE, Instances.RRULE,
        )
        val events = ArrayList<CalendarEvent>()
        context.contentResolver.query(uri, projection, selection, args.toTypedArray(), "begin ASC, end DESC, title ASC")?.use { c ->
            while (c.moveToNext()) {
                events += CalendarEvent(
                    c.getLong(0), c.getLong(1), c.getLong(2), c.getString(3), c.getString(4), c.getLong(5),
                    c.getLong(6), c.getInt(7), c.getInt(8), c.getInt(9) != 0, c.getInt(10), c.getInt(11),
                    c.getString(12), c.getString(13), c.getInt(14), c.getString(15), c.getString(16),
                )
            }
        }
        return events
    }

    /** The visible calendars (id, name, account, colour), in id order. */
    fun loadCalendars(): ArrayList<CalendarPriorityItem> {
        val calendars = ArrayList<CalendarPriorityItem>()
        val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_COLOR)
        context.contentResolver.query(Calendars.CONTENT_URI, projection, "${Calendars.VISIBLE}=1", null, "${Calendars._ID} ASC")?.use { c ->
            while (c.moveToNext()) {
                calendars += CalendarPriorityItem(c.getLong(0), c.getString(1) ?: "", c.getString(2), c.getInt(3))
            }
        }
        return calendars
    }
}
