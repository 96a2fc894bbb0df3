package app.print

import android.content.Context
import app.calendar.CalendarEvent
import app.calendar.DayAndWeekTheme
import app.time.DateRange
import java.util.Calendar

/**
 * What a printed page of the day-and-week settings preview shows: the widget's [theme], its
 * [events] in [dateRange] and the range's [title]. [darkEnabled] lets a dark configuration print
 * in dark colours.
 */
class PreviewPageData(
    val context: Context,
    val theme: DayAndWeekTheme,
    val events: List<CalendarEvent>?,
    val title: String,
    val timezone: String,
    val dateRange: DateRange<Calendar, Calendar>,
    val darkEnabled: Boolean,
)
