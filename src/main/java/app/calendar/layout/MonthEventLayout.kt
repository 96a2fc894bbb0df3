/*
 * Computes where an event bar sits horizontally in one week row of a month grid, turning Julian
 * day ranges into pixel start and end positions through positionOf and endOf from RowLayout.
 * layoutEvent can trim the first or last day of a timed event that falls outside the visible
 * hours, then hands the remaining range to layoutRange. layoutRange clips the range to the seven
 * days starting at rowStart. When Saturday or Sunday is hidden, it maps days to displayed columns
 * through a WeekDayCalculator that getEventPlacer caches per week start, weekend flags and time
 * zone. computeStartOffset reports how many days the first shown column lies after the configured
 * week start.
 */
package app.calendar.layout

import app.calendar.CalendarEvent
import app.calendar.EndIndexInvalid
import app.calendar.EventDayAndPosition
import app.calendar.FilteredEventDay
import app.calendar.InvalidIndex
import app.calendar.RowLayout
import app.calendar.StartIndexInvalid
import app.calendar.ValidIndex
import app.calendar.WeekDayCalculator
import app.calendar.WidgetSettingsFactory
import app.calendar.CalendarUtils
import util.DisplayUtils
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

/**
 * Places events horizontally within one week row. width is the row's total length, and rowCount
 * the base offset.
 */
