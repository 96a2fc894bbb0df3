package app.print

import android.app.PendingIntent
import android.content.Intent
import android.widget.RemoteViews
import app.calendar.EventTime
import app.time.DateRange
import java.util.Calendar

/** What one receive of the day-and-week provider hands to the [DayWidget] that updates a widget. */
class WidgetUpdateState {
    /** The tapped day's millis, or -1 when the widget is only redrawn. */
    var selectedTime: Long = -1L
    lateinit var interactiveRemoteViews: RemoteViews
    var appWidgetId: Int = 0
    lateinit var startAndEndTime: DateRange<Calendar, Calendar>
    var rangeStart: Long = 0
    var rangeEnd: Long = 0
    lateinit var timezone: String
    /** Broadcast of the midnight update, re-armed after each update. */
    var alarmIntent: PendingIntent? = null
    /** Opens the day's event popup. */
    lateinit var detailIntent: Intent
    var insertIntent: Intent? = null
    /** Opens the calendar app at a day. */
    var intent: Intent? = null
    /** The new event a tap on a day creates. */
    lateinit var selection: EventTime
}
