/*
 * Draws one week row of a month grid onto a canvas, in a fixed order: column backgrounds and
 * lines, week number, day numbers, then event bars and the "+n" overflow counts. Before draw, the
 * caller sets firstJulianDay, holidayDays, eventCountByDay and shortEvents, and adds spans through
 * addEventSpan or addTimedEventSpan. Those methods turn each event into an EventDayAndPosition
 * through cellLayout and keep it in eventSlots. draw then hands out vertical slots greedily over a
 * sorted copy of eventSlots. fillPaint and eventTextPaint are shared by every drawing step, so
 * each step sets its colour before use.
 */
package app.calendar.render

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.SparseIntArray
import android.util.TypedValue
import androidx.core.graphics.ColorUtils
import app.calendar.CalendarEvent
import app.calendar.CalendarEventsProvider
import app.calendar.CalendarUtils
import app.calendar.EventDayAndPosition
import app.calendar.WidgetSettingsFactory
import app.calendar.layout.MonthEventLayout
import app.color.ColorUtils as PaletteColors
import app.color.PaletteUtils
import app.locator.ServiceLocator
import com.jalvivex.core.shared.R as SharedR
import util.DisplayUtils
import java.util.Calendar
import java.util.TimeZone

/**
 * Draws one week row of the month grid between [top] and top + [rowHeight]: cell backgrounds
 * (skin 0), grid lines, week number, day numbers with the today highlight, then the events in
 * stacked slots, all-day and long events as bars over the days they cover. The coordinator fills
 * the day arrays, the events and the spans before draw.
 */
