/*
 * Builds the flat row list for an agenda widget covering dayCount consecutive days, starting with
 * today in the constructor's time zone. populate keeps the events that have not yet ended, formats
 * each into an EventInfo and files its index under every covered day. It then walks the days in
 * order, emitting a day header, an optional empty-day marker and that day's event rows into
 * listItems. Each row is an AgendaItem pairing a type with an index into eventInfos, headers or
 * emptyMarkers, so those lists must stay in step with listItems. populate appends without
 * clearing, so a second call adds another copy.
 */
package app.calendar.model

import android.content.ContextWrapper
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.view.View
import app.calendar.CalendarUtils
import app.calendar.ListEvent
import settings.AppPreferences
import com.jalvivex.widgets.presentation.R
import java.util.ArrayList
import java.util.Calendar
import java.util.Formatter
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone

class CalendarAppWidgetModel(
    val context: ContextWrapper,
    val timezone: String,
    val dayCount: Int
) {

    /**
     * One builder and Formatter are shared by every formatDateRange call; the builder is cleared
     * before each event so earlier text does not carry over.
     */
    private val builderLazy = lazy { StringBuilder(50) }
    private val formatterLazy = lazy { Formatter(builderLazy.value, Locale.getDefault()) }

    /**
     * Set by populate from its timeZone argument, not from the constructor's timezone; only timed
     * events get timeZoneName appended when that zone differs from the device default.
     */
    private var isOtherZone = false
    private var timeZoneName: String? = null

    /**
     * Taken once at construction; it fixes both today's Julian day and the cut-off below which
     * events count as ended.
     */
    val startMillis = System.currentTimeMillis()
    val firstJulianDay: Int // First full day of the time range
    val lastJulianDay: Int // Last full day of the time range

    // The list of events comprising the whole data set for surrounding days
    val eventInfos: MutableList<EventInfo> = ArrayList<EventInfo>(50)

    // The list of items to show in the widget
    val listItems: MutableList<AgendaItem> = ArrayList(50)

    // The list of separators, e.g. date headers, in the widget
    val headers: MutableList<DayHeader> = ArrayList(50)

    // The list of markers for days with no events
    val emptyMarkers: MutableList<EmptyDayItem> = ArrayList(50)

    init {
        val temp = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        temp.setTimeInMillis(startMillis)
        firstJulianDay = CalendarUtils.getJulianDay(temp)
        // The range is inclusive: with dayCount 7 and today at Julian day J, days J through J+6
        // are covered, while dayCount 0 leaves lastJulianDay one below firstJulianDay.
        lastJulianDay = firstJulianDay + dayCount - 1
    }

    fun populate(
        list: List<ListEvent>?,
        timeZone: String, includeEmpty: Boolean
    ) {
        // One bucket per day, with bucket i holding the rows for Julian day firstJulianDay + i; a
        // negative dayCount makes the ArrayList constructor throw.
        val recycledLists = ArrayList<LinkedList<AgendaItem>>(dayCount)
        for (i in 0 until dayCount) {
            recycledLists.add(LinkedList<AgendaItem>())
        }

        val now = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        now.timeInMillis = System.currentTimeMillis()

        // Whether daylight time is in effect now decides between the daylight and standard short
        // names, such as EDT versus EST.
        val nowDTOffset = now.get(Calendar.DST_OFFSET) != 0

        val isHomeZone = timeZone == TimeZone.getDefault().id

        // Get the current tz display name ie EST GMT+1
        isOtherZone = !isHomeZone;
        if (!isHomeZone) {
            val tz = TimeZone.getTimeZone(timeZone)
            timeZoneName = tz.getDisplayName(nowDTOffset, TimeZone.SHORT)
        }

        val lower = firstJulianDay

        list?.forEach { event ->
            // only use events that have not ended yet
            if (event.end >= startMillis) {
                val chunk = EventInfo()
                chunk.visibWhen = View.GONE
                chunk.visibWhere = View.GONE
                chunk.visibTitle = View.GONE
                val date = StringBuilder()

                // formatDateRange writes into this builder through the Formatter, so without the
                // reset each event's text would be prefixed by the text of earlier events.
                builderLazy.value.setLength(0)
                val endDay = event.endDay
                val startDay = event.startDay

                val allDay = event.allDay
                val start = event.start
                val end = event.end

                if (allDay) {
                    date.append(
                        DateUtils.formatDateRange(
                            context, formatterLazy.value,
                            start, end, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE,
                            timezone
                        )
                    )
                } else {
                    // Read once per event; a stored preference wins, and the device's 24-hour
                    // setting is only the default when none is stored.
                    val use24Hour = AppPreferences.getPreferences(context)
                        .getBoolean("use24HourFormat", DateFormat.is24HourFormat(context))
                    val flags = DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_TIME or
                        if (use24Hour) DateUtils.FORMAT_24HOUR else DateUtils.FORMAT_12HOUR

                    // Events that end on a later day than they start also get the date, since
                    // times alone would not show which day each end falls on.
                    if (endDay > startDay) {
                        date.append(DateUtils.formatDateRange(context, formatterLazy.value,
                            start, end, flags or DateUtils.FORMAT_SHOW_DATE, timezone)
                            .toString().uppercase(Locale.getDefault()))
                    } else {
                        date.append(DateUtils.formatDateRange(context, formatterLazy.value,
                            start, end, flags, timezone)
                            .toString().uppercase(Locale.getDefault()))
                    }

                    if (isOtherZone) date.append(" ").append(timeZoneName)
                }

                chunk.id = event.eventId
                chunk.beginTime = start
                chunk.endTime = end
                chunk.allDay = allDay
                chunk.whenText = date.toString()
                chunk.visibWhen = View.VISIBLE
                chunk.color  = event.color
                chunk.selfAttendeeStatus = event.selfStatus

                val title: String? = event.title
                if (title != null && title.isNotEmpty()) {
                    chunk.titleText = title
                } else {
                    chunk.titleText = context.getString(R.string.no_title_label)
                }
                chunk.visibTitle = View.VISIBLE

                val where: String? = event.location
                if (where != null && where.isNotEmpty()) {
                    chunk.visibWhere = View.VISIBLE
                    chunk.whereText = where
                } else {
                    chunk.visibWhere = View.GONE
                }

                // Adjust times so that chunk begins at earliest julian day.
                // This will make it appear at top of list even if it actually
                // started the day before.
                var firstDay = Math.max(startDay, lower)
                // Clamping keeps the bucket index in range: an event from day lower-1 to lower+1
                // with dayCount 7 lands in buckets 0 and 1, while an event wholly outside the
                // range leaves firstDay above lastDay and lands in no bucket, though it still
                // enters eventInfos.
                val lastDay = Math.min(endDay, lastJulianDay)

                // Add to eventInfos, so we can set indexing for collating
                val index = eventInfos.size
                // Rows store this position, so eventInfos may only be appended to while rows refer
                // to it; the third kept event, for example, is referenced as index 2.
                eventInfos.add(chunk)

                // chunk needs to be added to all day groups since it is multi-day
                while (firstDay <= lastDay) {
                    val recycledList = recycledLists[firstDay - lower]
                    // type 1: event row
                    val data = AgendaItem(1, index)
                    // all-day events go to the front
                    if (allDay) recycledList.addFirst(data) else recycledList.add(data)
                    firstDay++
                }
            }
        }

        // break into sections with an optional separator
        var day = lower
        for (dayList in recycledLists) {
            if (dayList.isNotEmpty() || includeEmpty) {
                // Without includeEmpty the first day gets no header, so today's events open the
                // list directly; every later day shown gets one, and every day gets one when
                // includeEmpty is set.
                val dayChanged = day != lower
                if (dayChanged || includeEmpty) {
                    val time = Calendar.getInstance().apply { CalendarUtils.setJulianDay(this, day, timezone) }.timeInMillis
                    // The first day is labelled as today, the next as tomorrow with its short
                    // date, and later days as a short date with the weekday.
                    val label: String = when (day) {
                        lower -> context.getString(R.string.today)
                        lower + 1 -> context.getString(R.string.agenda_tomorrow, DateUtils.formatDateRange(
                            context, time, time, DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE)
                        )
                        else -> DateUtils.formatDateRange(
                            context, time, time,
                            DateUtils.FORMAT_ABBREV_ALL or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY
                        )
                    }
                    val header = DayHeader(day, label)
                    val index = headers.size
                    headers.add(header)
                    // type 0: day header
                    listItems.add(AgendaItem(0, index))

                    // Reachable only when includeEmpty is set, since empty days are otherwise
                    // skipped by the check above.
                    if (dayList.isEmpty()) {
                        val index = emptyMarkers.size
                        emptyMarkers.add(EmptyDayItem(day))
                        // type 2: empty-day marker
                        listItems.add(AgendaItem(2, index))
                    }
                }
                // Event rows follow the header in bucket order, with all-day events first as
                // arranged while filling.
                listItems.addAll(dayList)
                if (!includeEmpty || recycledLists.isNotEmpty()) {
                    val pos: Int = dayList.size
                }
            }
            day++
        }
    }

    override fun toString(): String {
        return "\nCalendarAppWidgetModel [eventInfos=$eventInfos]"
    }

    companion object {
        private val TAG = CalendarAppWidgetModel::class.java.getSimpleName()
    }
}