class MonthEventLayout(
        var width: Int,
        drawingSettings: WidgetSettingsFactory,
        private val timezone: String,
        private val rtl: Boolean,
        private val rowCount: Int
) : RowLayout(drawingSettings.daysPerWeek, rtl) {
    private val settings: WidgetSettingsFactory = drawingSettings
    /**
     * Keyed by the string built in getEventPlacer; entries are never removed, so there is one
     * calculator per distinct key for the life of this layout.
     */
    private val placerCache: MutableMap<String, WeekDayCalculator> = HashMap<String, WeekDayCalculator>()

    override fun itemSpan(): Int {
        // Example: width 700, no week numbers, 7 days gives 100. With 72 px of padding it gives
        // (700 - 72) / 7 = 89, since integer division truncates.
        return (width - getPadding()) / settings.daysPerWeek
    }

    override fun baseOffset(): Int {
        return rowCount
    }

    override fun getPadding(): Int {
        // The week-number column reserves 24 dp, converted to pixels, which itemSpan subtracts
        // before dividing the width among the days.
        val padding = if (settings.showWeekNumber) DisplayUtils.dpToPx(24) else 0
        return padding
    }

    override fun totalLength(): Int {
        return width
    }

    /**
     * Right-to-left rows are laid out backwards, which is also why layoutRange swaps start and end
     * columns when rtl is set.
     */
    override fun isForward(): Boolean {
        return !rtl
    }

    /**
     * Timed events with hour truncation have their first day dropped when they start at or after
     * the end hour, and their last day when they end at or before the start hour. All-day events and untruncated settings go straight to layoutRange.
     */
    fun layoutEvent(rowStart: Int, event: CalendarEvent ): EventDayAndPosition {
        val startDay0: Int
        val endDay0: Int

        // Trimming applies only to timed events when visible-hours-only is on; every other event
        // falls through to layoutRange with its full day range.
        if ( !event.isAllDay && settings.showVisibleHoursOnly )
        {
            // The range is clipped to the row first, rowStart + 6 being its seventh day, so the
            // trimming below only ever drops a day that is shown in this row.
            startDay0 = event.startDay.coerceAtLeast(rowStart)
            endDay0 = event.endDay.coerceAtMost(rowStart + 6)

            // Judged after clipping, e.g. an event on days 10..12 in a row starting at day 12
            // becomes 12..12 and counts as single-day here.
            val singleDayEvent = startDay0 == endDay0
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            calendar.timeInMillis = event.startMillis
            // Despite its name, day holds the hour at which the event starts, in the layout's time
            // zone.
            val day = CalendarUtils.getHour(calendar)
            // A start before rowStart was already cut off by the clipping, so the first day is
            // trimmed only when the event really begins in this row; the same holds for the end.
            val startsInRow = event.startDay >= rowStart
            val endsInRow = event.endDay <= rowStart + 6
            val endDay = run {
                var startDayValue = startDay0
                var startTruncated = false
                // first event day truncate.
                if (startsInRow && day > settings.endHour) {
                    if ( singleDayEvent )
                    {
                        // Hide current event day.
                        return@run FilteredEventDay(isValid = false)
                    }

                    startDayValue++
                    startTruncated = true
                } else if (startsInRow && day == settings.endHour &&
                        CalendarUtils.getMinute(calendar) >= settings.endMinute ) {
                    if ( singleDayEvent )
                    {
                        // Hide current event day.
                        return@run FilteredEventDay(isValid = false)
                    }

                    startDayValue++
                    startTruncated = true
                }
                var endDayValue = endDay0
                var endTruncated = false
                // Moving the calendar to the end time makes the getMinute call below read the end
                // minute, not the start minute.
                calendar.timeInMillis = event.endMillis
                // endHourOf gets the end time and the duration; its result is compared with
                // startHour, and the calendar's minute with startMinute.
                val endMinuteInDay = CalendarUtils.endHourOf(calendar, event.endMillis - event.startMillis)
                // last event day truncate.
                if (endsInRow && endMinuteInDay < settings.startHour) {
                    if ( singleDayEvent )
                    {
                        // Hide current event day.
                        return@run FilteredEventDay(isValid = false)
                    }

                    endDayValue--
                    endTruncated = true
                } else if (endsInRow && endMinuteInDay == settings.startHour &&
                        CalendarUtils.getMinute(calendar) <= settings.startMinute) {
                    if ( singleDayEvent )
                    {
                        // Hide current event day.
                        return@run FilteredEventDay(isValid = false)
                    }

                    endDayValue--
                    endTruncated = true
                }

                // The first and last event day truncate at same day. Both true.
                if ( startTruncated && endTruncated &&
                    ( endDay0 - startDay0 == 1 )
                )
                {
                    // Nothing is left to show.
                    return@run FilteredEventDay(isValid = false)
                }
                FilteredEventDay( startDayValue, endDayValue )
            }
            if ( !endDay.isValid )
            {
                // A hidden event returns zeros with the last flag false, whereas layoutRange's
                // out-of-row result passes true.
                return EventDayAndPosition(0, 0, 0, 0, false)
            }

            return layoutRange(rowStart, endDay.startDay, endDay.endDay )
        }

        startDay0 = event.startDay
        endDay0 = event.endDay

        return layoutRange(rowStart, startDay0, endDay0 )
    }

    fun layoutRange(rowStart: Int, startDay: Int, endDay: Int ): EventDayAndPosition {
        // Example with rowStart 100: ranges ending before day 100 or starting after day 106 do not
        // touch this row.
        if (endDay < rowStart || startDay > (rowStart + 6))
            return EventDayAndPosition(0, 0, 0, 0, true)
        var startDay0: Int = startDay.coerceAtLeast(rowStart)
        var endDay0: Int = endDay.coerceAtMost( rowStart + 6 )

        // With both weekend days shown each day maps straight to a column, e.g. rowStart 100 and
        // days 102..104 give columns 2..4; in rtl the indices are swapped before positionOf and
        // endOf.
        if (settings.showSaturday && settings.showSunday) {
            var start = startDay0 - rowStart
            var end = endDay0 - rowStart
            if (rtl) {
                val temp = start
                start = end
                end = temp
            }
            return EventDayAndPosition(
                    positionOf(start), endOf(end),
                    startDay0,
                    endDay0)
        } else {

            // Find the columns of the first and last day among the displayed week days.
            val firstDayCalendar = Calendar.getInstance()
            // Each end's day of week, taken in the layout's time zone, is looked up among the
            // displayed week days; -1 means that day is a hidden weekend day.
            CalendarUtils.setJulianDay(firstDayCalendar, startDay0, timezone)
            val startWeekDay = firstDayCalendar.get(Calendar.DAY_OF_WEEK)
            var startColumn = getEventPlacer().weekDays.indexOf(startWeekDay)

            val endDayCalendar = Calendar.getInstance()
            CalendarUtils.setJulianDay(endDayCalendar, endDay0, timezone)
            val endWeekDay = endDayCalendar.get(Calendar.DAY_OF_WEEK)
            var endColumn = getEventPlacer().weekDays.indexOf(endWeekDay)

            var lineToWeekStart = startWeekDay == rowStart + 6
            // The case is picked by which ends fall on hidden days: only the end, only the start,
            // both, or neither.
            val layoutEvent = when {
                startColumn >= 0 && endColumn < 0 -> EndIndexInvalid()
                startColumn < 0 && endColumn >= 0 -> StartIndexInvalid()
                startColumn < 0 && endColumn < 0 -> InvalidIndex()
                else -> ValidIndex()
            }

            return when (layoutEvent) {
                is InvalidIndex -> {
                    /*
                    Hide display
                     */
                    if (settings.startDayOfWeek != 1) {
                        return EventDayAndPosition(0, 0, 0, 0, false)
                    }

                    /*
                    Display based on startWeekDay and endWeekDay.
                     */
                    startColumn = getEventPlacer().nextDayIndex(
                        startDay0,
                        endDay0,
                        startWeekDay
                    )
                    endColumn = getEventPlacer().previousDayIndex(
                        endDay0,
                        startDay0,
                        endWeekDay
                    )

                    if (startColumn < 0 || endColumn < 0) {
                        return EventDayAndPosition(0, 0, 0, 0, false)
                    }

                    // The reported days come from findEndDay with the start's week day and
                    // findStartDay with the end's week day; only the pixel positions swap for rtl.
                    return if (!rtl) {
                        EventDayAndPosition(
                            positionOf(startColumn), endOf(endColumn),
                            getEventPlacer().findEndDay(
                                startDay0,
                                endDay0,
                                startWeekDay
                            ),
                            getEventPlacer().findStartDay(
                                startDay0,
                                endDay0,
                                endWeekDay
                            ))
                    } else {
                        EventDayAndPosition(
                            positionOf(endColumn), endOf(startColumn),
                            getEventPlacer().findEndDay(
                                startDay0,
                                endDay0,
                                startWeekDay
                            ),
                            getEventPlacer().findStartDay(
                                startDay0,
                                endDay0,
                                endWeekDay
                            ))
                    }
                }
                is StartIndexInvalid -> {
                    if (lineToWeekStart) {
                        return EventDayAndPosition(0, 0, 0, 0, false)
                    }

                    // The start is hidden, so the bar begins right after the previous shown
                    // column, or at column 0 when previousDayIndex gives -1.
                    val previousDayIndex = getEventPlacer().previousDayIndex(
                        startDay0,
                        rowStart,
                        startWeekDay
                    )

                    if (!rtl) {
                        EventDayAndPosition(
                            if (previousDayIndex == -1) positionOf(0) else endOf(
                                previousDayIndex
                            ),
                            endOf(endColumn),
                            getEventPlacer().findEndDay(
                                startDay0,
                                endDay0,
                                startWeekDay
                            ), endDay0)
                    } else {
                        EventDayAndPosition(
                            positionOf(endColumn),
                            if (previousDayIndex == -1) endOf(0) else positionOf(
                                previousDayIndex
                            ),
                            getEventPlacer().findEndDay(
                                startDay0,
                                endDay0,
                                startWeekDay
                            ), endDay0)
                    }
                }
                is EndIndexInvalid -> {
                    // The end is hidden, so the bar stops at the next shown column found up to the
                    // row's last day, or at the last column when nextDayIndex gives -1.
                    val nextDayIndex = getEventPlacer().nextDayIndex(
                        endDay0,
                        rowStart + 6,
                        endWeekDay
                    )

                    val columnCount = weekDayCount

                    if (!rtl) {
                        EventDayAndPosition(positionOf(startColumn),
                                if (nextDayIndex == -1) endOf( columnCount - 1 )
                                else positionOf( nextDayIndex ),
                                startDay0, getEventPlacer().findStartDay(
                                startDay0,
                                endDay0,
                                endWeekDay
                        ))
                    } else {
                        EventDayAndPosition(
                                if (nextDayIndex == -1) positionOf( columnCount - 1 )
                                else  endOf( nextDayIndex ),
                                endOf(startColumn), startDay0,
                                getEventPlacer().findStartDay(
                                        startDay0,
                                        endDay0,
                                        endWeekDay
                                ))
                    }
                }
                is ValidIndex -> {
                    // Both ends are shown, so only the columns swap for rtl while the days stay as
                    // clipped.
                    val reverseIfRtl = if (rtl) endColumn else startColumn
                    val reverseIfRtl2 = if (rtl) startColumn else endColumn

                    EventDayAndPosition(positionOf(reverseIfRtl), endOf(reverseIfRtl2), startDay0, endDay0)
                }
            }

        }
    }

    fun getEventPlacer(): WeekDayCalculator {
        // Example: startDayOfWeek 1 with both weekend days shown gives (31 + 1231) * 31 + 1231 =
        // 40353, so the key is 40353:: plus the time zone.
        val stringBuilder = StringBuilder()
        stringBuilder.append(
                (settings.startDayOfWeek * 31 + (if (settings.showSaturday) 1231 else 1237)) * 31
                        + (if (settings.showSunday) 1231 else 1237))
                .append("::").append(timezone)
        val str: String = stringBuilder.toString()
        var placer = placerCache[str]
        if (placer == null) {
            // The calculator is built from the same settings object whatever the key, so the key
            // only decides when a new one is made.
            placer = WeekDayCalculator(settings)
            placerCache[str] = placer
        }
        return placer
    }

    fun computeStartOffset(): Int {
        // Example: startDayOfWeek 1 with Sunday hidden and weekDays[0] equal to 2 gives an offset
        // of 1; days wrap from 7 back to 1.
        val placer: WeekDayCalculator = getEventPlacer()
        val theme: WidgetSettingsFactory = placer.themeVO
        // With both weekend days shown the first column is the week start itself, so the offset is
        // 0.
        return if (theme.showSaturday && theme.showSunday) {
            0
        } else {
            var offset = 0
            val firstDay = placer.weekDays[0]
            var day = theme.startDayOfWeek
            if (day == firstDay) {
                return 0
            }
            do {
                offset++
                day = if (day == 7) 1 else day + 1
                if (day == placer.weekDays[0]) {
                    return offset
                }
            } while (day != firstDay)
            offset
        }
    }
}
