package app.calendar.month

import android.content.Context
import android.content.SharedPreferences
import app.calendar.CalendarEvent
import app.calendar.WidgetSettingsFactory
import java.util.Calendar
import java.util.TimeZone

/**
 * What the month print draws: a copy of the settings, the events of the shown weeks, the shown
 * range and its title, and the preferences the header frame is read from.
 */
class PrintContext(
    val context: Context,
    val printViewSettings: WidgetSettingsFactory,
    val appWidgetId: Int,
    events: List<CalendarEvent>?,
    val startTime: Long,
    val weekStart: Long,
    val headerText: String,
    val sharedPreferences: SharedPreferences,
) {
    val holidays: MutableList<CalendarEvent>? = events?.toMutableList()

    /** The start time and week start, as the grid's builder takes them. */
    val settings: Long get() = startTime
    val calendar: Long get() = weekStart

    /** The weeks shown: the type's 1 to 4, or the rows from the week start to the month's end. */
    val weekCount: Int
        get() {
            val type = printViewSettings.type
            if (type in 0..3) return type + 1
            val end = Calendar.getInstance(TimeZone.getDefault())
            end.timeInMillis = startTime
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH))
            val rows = ((end.timeInMillis - weekStart) / (7 * 86_400_000L) + 1).toInt()
            return rows.coerceIn(5, 6)
        }
}

/** The print pipeline's names of the print context and of the adapter. */
typealias PrintState = PrintContext
typealias PrintPreviewHelper = CalendarPrintAdapter