class MonthWeekDrawer(
    val context: Context,
    val focusMonth: Int,
    val settings: WidgetSettingsFactory,
    val timeZoneId: String,
    val weekStartMillis: Long,
    val isRtl: Boolean,
    private val top: Int,
    private val rowHeight: Int,
    val cellSpacing: Int,
    private val gridPaint: Paint,
) {
    /** Shown event: the event and where its bar lies in this row. */
    class EventSpan(val event: CalendarEvent, val position: EventDayAndPosition)

    /**
     * draw indexes focusDay and dayNumbers by shown column (hidden weekdays left out), so each
     * needs an entry for every shown column; these lazy values are built on first read and cached
     * for the drawer's life.
     */
    val focusDay: BooleanArray by lazy { RendererValueFactory(this, 0).invoke() as BooleanArray }
    @Suppress("UNCHECKED_CAST")
    val dayNumbers: Array<String?> by lazy { RendererValueFactory(this, 3).invoke() as Array<String?> }
    /**
     * Drawn in place of a null or empty event title.
     */
    private val noTitleLabel: String by lazy { RendererValueFactory(this, 2).invoke() as String }
    /**
     * draw clones this calendar before stepping through the week, so the cached instance keeps
     * pointing at the week's first day.
     */
    val weekStartCalendar: Calendar by lazy { RendererValueFactory(this, 4).invoke() as Calendar }
    val weekEndCalendar: Calendar by lazy { RendererValueFactory(this, 5).invoke() as Calendar }
    /**
     * Maps column indices to x pixels and events to bar positions; draw and both span methods go
     * through it.
     */
    private val cellLayout: MonthEventLayout by lazy { RendererValueFactory(this, 6).invoke() as MonthEventLayout }

    /**
     * Both text paints keep whatever colour the last step set; each drawing step assigns its own
     * colour first.
     */
    val dayNumberPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val eventTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shared by the backgrounds, the today highlight, the week number box and the event bars; the
     * highlight changes its style and draw sets it back to FILL.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var weekEndMillis = 0L
    /**
     * Julian day of the week's first day, hidden or not; holidayDays, hidden and used are all
     * indexed by day minus this value (0 to 6).
     */
    var firstJulianDay = 0
    var lastJulianDay = 0

    var events: List<CalendarEvent>? = null
    var holidayCalendarIds: HashSet<Long>? = null
    /** Unchecked holiday titles by holiday calendar id. */
    val holidaysFilter = HashMap<Long, Set<String>?>()
    /** Short single-day events inside the visible hours, by Julian day. */
    val eventCountByDay = SparseIntArray()
    /**
     * Kept in the order added; draw sorts a copy, so adding order doesn't decide the slots.
     */
    val eventSlots = ArrayList<EventSpan>()
    /** Days (index from the first day of the week) with an all-day holiday. */
    val holidayDays = HashMap<Int, Boolean>()
    var longEvents: ArrayList<CalendarEvent>? = null
    /**
     * draw lays out only those that start and end on the same Julian day and have a non-zero count
     * in eventCountByDay.
     */
    var shortEvents: ArrayList<CalendarEvent>? = null

    fun getCellMetrics(): MonthEventLayout = cellLayout

    fun getFirstDayCalendar(): Calendar = weekStartCalendar

    fun getFirstDay(): Int = firstJulianDay

    /**
     * Always six days after the first, even when Saturday or Sunday columns are hidden.
     */
    fun computeLastJulianDay(): Int = firstJulianDay + 6

    /**
     * && binds tighter than ||, so this reads (hide Saturday and it is Saturday) or (hide Sunday
     * and it is Sunday).
     */
    fun isHiddenDayOfWeek(dayOfWeek: Int): Boolean =
        !settings.showSaturday && dayOfWeek == Calendar.SATURDAY || !settings.showSunday && dayOfWeek == Calendar.SUNDAY

    fun getDayNumberTextSize(): Float = scaledSize(settings.dateSize)

    fun getEventTextSize(): Float = scaledSize(settings.titleSize)

    /**
     * Sizes are in sp when system font scaling is on, otherwise in dp; for example 12 at density 2
     * with a font scale of 1 gives 24 px either way, but only sp grows with a larger system font.
     */
    private fun scaledSize(size: Int): Float = TypedValue.applyDimension(
        if (settings.useSystemFontScaling) TypedValue.COMPLEX_UNIT_SP else TypedValue.COMPLEX_UNIT_DIP,
        size.toFloat(),
        context.resources.displayMetrics,
    )

    /** All-day events and events of a day or more are long; they get bars across their days. */
    fun isLongEvent(event: CalendarEvent): Boolean =
        event.isAllDay || event.endMillis - event.startMillis >= DateUtils.DAY_IN_MILLIS

    /**
     * Positions the event over Julian days startDay to endDay, relative to the week's first day.
     */
    fun addEventSpan(event: CalendarEvent, startDay: Int, endDay: Int) {
        addSpan(event, cellLayout.layoutRange(firstJulianDay, startDay, endDay))
    }

    /** A timed event without the days that lie outside the visible hours. */
    fun addTimedEventSpan(event: CalendarEvent) {
        addSpan(event, cellLayout.layoutEvent(firstJulianDay, event))
    }

    /**
     * A span is kept only when it is visible and its end lies right of its start, so zero-width
     * positions never take a slot.
     */
    private fun addSpan(event: CalendarEvent, position: EventDayAndPosition) {
        if (position.visible && position.end > position.start) eventSlots.add(EventSpan(event, position))
    }

    fun draw(canvas: Canvas) {
        val layout = cellLayout
        val pad = DisplayUtils.dpToPx(context, 2)
        val bottom = top + rowHeight
        // Today is taken in the widget's time zone, not the device's, so that it matches the
        // Julian days of the columns.
        val today = CalendarUtils.getJulianDay(Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)))
        // Julian day and day of week of each shown column.
        val columnDays = ArrayList<Int>()
        val columnWeekDays = ArrayList<Int>()
        val day = weekStartCalendar.clone() as Calendar
        // Only shown weekdays become columns, so column indices shift: with a Sunday week start
        // and Sunday hidden, column 0 is firstJulianDay + 1.
        for (i in 0..6) {
            if (!isHiddenDayOfWeek(CalendarUtils.getDayOfWeek(day))) {
                columnDays.add(firstJulianDay + i)
                columnWeekDays.add(CalendarUtils.getDayOfWeek(day))
            }
            CalendarUtils.addDay(day)
        }

        for (col in columnDays.indices) {
            val left = layout.positionOf(col).toFloat()
            val right = layout.endOf(col).toFloat()
            // Skin 0 has no background drawable: the focus month and the side months get their
            // own background colours.
            if (settings.theme == 0) {
                val bg = if (focusDay[col]) settings.primaryMonthBackgroundColor else settings.secondaryMonthBackgroundColor
                // settings.alpha is a transparency amount, so alpha 0 draws an opaque cell and
                // alpha 100 gives alpha 155.
                fillPaint.color = ColorUtils.setAlphaComponent(bg, 255 - settings.alpha)
                canvas.drawRect(left, top.toFloat(), right, bottom.toFloat(), fillPaint)
            }
            if (settings.showVerticalLine && col > 0) {
                // Each column but the first gets a line on its leading edge, which is the right
                // edge when the layout is mirrored for RTL.
                val x = if (isRtl) right else left
                canvas.drawLine(x, top.toFloat(), x, bottom.toFloat(), gridPaint)
            }
        }
        canvas.drawLine(0f, top.toFloat(), layout.totalLength().toFloat(), top.toFloat(), gridPaint)

        if (settings.showWeekNumber) drawWeekNumber(canvas, layout, pad)

        // Day numbers, the today highlight behind today's.
        val numberHeight = dayNumberPaint.descent() - dayNumberPaint.ascent()
        // ascent is negative, so subtracting it puts the top of the digits pad pixels below the
        // row's top.
        val baseline = top + pad - dayNumberPaint.ascent()
        val dayColors = IntArray(columnDays.size)
        for (col in columnDays.indices) {
            val weekDay = columnWeekDays[col]
            var color = when {
                // The first matching case wins: a holiday Sunday takes the holiday colour.
                // holidayDays is keyed by day offset, not by column.
                settings.highlightHolidays && holidayDays[columnDays[col] - firstJulianDay] == true -> settings.holidayColor
                settings.highlightSundays && weekDay == Calendar.SUNDAY -> settings.sundayColor
                settings.highlightSaturdays && weekDay == Calendar.SATURDAY -> settings.saturdayColor
                else -> settings.weekdayColor
            }
            // Days outside the focus month fade to alpha 0x66 (about 40 %); the colour is stored
            // before the null check, so the "+n" counts still use it.
            if (!focusDay[col] && settings.fadeSideMonths) color = ColorUtils.setAlphaComponent(color, 0x66)
            dayColors[col] = color
            val text = dayNumbers[col] ?: continue
            val textWidth = dayNumberPaint.measureText(text)
            // In RTL the number is right-aligned, 2·pad inside the column's end; otherwise it
            // starts 2·pad inside its start.
            val x = if (isRtl) layout.endOf(col) - pad * 2 - textWidth else layout.positionOf(col) + pad * 2f
            if (columnDays[col] == today) {
                var highlight = settings.todayHighlightColor
                // Int.MIN_VALUE marks the colour as unset, and the app's primary colour is used
                // instead.
                if (highlight == Int.MIN_VALUE) highlight = PaletteUtils.getPrimaryColor(context)
                fillPaint.color = highlight
                // Type 1 draws a ring, type 2 a filled square and any other type a filled circle;
                // the number turns white on the filled shapes only.
                fillPaint.style = if (settings.todayHighlightType == 1) Paint.Style.STROKE else Paint.Style.FILL
                val cx = x + textWidth / 2
                val cy = top + pad + numberHeight / 2
                // The shape is 1.2 times the number's text height across, so it reaches a little
                // past the digits.
                val radius = numberHeight * 0.6f
                if (settings.todayHighlightType == 2) {
                    canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, fillPaint)
                } else {
                    canvas.drawCircle(cx, cy, radius, fillPaint)
                }
                fillPaint.style = Paint.Style.FILL
                if (settings.todayHighlightType != 1) color = Color.WHITE
            }
            dayNumberPaint.color = color
            canvas.drawText(text, x, baseline, dayNumberPaint)
        }

        // Short single-day events counted inside the visible hours take their places after the
        // spans the coordinator added.
        shortEvents?.filter { it.startDay == it.endDay && eventCountByDay.get(it.startDay) > 0 }
            ?.forEach { addTimedEventSpan(it) }
        // One slot is one text line plus pad; for example descent − ascent = 28.4 with pad 4 gives
        // 32 px.
        val slotHeight = (eventTextPaint.descent() - eventTextPaint.ascent()).toInt() + pad
        val firstSlotTop = top + pad * 2 + numberHeight.toInt()
        // For example, top 0, row 200, pad 4 and a number height of 30 give firstSlotTop 38 and
        // (200 − 38) / 32 = 5 slots; maxOf guards against rows too short for any slot.
        val slotCount = maxOf(0, (bottom - firstSlotTop) / slotHeight)
        // used[day offset][slot] marks the slots already taken on each day of the week.
        val used = Array(7) { BooleanArray(slotCount) }
        val hidden = IntArray(7)
        // Earlier start days go first, then longer spans, then all-day before timed (false sorts
        // first), then earlier start times, so long bars claim the top slots.
        val ordered = eventSlots.sortedWith(
            compareBy<EventSpan>({ it.position.startDay }, { -(it.position.endDay - it.position.startDay) },
                { !it.event.isAllDay }, { it.event.startMillis })
        )
        for (span in ordered) {
            // Spans reaching into the weeks before or after are clamped to offsets 0–6, so they
            // only claim slots in this row.
            val days = (span.position.startDay - firstJulianDay).coerceIn(0, 6)..(span.position.endDay - firstJulianDay).coerceIn(0, 6)
            // The title takes as many slots as its lines, at most wordWrapOption + 1 and the row's slots.
            val maxLines = minOf(settings.wordWrapOption + 1, slotCount).coerceAtLeast(1)
            val lines = wrap(eventText(span.event), span.position.end - span.position.start - pad * 4, maxLines)
            // Finds the topmost slot whose lines.size consecutive slots are free on every covered
            // day; when there are more lines than slots the range is empty and the result is null.
            val slot = (0..slotCount - lines.size).firstOrNull { s -> days.all { d -> (s until s + lines.size).all { !used[d][it] } } }
            if (slot == null) {
                // A span without a slot is counted as hidden on every day it covers.
                days.forEach { hidden[it]++ }
                continue
            }
            days.forEach { d -> (slot until slot + lines.size).forEach { used[d][it] = true } }
            // The bar covers all its slots but the trailing pad, which stays as the gap to the
            // next bar.
            drawEvent(canvas, span, firstSlotTop + slot * slotHeight, lines.size * slotHeight - pad, pad, lines, slotHeight)
        }
        // Events that found no free slot are counted as "+n" at the bottom of their day.
        for (col in columnDays.indices) {
            // hidden is indexed by day offset, so each shown column maps back through its Julian
            // day.
            val n = hidden[columnDays[col] - firstJulianDay]
            if (n == 0) continue
            eventTextPaint.color = dayColors[col]
            val text = "+$n"
            // Right-aligned pad inside the column's end, with the descent resting on the row's
            // bottom.
            canvas.drawText(text, layout.endOf(col) - pad - eventTextPaint.measureText(text), bottom - eventTextPaint.descent(), eventTextPaint)
        }
    }

    private fun drawWeekNumber(canvas: Canvas, layout: MonthEventLayout, pad: Int) {
        // The week number box is layout padding wide and sits at the left, or at the far right in
        // RTL.
        val left = if (isRtl) layout.totalLength() - layout.getPadding() else 0
        val right = left + layout.getPadding()
        fillPaint.color = settings.weekNumberBackgroundColor
        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), (top + rowHeight).toFloat(), fillPaint)
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
        // Standard 1 counts weeks as ISO 8601 does; otherwise the locale's rule applies.
        if (settings.weekNumberStandard == 1) {
            cal.firstDayOfWeek = Calendar.MONDAY
            cal.minimalDaysInFirstWeek = 4
        }
        // Three days after the week start is its middle day, Thursday when weeks start on Monday,
        // and that day decides the ISO week.
        cal.timeInMillis = weekStartMillis + 3 * DateUtils.DAY_IN_MILLIS
        val text = cal.get(Calendar.WEEK_OF_YEAR).toString()
        eventTextPaint.color = settings.weekNumberColor
        val x = left + (right - left - eventTextPaint.measureText(text)) / 2
        canvas.drawText(text, x, top + pad - eventTextPaint.ascent(), eventTextPaint)
    }

    /** The event's text: its title, after its start time where the settings show it. */
    private fun eventText(event: CalendarEvent): String {
        var text = event.title?.takeIf { it.isNotEmpty() } ?: noTitleLabel
        // Timed events get their start time in the device's 12/24-hour format, in the widget's
        // time zone.
        if (!event.isAllDay && settings.showEventStartHour != 0) {
            val format = DateFormat.getTimeFormat(context)
            format.timeZone = TimeZone.getTimeZone(timeZoneId)
            text = format.format(event.startMillis) + " " + text
        }
        return text
    }

    /** [text] in at most [maxLines] lines of [width] pixels, broken after a word where one fits. */
    private fun wrap(text: String, width: Int, maxLines: Int): List<String> {
        val lines = ArrayList<String>()
        var rest = text
        // Only maxLines − 1 lines are broken here; the last line takes the rest and is clipped by
        // drawEvent. With maxLines 1 the loop never runs.
        while (rest.isNotEmpty() && lines.size < maxLines - 1) {
            // For example, "Team meeting room" with room for 10 characters and maxLines 2 gives n
            // = 10. The last space at or before 10 is at 4, so the lines become "Team" and
            // "meeting room".
            var n = eventTextPaint.breakText(rest, true, width.toFloat(), null)
            if (n >= rest.length) break
            val space = rest.lastIndexOf(' ', n)
            // A space at index 0, or none at all, keeps the hard break at n.
            if (space > 0) n = space
            // maxOf(n, 1) takes at least one character, so a width too small for any character
            // still makes progress.
            lines.add(rest.substring(0, maxOf(n, 1)))
            rest = rest.substring(maxOf(n, 1)).trimStart()
        }
        // Empty text still yields one empty line, so every span takes at least one slot.
        if (rest.isNotEmpty() || lines.isEmpty()) lines.add(rest)
        return lines
    }

    private fun drawEvent(canvas: Canvas, span: EventSpan, y: Int, height: Int, pad: Int, lines: List<String>, lineHeight: Int) {
        val event = span.event
        // The settings' all-day or timed colour applies unless it is Int.MIN_VALUE, in which case
        // the event colour's variant for the current light or dark resources is used.
        var color = when {
            event.isAllDay && settings.alldayEventColor != Int.MIN_VALUE -> settings.alldayEventColor
            !event.isAllDay && settings.nonAlldayEventColor != Int.MIN_VALUE -> settings.nonAlldayEventColor
            else -> PaletteColors.getVariant(settings.colorHighlightOption, event.color, context.resources.getBoolean(SharedR.bool.dark))
        }
        // Events that have ended are drawn at half alpha.
        if (settings.dimPastEvents && event.endMillis < System.currentTimeMillis()) {
            color = ColorUtils.setAlphaComponent(color, 0x80)
        }
        // The bar is inset 1 px on each side, so bars in neighbouring columns don't touch.
        val rect = RectF(span.position.start + 1f, y.toFloat(), span.position.end - 1f, (y + height).toFloat())
        fillPaint.color = color
        var textLeft = rect.left + pad
        val textColor: Int
        if (isLongEvent(event) || event.startDay != event.endDay || settings.drawNonAlldayEventsWithRects) {
            if (settings.drawWithRoundedRects) {
                canvas.drawRoundRect(rect, pad.toFloat(), pad.toFloat(), fillPaint)
            } else {
                canvas.drawRect(rect, fillPaint)
            }
            // Text on a bar is black only with adjustAlldayTextColor and a bright bar (luminance
            // of the colour taken as opaque above 0.5); otherwise it is white.
            textColor = if (settings.adjustAlldayTextColor && ColorUtils.calculateLuminance(color or -0x1000000) > 0.5) Color.BLACK else Color.WHITE
        } else {
            // A timed event is a coloured mark before its text.
            canvas.drawRect(rect.left, rect.top, rect.left + pad * 1.5f, rect.bottom, fillPaint)
            textLeft += pad * 1.5f
            textColor = settings.weekdayColor
        }
        eventTextPaint.color = textColor
        canvas.save()
        // The clip cuts text that doesn't fit at the bar's edges; restore removes the clip before
        // the next event.
        canvas.clipRect(rect)
        for ((i, line) in lines.withIndex()) {
            val top = rect.top + i * lineHeight
            // Centres each line's glyphs vertically within its slot, leaving out the slot's
            // trailing pad.
            canvas.drawText(line, textLeft, top + (lineHeight - pad - eventTextPaint.descent() - eventTextPaint.ascent()) / 2, eventTextPaint)
        }
        canvas.restore()
    }

    companion object {
        /** The public-holiday filter: the titles unchecked per holiday calendar. */
        val holidayFilterRepository: CalendarEventsProvider
            get() = ServiceLocator.dataStore().get()
    }
}
