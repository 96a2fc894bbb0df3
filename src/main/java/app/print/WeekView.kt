/*
 * Renders a multi-day calendar grid onto a Canvas. Callers set the visible range with
 * setDateRange, copy layout settings into the EventLayout manager with syncSettings, and pass
 * events to setEvents, which splits them into an all-day list and a timed list and builds the
 * per-day layout nodes. draw then paints, in order, the background and today shading, the all-day
 * chips, the day-of-week header, the grid lines, the timed chips, the hour labels and the
 * current-time line. Timed-chip geometry reads nodes that setEvents placed in
 * eventManager.nodeCache, so setDateRange and setEvents must both run before draw. Sizes come from
 * computed properties such as headerBottom, hourHeight and dayWidth, which re-read the settings
 * and the view size on every access.
 */
package app.print

import app.config.AdConfigProvider
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.SparseBooleanArray
import android.util.TypedValue
import android.view.View
import app.calendar.CalendarEvent
import app.calendar.ComparableLayoutNode
import app.calendar.DayAndWeekTheme
import app.calendar.DayHeaderModel
import app.calendar.EventLayout
import app.calendar.EventLayoutNode
import app.calendar.RowLayout
import app.calendar.list.ViewDelegate
import app.color.ColorUtils
import app.color.PaletteUtils
import calendar.weekrow.DayOfWeekHeader
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import app.time.DateRange
import util.DisplayUtils
import app.locator.ServiceLocator
import app.store.DataStore
import app.calendar.CalendarUtils
import java.util.Calendar
import java.util.Formatter
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Draws a day / week time grid onto a canvas: the day-of-week header, all-day
 * chips, timed event chips, hour labels and the current-time line.
 */
class WeekView(
    private val context: Context,
    var settings: DayAndWeekTheme,
    override var width: Int,
    override var height: Int,
    private var timezone: String
) : ViewDelegate, AdConfigProvider {
    /**
     * Mirrors the layout when true; draw sets it from the resource layout direction before any
     * geometry is computed.
     */
    private var isRtl = false
    /**
     * Built anew in every draw; drawTimedEvent and drawNowLine read it, so calling drawNowLine
     * before the first draw throws UninitializedPropertyAccessException.
     */
    private lateinit var layoutHelper: RowLayout

    /**
     * Number of all-day rows actually needed, computed in draw and capped at
     * settings.maxAllDayRows; headerBottom multiplies it by the row pitch.
     */
    private var maxOverlapCount = 0
    /**
     * Input list, replaced by the grouped result when settings.groupEvents is on.
     */
    private var events: List<CalendarEvent>? = null

    /**
     * Sorted by startDay and null rather than empty when nothing qualifies; timedEvents is
     * likewise null when no event goes on the grid.
     */
    private var allDayEvents: List<CalendarEvent>? = null
    private var timedEvents: MutableList<CalendarEvent>? = null
    /**
     * Text layout caches indexed in parallel with timedEvents and allDayEvents; draw allocates
     * fresh arrays each pass, so caching only helps within one draw.
     */
    private var timedLayouts: Array<StaticLayout?>? = null
    private var allDayLayouts: Array<StaticLayout?>? = null

    /**
     * Millisecond bounds of the visible range, set by setDateRange and used by the all-day filter.
     */
    private var startMillis: Long = 0
    private var endMillis: Long = 0
    private var isDarkTheme = false
    /**
     * Read from the chip corner dimension in draw; also used as an inset that keeps chips off
     * column edges.
     */
    private var cornerRadius = 0F

    /**
     * Inclusive Julian day range; lastJulianDay is derived from settings.numberOfDays, not from
     * the range end.
     */
    private var firstJulianDay = 0
    private var lastJulianDay = 0

    /**
     * Makes the dp conversion of the spacing fields below happen only on the first draw.
     */
    private var dimensionsScaled = false

    /**
     * Defaults in raw units; the first draw replaces them with pixel values, so their initial
     * numbers matter only on the branch that scales them.
     */
    private var strokeWidth = 1f

    private var allDayEventGap = 1
    private var allDayEventTopMargin = 2
    private var allDayEventInset = 3
    private var allDayMarginInset = 4
    private var minimumEventWidth = 15

    /**
     * Per Julian day, a map from all-day row index to "taken"; draw clears it for the visible days
     * and marks rows as all-day chips are placed.
     */
    private val overlapMatrix = HashMap<Int, SparseBooleanArray>()

    /**
     * Decides whether headerBottom includes the all-day band and where the today shading starts.
     */
    private var hasAllDayEvents = true

    /**
     * 20dp when the all-day band is shown, 0 otherwise, and -1 until the first draw.
     */
    private var allDayChipHeight = -1

    /**
     * Top of the all-day band, 20dp once draw has run; the day header is drawn above it.
     */
    private var allDayTop = -1

    /**
     * Width of the hour-label column, 32dp once draw has run; in RTL it sits at the right edge.
     */
    private var timeColumnWidth = -1

    /**
     * Paint for the hour labels; draw sets its color and a fixed 40px size.
     */
    val timeTextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)

    /**
     * Shared by every chip; its color and style are reset per chip because statuses 2 and 3 switch
     * it to a stroke.
     */
    val eventPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Title paint for all chips; draw sets its size from settings.eventTextSize in sp, and
     * createEventLayout also uses it to measure clipped titles.
     */
    val eventTextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)

    /**
     * Outline drawn over a timed chip that overlaps an earlier one; its color is chosen per draw
     * from the dark-theme flag.
     */
    private val conflictPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)

    /**
     * Hour and day lines; the init block gives it a default color that draw later overrides.
     */
    private val gridPaint =
        Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Used for the background, the today shading and the now line, so each use sets its own color
     * first.
     */
    val highlightPaint =
        Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Reused by the background pass and drawNowLine to avoid allocating a Rect per draw.
     */
    private val scratchRect = Rect()

    /**
     * Fixed at 1f; draw compares it with 1 to choose between converting dp values and scaling the
     * current ones.
     */
    private val scale: Float by lazy { 1f }

    /**
     * Shown in place of an empty or null event title.
     */
    private val emptyTitle: String by lazy {
        context.resources.getString(SharedR.string.no_title_label)
    }

    /**
     * Created on first use with the constructor timezone; it holds the layout nodes that setEvents
     * builds and drawTimedEvent reads.
     */
    private val eventManager: EventLayout by lazy { EventLayout(timezone) }

    /**
     * Calendar.getInstance captures the current instant once, and the shown code never resets it,
     * so todayJulianDay, the today shading and the now line all use the moment this was first
     * read.
     */
    private val todayCalendar: Calendar by lazy {
        Calendar.getInstance(TimeZone.getTimeZone(timezone))
    }

    /**
     * Fixed paint setup; the colors that depend on the theme are set in draw.
     */
    init {
        // Initialize the paints.
        gridPaint.isDither = true
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = 1f
        gridPaint.color = 0xffe8e8e8.toInt()

        conflictPaint.style = Paint.Style.STROKE
        conflictPaint.strokeWidth = 2f
    }

    /**
     * Copies the hour limits and layout mode into eventManager; setEvents reads eventManager.mode
     * to decide how it builds nodes, so call this first. maxGapMinutes becomes milliseconds, for
     * example 15 minutes gives 900000.
     */
    fun syncSettings() {
        updateEventManagerFlags()
        eventManager.startHour = settings.startHour
        eventManager.mode = settings.layoutMode
        eventManager.maxGapMillis = settings.maxGapMinutes * 60_000L
    }

    /**
     * True if [event] has finished and should be dimmed. All-day events use day
     * resolution, timed events use millisecond resolution.
     */
    private fun isPast(event: CalendarEvent): Boolean {
        // With dimming off nothing counts as past, so getEventColor and the text color never
        // switch to the dimmed forms.
        if (!settings.dimPastEvents) return false
        // An all-day event ending today counts as past only from tomorrow, because it compares
        // Julian days; a timed event counts as past as soon as its end is before now.
        return if (event.isAllDay()) event.endDay < todayJulianDay
        else event.end < System.currentTimeMillis()
    }

    /**
     * Splits events into the all-day and timed lists and rebuilds eventManager's layout nodes. It
     * depends on startMillis, endMillis, the Julian range and eventManager.lastDay from
     * setDateRange, and on eventManager.mode from syncSettings.
     */
    fun setEvents(events: List<CalendarEvent>?) {
        this.events = events

        // Grouping replaces the list with ServiceLocator.groupEvents output; filterIsInstance
        // drops any returned item that is not a CalendarEvent.
        if (settings.groupEvents) {
            this.events = ServiceLocator.groupEvents(null, events)?.filterIsInstance<CalendarEvent>()
        }

        // All-day section: events overlapping the visible range
        allDayEvents = this.events?.filter {
            // An event must overlap the range both in milliseconds and in Julian days and pass
            // isEventVisible. ifEmpty turns an empty result into null, and sorting by startDay
            // lets earlier-starting chips take the lower rows in draw.
            it.begin <= endMillis
                    && it.end >= startMillis
                    && it.startDay <= lastJulianDay
                    && it.endDay >= firstJulianDay
                    && isEventVisible(it)
        }?.ifEmpty { null }?.sortedWith(compareBy { it.startDay })?.toMutableList()

        // Everything else in range is drawn on the time grid
        timedEvents = null
        // Old nodes are dropped so that lookups in drawTimedEvent find only nodes built for the
        // current events.
        eventManager.nodeCache.clear()
        // An event goes to the timed list only if it overlaps the Julian range and isEventVisible
        // rejects it, so no event appears in both lists; unlike the all-day filter, this one does
        // not test milliseconds.
        this.events?.forEach { event ->
            if (event.startDay > lastJulianDay || event.endDay < firstJulianDay) return@forEach
            // Events shown in the all-day area get no timed chip
            if (isEventVisible(event)) return@forEach
            // Created lazily, so timedEvents stays null when nothing is timed and both layout and
            // drawing are skipped.
            if (timedEvents == null) timedEvents = mutableListOf()
            timedEvents?.add(event)
        }
        timedEvents?.let { list ->
            eventManager.run {
                nodeCache.clear()
                // Mode 1 assigns each node a column and a column count with a sweep; any other
                // mode chains overlaps through connectOverlaps.
                if (mode == 1) {
                    // The manager's node list is emptied here and refilled through ensureNode.
                    val stacked = nodes
                    stacked.clear()
                    list.forEach { event ->
                        val startDay = event.startDay
                        val endDay = event.endDay
                        // A single-day event keeps its own begin and end; a multi-day event gets
                        // one node per day, with getRange supplying that day's slice.
                        if (startDay == endDay) {
                            ensureNode(event, startDay, event.begin, event.end)
                            return@forEach
                        }
                        for (day in startDay..endDay) {
                            // lastDay of -1 means no limit; otherwise days past the visible range
                            // get no node.
                            if (day > lastDay && lastDay != -1)
                                break
                            val range = getRange(day, event)
                            ensureNode(event, day, range.start, range.end)
                        }
                    }

                    // The sweep below visits nodes in the order this sort leaves them and frees
                    // columns by comparing start times.
                    stacked.sort()

                    // activeNodes holds nodes overlapping the current one, stackNodes every node
                    // of the current overlap group, usedSlotsMask one bit per column in use, and
                    // maxStack the group's peak overlap.
                    val activeNodes = arrayListOf<ComparableLayoutNode>()
                    val stackNodes = arrayListOf<ComparableLayoutNode>()
                    var usedSlotsMask = 0L
                    var maxStack = 0

                    stacked.forEach { node ->
                        val currentTop = node.startTime

                        // Release the columns of nodes that ended before this one starts
                        val iterator = activeNodes.iterator()
                        while (iterator.hasNext()) {
                            val active = iterator.next()
                            // A zero-length node is treated as lasting 1000 ms, so it still holds
                            // its column briefly; start and end both 09:00 frees the column at
                            // 09:00:01.
                            val activeEnd = active.startTime + maxOf(active.endTime - active.startTime, 1000L)
                            if (activeEnd <= currentTop) {
                                // Clears this node's column bit so a later node can reuse the
                                // column.
                                usedSlotsMask = usedSlotsMask and (1L shl active.column).inv()
                                iterator.remove()
                            }
                        }

                        // A new overlap group starts: publish the finished group's width
                        if (activeNodes.isEmpty()) {
                            // No node is active, so the previous group is finished and each of its
                            // nodes gets the group's peak as columnCount; three nodes of which at
                            // most two overlapped all get 2.
                            stackNodes.forEach { it.columnCount = maxStack }
                            stackNodes.clear()
                            usedSlotsMask = 0L
                            maxStack = 0
                        }

                        // Picks the lowest free column; a mask of binary 101 gives slot 1.
                        var slot = 0
                        while (slot < 64 && (usedSlotsMask shr slot and 1L) != 0L) {
                            slot++
                        }
                        // Beyond 64 simultaneous nodes the rest share column 63, which keeps the
                        // shift inside a Long.
                        if (slot >= 64) slot = 63

                        // Claims the chosen column for the node and adds it to both the active set
                        // and its group.
                        usedSlotsMask = usedSlotsMask or (1L shl slot)
                        node.column = slot
                        activeNodes.add(node)
                        stackNodes.add(node)

                        // Tracks the most nodes active at once in this group, which becomes its
                        // columnCount.
                        if (maxStack < activeNodes.size) {
                            maxStack = activeNodes.size
                        }
                    }

                    // The last group never meets an empty active set inside the loop, so its width
                    // is published here.
                    stackNodes.forEach { it.columnCount = maxStack }
                } else {
                    // One Calendar is reused for every single-day event; clampToDayStart derives
                    // the node's start from it.
                    val calendar =
                        Calendar.getInstance(TimeZone.getTimeZone(timezone))
                    list.forEach { event ->
                        val startDay = event.startDay
                        val endDay = event.endDay
                        if (startDay == endDay) {
                            calendar.timeInMillis = event.begin
                            connectOverlaps(
                                list,
                                event,
                                startDay,
                                clampToDayStart(calendar),
                                event.end
                            )
                            return@forEach
                        }
                        // Multi-day events are cut per day as in mode 1 and stop at lastDay.
                        for (day in startDay..endDay) {
                            if (day > lastDay && lastDay != -1) {
                                break
                            }
                            val range = getRange(day, event)
                            connectOverlaps(list, event, day, range.start, range.end)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both ends must be Calendar instances or the casts throw ClassCastException. lastJulianDay is
     * firstJulianDay plus numberOfDays minus 1, so a 7-day view starting on day J ends on J+6,
     * whatever the end of the range says. Call this before setEvents, whose filters read these
     * fields.
     */
    fun setDateRange(startAndEndTime: DateRange<*, *>) {
        this.startMillis = (startAndEndTime.start as Calendar).timeInMillis
        this.endMillis = (startAndEndTime.end as Calendar).timeInMillis
        this.firstJulianDay = CalendarUtils.getJulianDay(startAndEndTime.start as Calendar)
        this.lastJulianDay = settings.numberOfDays - 1 + this.firstJulianDay
        eventManager.lastDay = lastJulianDay
    }

    /** Push the current [DayAndWeekTheme] hour limits into the [EventLayout] manager. */
    private fun updateEventManagerFlags() {
        val manager = eventManager
        // clampStart is on only when hours are limited, the start hour is not 0 and expandHours is
        // off; limitHours with startHour 8 and expandHours off sets it.
        manager.clampStart = settings.limitHours && settings.startHour != 0 && !settings.expandHours
    }

    /**
     * Paints the whole view in layers. The all-day row count and hasAllDayEvents are computed
     * before anything is painted, because headerBottom, and with it the background, grid and chip
     * positions, depends on them.
     */
    override fun draw(canvas: Canvas) {
        if (context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            isRtl = true
        }

        // Runs only on the first draw; later draws reuse the pixel values, so a density change
        // after that is not picked up.
        if (!dimensionsScaled) {
            dimensionsScaled = true

            // With scale 1 the fields are set from fixed dp counts, such as a 3dp top margin
            // instead of the default 2, rather than from their current values.
            if (scale == 1f) {
                minimumEventWidth = DisplayUtils.dpToPx(context, 15)
                allDayEventGap = DisplayUtils.dpToPx(context, 1)
                allDayEventTopMargin = DisplayUtils.dpToPx(context, 3)
                allDayEventInset = DisplayUtils.dpToPx(context, 3)
                allDayMarginInset = DisplayUtils.dpToPx(context, 4)
                strokeWidth = DisplayUtils.dpToPx(context, 1).toFloat()
            } else {
                minimumEventWidth = (scale * minimumEventWidth).toInt()
                allDayEventGap = (scale * allDayEventGap).toInt()
                allDayEventTopMargin = (scale * allDayEventTopMargin).toInt()
                allDayEventInset = (scale * allDayEventInset).toInt()
                allDayMarginInset = (scale * allDayMarginInset).toInt()
                strokeWidth = scale * strokeWidth
            }
        }

        // Recomputed on every draw so that a change to settings.eventTextSize takes effect.
        eventTextPaint.textSize =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, settings.eventTextSize.toFloat(),
                context.resources.displayMetrics
            )

        // Marks every row free for each visible day. Without this reset, the rows marked in the
        // previous draw would leave no room for the all-day chips.
        var julianDay = firstJulianDay
        for (i in 0 until settings.numberOfDays) {
            val daySlots = SparseBooleanArray()
            for (s in 0 until settings.maxAllDayRows) daySlots.put(s, false)
            overlapMatrix[julianDay] = daySlots
            julianDay++
        }

        // The corner radius, dark flag and fixed dp sizes are reloaded from resources on every
        // draw.
        cornerRadius = context.resources.getDimensionPixelOffset(R.dimen.chip_corner_radius).toFloat()

        isDarkTheme = context.resources.getBoolean(SharedR.bool.dark)

        allDayTop = DisplayUtils.dpToPx(context, 20)
        timeColumnWidth = DisplayUtils.dpToPx(context, 32)

        // Picks the fixed conflict outline color for the dark or light theme.
        if (isDarkTheme) {
            conflictPaint.color = -15262683
        } else {
            conflictPaint.color = -2104593
        }

        // Number of all-day rows needed for the visible range
        val sortedAllDay = allDayEvents
        // Dry run that counts the all-day rows needed; it marks a throwaway matrix so
        // overlapMatrix stays clear for the placement pass that follows.
        if (sortedAllDay != null && sortedAllDay.isNotEmpty() && settings.maxAllDayRows != 0) {
            val tempMatrix = HashMap<Int, SparseBooleanArray>()
            for (day in firstJulianDay..lastJulianDay) {
                val allDaySlots = SparseBooleanArray()
                tempMatrix[day] = allDaySlots
                for (s in 0 until settings.maxAllDayRows) allDaySlots.put(s, false)
            }

            // count ends as the highest row index used plus one, capped at maxAllDayRows.
            var count = 0
            for (event in sortedAllDay) {
                if (event.endDay < firstJulianDay || event.startDay > lastJulianDay) continue
                val start = maxOf(event.startDay, firstJulianDay)
                val end = minOf(event.endDay, lastJulianDay)
                // Counts rows that are busy on any of the event's days, and the count then serves
                // as the row to mark; rows 0 and 1 busy gives 2, so row 2 is marked.
                var occupiedRows = 0
                for (s in 0 until settings.maxAllDayRows) {
                    for (day in start..end) {
                        if (tempMatrix[day]?.get(s) == true) {
                            occupiedRows++
                            break
                        }
                    }
                }

                // At the row limit nothing is marked; the check below then ends the loop.
                if (occupiedRows < settings.maxAllDayRows) {
                    for (day in start..end) {
                        tempMatrix[day]?.put(occupiedRows, true)
                    }
                }

                // maxAllDayRows 3 with an event landing on index 2 gives 3, so count becomes 3 and
                // the loop stops early.
                val maxOverlapOfPeriod = occupiedRows + 1
                if (maxOverlapOfPeriod >= settings.maxAllDayRows) {
                    count = settings.maxAllDayRows
                    break
                } else if (maxOverlapOfPeriod > count) {
                    count = maxOverlapOfPeriod
                }
            }
            // Keeps its old value when there are no all-day events, but the check below then hides
            // the band anyway.
            maxOverlapCount = count
        }

        // The band appears only when there are all-day events, at least one row is needed and rows
        // are allowed; otherwise the chip height is 0 and headerBottom falls back to allDayTop.
        if (allDayEvents?.isNotEmpty() == true && maxOverlapCount != 0 && settings.maxAllDayRows != 0) {
            hasAllDayEvents = true
            allDayChipHeight = DisplayUtils.dpToPx(context, 20)
        } else {
            allDayChipHeight = 0
            hasAllDayEvents = false
        }

        // Recreated each draw from the current width and direction; below, positionOf and endOf
        // are used as the left and right x of a day column.
        val helper = GridRowLayout(settings.numOfDays, isRtl)
        helper.width = width
        layoutHelper = helper
        helper.timeColumnWidth = timeColumnWidth

        // Background fills and the today highlight
        if (settings.themeStyle <= 0 || settings.forceBackground) {
            val todayColors = PaletteUtils.todayColors
            val paint = highlightPaint
            val r = scratchRect

            // The RTL branch mirrors the LTR one, with the time column at the right edge.
            if (isRtl) {
                val style = settings.themeStyle
                val fillBackground = style == 0
                var todayColor: Int
                // Style 0 uses the configured today color, falling back on colorScheme (1 picks
                // the second palette entry); other styles use the first entry, and styles 1 and 6
                // then switch to the second.
                if (style == 0) {
                    todayColor = settings.todayColor
                    if (todayColor == Int.MIN_VALUE) {
                        todayColor = if (settings.colorScheme != 1) todayColors[0] else todayColors[1]
                    }
                } else {
                    todayColor = todayColors[0]
                }
                val alpha = gridAlpha
                if (style == 1 || style == 6) {
                    todayColor = todayColors[1]
                }
                // Only style 0 fills the whole grid and the time column; other styles draw just
                // the today shading.
                if (fillBackground) {
                    r.left = 0
                    r.top = allDayTop
                    r.right = width - leftMargin
                    r.bottom = height - bottomMargin
                    paint.color = ColorUtils.withAlpha(defaultColor, alpha)
                    canvas.drawRect(r, paint)

                    // fill in the time background
                    r.left = width - timeColumnWidth - leftMargin
                    // RTL time column: a strip of timeColumnWidth ending at width minus
                    // leftMargin, starting at headerBottom.
                    r.top = headerBottom
                    r.right = width - leftMargin
                    var bgColor = settings.timeColumnColor
                    if (bgColor == Int.MIN_VALUE) {
                        bgColor = defaultColor
                    }
                    paint.color = ColorUtils.withAlpha(bgColor, alpha)
                    canvas.drawRect(r, paint)
                }

                // Shades from today's column to the time column. It runs only when the range
                // starts on or before today, so a range lying wholly in the future gets no
                // shading.
                if (firstJulianDay <= todayJulianDay) {
                    val todayIndex = todayJulianDay - firstJulianDay
                    r.left = layoutHelper.endOf(todayIndex)
                    r.right = width - timeColumnWidth
                    // Without an all-day band the shading starts at a per-style offset rather than
                    // at headerBottom.
                    r.top = if (hasAllDayEvents) headerBottom else getHeaderOffset(style)
                    r.bottom = height - bottomMargin
                    paint.color = ColorUtils.withAlpha(todayColor, alpha)
                    canvas.drawRect(r, paint)

                    // Cover today's column up to the current time
                    if (isTodayInRange) {
                        // Extends the shading into today's own column down to the current time,
                        // only once the first visible hour has started; it is clipped to the
                        // bottom margin.
                        val curHour = todayCalendar[Calendar.HOUR_OF_DAY]
                        if (curHour >= minHour) {
                            val fractionOfHour = todayCalendar[Calendar.MINUTE].toFloat() / 60
                            val lineHourTime = curHour - minHour + fractionOfHour

                            // The previous left edge, endOf(todayIndex), becomes the right edge,
                            // and positionOf(todayIndex) the left.
                            r.right = r.left
                            r.left = layoutHelper.positionOf(todayIndex)
                            r.bottom = r.top + (hourHeight * lineHourTime).toInt()
                            if (r.bottom > height - bottomMargin) r.bottom = height - bottomMargin
                            canvas.drawRect(r, paint)
                        }
                    }
                }
            } else {
                // Right limit of the LTR grid; shaded rects are clipped to it.
                val max = width - leftMargin
                val style = settings.themeStyle
                val fillBackground = style == 0
                val alpha = gridAlpha
                var todayColor: Int
                if (style == 0) {
                    todayColor = settings.todayColor
                    if (todayColor == Int.MIN_VALUE) {
                        todayColor = if (settings.colorScheme != 1) todayColors[0] else todayColors[1]
                    }
                } else {
                    todayColor = todayColors[0]
                }
                if (style == 1 || style == 6) {
                    todayColor = todayColors[1]
                }

                // Style 0 paints the background from leftMargin; the time column strip then reuses
                // r.left and only changes top and right.
                if (fillBackground) {
                    r.left = leftMargin
                    r.top = allDayTop
                    r.right = max
                    r.bottom = height - bottomMargin
                    paint.color = ColorUtils.withAlpha(defaultColor, alpha)
                    canvas.drawRect(r, paint)

                    // fill in the time background
                    r.top = headerBottom
                    r.right = timeColumnWidth
                    var bgColor = settings.timeColumnColor
                    if (bgColor == Int.MIN_VALUE) {
                        bgColor = defaultColor
                    }
                    paint.color = ColorUtils.withAlpha(bgColor, alpha)
                    canvas.drawRect(r, paint)
                }

                // Shades the columns before today. With dayWidth 100 and a 32px time column,
                // todayIndex 2 covers x 32 to 232; when today lies past the range, r.right is
                // clamped to max and the whole grid is shaded.
                if (firstJulianDay <= todayJulianDay) {
                    val todayIndex = todayJulianDay - firstJulianDay
                    r.left = timeColumnWidth
                    r.right = dayWidth * todayIndex + r.left
                    if (r.right > max) r.right = max
                    r.top = if (hasAllDayEvents) headerBottom else getHeaderOffset(style)
                    r.bottom = height - bottomMargin
                    paint.color = ColorUtils.withAlpha(todayColor, alpha)
                    canvas.drawRect(r, paint)

                    // Cover today's column up to the current time
                    if (isTodayInRange) {
                        val curHour = todayCalendar[Calendar.HOUR_OF_DAY]
                        if (curHour >= minHour) {
                            val fractionOfHour = todayCalendar[Calendar.MINUTE].toFloat() / 60
                            val lineHourTime = curHour - minHour + fractionOfHour
                            // Moves to today's column, from its left edge to one dayWidth further,
                            // clamped to max, and down to the current time; minHour 8 and 10:30
                            // give 2.5 hour heights.
                            r.left = r.right
                            r.right = dayWidth + r.left
                            if (r.right > max) r.right = max
                            r.bottom = r.top + (hourHeight * lineHourTime).toInt()
                            if (r.bottom > height - bottomMargin) r.bottom = height - bottomMargin
                            canvas.drawRect(r, paint)
                        }
                    }
                }
            }
        }

        /* draw all-day ============================ */
        allDayEvents?.let {
            // A fresh layout array sized like the list, so createEventLayout's index matches the
            // event's index in allDayEvents.
            allDayLayouts = arrayOfNulls(size = it.size)
            it.forEachIndexed { index, event ->
                if (event.startDay > lastJulianDay || event.endDay < firstJulianDay) return@forEachIndexed
                // Clamps the event to the visible days; an event from day first-1 to first+1 gives
                // day = first, maxDay = first+1 and daySpan 2.
                val day = maxOf(event.startDay, firstJulianDay)
                val maxDay = minOf(event.endDay, lastJulianDay)
                val daySpan = maxDay - day + 1

                // First row that is free on every covered day
                var foundRow = settings.maxAllDayRows + 1
                // foundRow starts above every valid row index; it stays there when no row is free
                // on all covered days.
                for (s in 0 until settings.maxAllDayRows) {
                    // Rows taken on the first covered day are skipped at once. A covered day
                    // missing from overlapMatrix ends the check early and counts as free.
                    if (overlapMatrix[day]!!.get(s)) continue
                    var hasConflict = false
                    for (d in day..maxDay) {
                        val daySlots = overlapMatrix[d] ?: break
                        if (daySlots.get(s)) {
                            hasConflict = true
                            break
                        }
                    }
                    if (!hasConflict) {
                        foundRow = s
                        break
                    }
                }

                // With every row taken, the event gets no chip at all.
                if (foundRow >= settings.maxAllDayRows) return@forEachIndexed

                // Reserves the row on every covered day so that later, later-starting events skip
                // it.
                for (d in day..maxDay) {
                    overlapMatrix.getOrPut(d) { SparseBooleanArray() }.put(foundRow, true)
                }
                // Converts Julian days to column indexes from 0 to numberOfDays minus 1 for
                // layoutHelper.
                val startDay = day - firstJulianDay
                val endDay = maxDay - firstJulianDay
                val indexRow = foundRow

                val color = getEventColor(event)

                val r = RectF()
                // In LTR the chip is last when it reaches the final column; in RTL when it starts
                // in column 0. A last chip extends to the outer edge of the grid.
                val isLastDay = if (!isRtl) startDay + daySpan >= settings.numberOfDays else startDay == 0
                // In LTR the right edge is pulled in by the corner radius, leaving a gap before
                // the next column.
                if (!isRtl) {
                    r.left = layoutHelper.positionOf(startDay).toFloat()
                    if (isLastDay) {
                        r.right = width - leftMargin - cornerRadius
                    } else {
                        r.right = layoutHelper.endOf(endDay) - cornerRadius
                    }
                } else if (daySpan == 1) {
                    r.left = layoutHelper.positionOf(startDay) + cornerRadius
                    r.right = layoutHelper.endOf(startDay).toFloat()
                } else {
                    r.left = layoutHelper.positionOf(endDay) + cornerRadius
                    if (isLastDay) {
                        r.right = (width - timeColumnWidth - leftMargin).toFloat()
                    } else {
                        r.right = layoutHelper.endOf(startDay).toFloat()
                    }
                }

                // Rows are stacked at a pitch of chip height plus gap. A 60px chip, 3px gap,
                // allDayTop 60 and top margin 9 put row 1 at 132, with its bottom at 189.
                r.top = ((allDayChipHeight + allDayEventGap) * indexRow + allDayTop + allDayEventTopMargin).toFloat()
                r.bottom = r.top + allDayChipHeight - allDayEventGap

                val paint = eventPaint
                paint.color = color

                // Statuses 2 and 3 draw as an outline of strokeWidth; all others are filled. The
                // style must be set on every chip because the paint is shared.
                when (event.status) {
                    2, 3 -> {
                        paint.style = Paint.Style.STROKE
                        paint.strokeWidth = this.strokeWidth
                    }

                    else -> paint.style = Paint.Style.FILL_AND_STROKE
                }
                canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint)
                // The text area is inset on the right by allDayEventInset, which fixes the width
                // the title layout is built for.
                val textRect = Rect()
                textRect.left = r.left.toInt()
                textRect.right = r.right.toInt() - allDayEventInset
                textRect.top = r.top.toInt()
                textRect.bottom = r.bottom.toInt()

                // The text color comes from settings, or white when unset; the checks below can
                // replace it.
                var medium = settings.eventTextColor
                if (medium == Int.MIN_VALUE) {
                    medium = Color.WHITE
                }

                // When the chip color and the text color contrast poorly, a fixed dark text color
                // is used instead.
                if (settings.adjustTextContrast) {
                    if (ColorUtils.hasLowContrast(paint.color, medium)) {
                        medium = -14804202
                    }
                }

                // Finished events get a fixed dimmed text color, whatever the steps above chose.
                if (isPast(event)) medium = 0x77000000

                val textPaint = eventTextPaint
                textPaint.color = medium

                // clip = true cuts the title to one line's width. A null layout, from a bad index
                // or a negative width, leaves the chip without text.
                val staticLayout = this.createEventLayout(
                    this.allDayLayouts!!, index, event, textPaint, textRect, true, false
                ) ?: return@forEachIndexed

                // Adds up the line heights; if the title is taller than the chip, no text is drawn
                // at all.
                val lineCount = staticLayout.lineCount
                var textHeight = 0
                for (i in 0 until lineCount) {
                    textHeight += staticLayout.getLineDescent(i) - staticLayout.getLineAscent(i)
                }

                if (textHeight > textRect.height()) return@forEachIndexed

                // The right edge is restored to the chip's edge before drawing, because
                // drawTextLayout applies its own left inset in LTR.
                textRect.right = r.right.toInt()

                // Passing true makes drawTextLayout center the text vertically in the chip.
                drawTextLayout(
                    textHeight,
                    canvas,
                    textRect,
                    staticLayout,
                    true
                )
            }
        }

        val calendarInstance =
            Calendar.getInstance(TimeZone.getTimeZone(timezone))
        // Starts at the range start and moves forward one day per header cell to supply the day
        // numbers.
        calendarInstance.timeInMillis = startMillis

        // Figure out which day of the week to display first
        val weekDayForStart =
            if (settings.numberOfDays == 7 && settings.firstDayOfWeek != Int.MAX_VALUE)
                settings.firstDayOfWeek
            else if (settings.numberOfDays == 7) {
                CalendarUtils.getDayOfWeek(todayCalendar)
            } else
                CalendarUtils.getDayOfWeek(calendarInstance)

        // weekDayForStart uses the configured first day in a 7-day view unless it holds the
        // Int.MAX_VALUE sentinel, then today's weekday; other day counts use the range start's
        // weekday. Each cell gets a short name and a second name, the longer form unless the two
        // forms compare equal.
        val weekDayEntries = Array(settings.numberOfDays) { "" }
        val weekDayEntries2 = Array(settings.numberOfDays) { "" }

        // Use the shortest names when the short form is no shorter than the medium one
        val sameShortName =
            DateUtils.getDayOfWeekString(weekDayForStart, 20).equals(
                DateUtils.getDayOfWeekString(weekDayForStart, 30),
                ignoreCase = true
            )
        val weekDayTemplate = if (sameShortName) 50 else 30
        // Counts weekdays with Calendar numbering from 1 to 7, separately from calendarInstance,
        // so the labels follow weekDayForStart while the day numbers follow startMillis.
        var dayOfWeek: Int = weekDayForStart

        (0 until settings.numberOfDays).forEach { dayCell ->
            weekDayEntries[dayCell] =
                DateUtils.getDayOfWeekString(dayOfWeek, 20).uppercase(Locale.getDefault())
            weekDayEntries2[dayCell] =
                DateUtils.getDayOfWeekString(dayOfWeek, weekDayTemplate).uppercase(Locale.getDefault())

            // Read before the calendar advances, so cell 0 shows the start date.
            val dayNumber = calendarInstance[Calendar.DAY_OF_MONTH]
            // With showDate on, both labels are prefixed with the day number, for example "14
            // MON".
            if (settings.showDate) {
                val dateText = "$dayNumber "
                weekDayEntries[dayCell] = "$dateText${weekDayEntries[dayCell]}"
                weekDayEntries2[dayCell] = "$dateText${weekDayEntries2[dayCell]}"
            }

            // Wraps Saturday (7) back to Sunday (1); starting at 6 with 3 days gives 6, 7, 1.
            dayOfWeek++
            if (dayOfWeek > 7) dayOfWeek = 1
            // The default lenient Calendar rolls over, so setting day 32 after day 31 moves to the
            // 1st of the next month.
            calendarInstance[Calendar.DAY_OF_MONTH] = dayNumber + 1
        }

        // The header highlights today only when today falls inside the visible range.
        val showTodayStr =
            settings.highlightToday && firstJulianDay <= todayJulianDay && todayJulianDay <= lastJulianDay

        // Without a configured color, style 0 takes the header text color from the palette by
        // colorScheme; styles 1, 2, 4 and 5 use white and any other style black.
        val headerStyle = settings.themeStyle
        var headerColor = settings.dayOfWeekTextColor
        if (headerColor == Int.MIN_VALUE) {
            headerColor = if (headerStyle != 0) {
                if (headerStyle == 1 || headerStyle == 2 || headerStyle == 4 || headerStyle == 5) Color.WHITE
                else Color.BLACK
            } else {
                PaletteUtils.headerTextColors[settings.colorScheme]
            }
        }
        // Falls back to the grid background color when no highlight color is set.
        var headerHighlightColor = settings.headerHighlightColor
        if (headerHighlightColor == Int.MIN_VALUE) {
            headerHighlightColor = defaultColor
        }

        // Draw day titles
        DayOfWeekHeader(
            context,
            weekDayEntries,
            weekDayEntries2,
            layoutHelper,
            DayHeaderModel(
                showBackground = headerStyle == 0,
                firstDayOfWeek = weekDayForStart,
                textAlignment = 1,
                textColor = headerColor,
                backgroundColor = headerHighlightColor,
                backgroundTransparency = settings.alpha,
                todayTextColor = settings.todayDayOfWeekColor,
                showSunday = true,
                showSaturday = true
            ),
            allDayTop,
            timezone,
            showTodayStr,
            isRtl
        ).draw(canvas)

        // Number of visible hours; with 0, no grid lines are drawn.
        val filter = maxHour - minHour

        val priorTimeColors = PaletteUtils.gridColors

        // Integer division: a 1000px grid over 24 hours gives 41px per line, so the last 16px hold
        // no line.
        if (filter != 0) {
            val y = headerBottom
            val lineIncrement = gridHeight / filter
            val columnWidth = dayWidth

            val style = settings.themeStyle
            var y2: Int
            var firstLine: Int
            // Styles above 0 other than 3, with no all-day band, skip the line at headerBottom and
            // start one step lower.
            if (style > 0 && style != 3 && !hasAllDayEvents) {
                y2 = y + lineIncrement
                firstLine = 1
            } else {
                y2 = y
                firstLine = 0
            }

            // Without a configured color, styles 1 and 6 use white lines, other non-zero styles
            // black, and style 0 the palette entry for colorScheme.
            var lineColor = settings.gridLineColor
            if (lineColor == Int.MIN_VALUE) {
                lineColor = if (style != 0) {
                    if (style != 1 && style != 6) Color.BLACK else Color.WHITE
                } else {
                    priorTimeColors[settings.colorScheme]
                }
            }
            gridPaint.color = lineColor

            // Horizontal hour lines
            for (i in firstLine until filter) {
                // Horizontal lines across the full width between the side margins.
                canvas.drawLine(
                    leftMargin.toFloat(),
                    y2.toFloat(),
                    (width - leftMargin).toFloat(),
                    y2.toFloat(),
                    gridPaint
                )
                y2 += lineIncrement
            }
            // Vertical day lines
            if (isRtl) {
                // One vertical line per day, starting at the time column edge and stepping one
                // dayWidth toward the far side: leftward in RTL, rightward otherwise.
                var x = width - timeColumnWidth
                for (i in 0 until settings.numberOfDays) {
                    canvas.drawLine(
                        x.toFloat(),
                        y.toFloat(),
                        x.toFloat(),
                        (height - bottomMargin).toFloat(),
                        gridPaint
                    )
                    x -= columnWidth
                }
            } else {
                var x = timeColumnWidth
                for (i in 0 until settings.numberOfDays) {
                    canvas.drawLine(
                        x.toFloat(),
                        y.toFloat(),
                        x.toFloat(),
                        (height - bottomMargin).toFloat(),
                        gridPaint
                    )
                    x += columnWidth
                }
            }
        }

        // Draw the timed events on the grid
        timedEvents?.let { eventSource ->
            timedLayouts = arrayOfNulls(size = eventSource.size)
            // These two Calendars are reused for the day slices of multi-day events; single-day
            // events allocate their own below.
            val startCalendar =
                Calendar.getInstance(TimeZone.getTimeZone(timezone))
            val endCalendar =
                Calendar.getInstance(TimeZone.getTimeZone(timezone))
            eventSource.forEachIndexed { index, event ->
                if (event.startDay == event.endDay) {
                    // The Julian day is recomputed from begin in the view's timezone to find the
                    // column.
                    val startDate =
                        Calendar.getInstance(TimeZone.getTimeZone(timezone))
                    startDate.timeInMillis = event.begin
                    val startDay = CalendarUtils.getJulianDay(startDate)
                    val day = startDay - firstJulianDay
                    if (startDay <= lastJulianDay && day >= 0) {
                        val endDate =
                            Calendar.getInstance(TimeZone.getTimeZone(timezone))
                        endDate.timeInMillis = event.end
                        val startHour = startDate[Calendar.HOUR_OF_DAY]
                        val startMinute = startDate[Calendar.MINUTE]
                        val endHour = endDate[Calendar.HOUR_OF_DAY]
                        val endMinute = endDate[Calendar.MINUTE]
                        // End time as a fractional hour; 10:45 gives 10.75.
                        var endTime = endMinute / 60.0f + endHour

                        // Ending exactly at midnight means the end of this day
                        if (event.end > event.begin && endHour == 0 && endMinute == 0) {
                            // An event ending exactly at midnight would otherwise get end time 0
                            // and a negative duration; 22:00 to 00:00 becomes 22 to 24.
                            endTime = 24f
                        }

                        // Clip to minHour
                        if (endTime <= minHour) return@forEachIndexed
                        // An event ending at or before the first visible hour is skipped; one
                        // starting before it is clipped to start at minHour.
                        var startTime = startMinute / 60.0f + startHour
                        if (startTime <= minHour) {
                            startDate[Calendar.HOUR_OF_DAY] = minHour
                            startDate[Calendar.MINUTE] = 0
                            startDate[Calendar.SECOND] = 0
                            startDate[Calendar.MILLISECOND] = 0
                            startTime = minHour.toFloat()
                        }
                        // 9:15 to 10:45 gives 9.25 to 10.75 and a duration of 1.5 hours.
                        val duration = endTime - startTime
                        drawTimedEvent(
                            canvas,
                            startDay,
                            startTime,
                            duration,
                            event,
                            endTime >= maxHour,
                            index
                        )
                    }
                } else {
                    // Each visible day gets a slice: the first day starts at the real start time,
                    // later days at 0, and every day before the last ends at 24. 22:00 Monday to
                    // 02:00 Wednesday gives 22-24, 0-24 and 0-2.
                    startCalendar.timeInMillis = event.begin
                    endCalendar.timeInMillis = event.end
                    // Days before the range are skipped and the loop stops after the last visible
                    // day.
                    for (day in event.startDay..event.endDay) {
                        if (day < firstJulianDay) continue
                        if (day > lastJulianDay) break

                        var startHour: Int = startCalendar[Calendar.HOUR_OF_DAY]
                        var startMinute: Int = startCalendar[Calendar.MINUTE]
                        var endHour: Int = endCalendar[Calendar.HOUR_OF_DAY]
                        var endMinute: Int = endCalendar[Calendar.MINUTE]

                        if (day > event.startDay) {
                            startHour = 0
                            startMinute = 0
                        }
                        if (day < event.endDay) {
                            endHour = 24
                            endMinute = 0
                        }
                        // Clip to minHour and maxHour
                        if (startHour >= maxHour) continue
                        // Slices starting at or after maxHour, or ending before minHour, are
                        // skipped. Starts before minHour pass through, and drawTimedEvent handles
                        // them with hiddenOffset.
                        if (endHour < minHour) continue

                        // Fractional hours as in the single-day branch; endsAfterGrid is true when
                        // the slice reaches maxHour.
                        val endTimeFraction = endMinute / 60f + endHour
                        val startTimeFraction = startMinute / 60f + startHour
                        val duration = endTimeFraction - startTimeFraction

                        drawTimedEvent(
                            canvas,
                            day,
                            startTimeFraction,
                            duration,
                            event,
                            endTimeFraction >= maxHour,
                            index
                        )
                    }
                }
            }
        }

        // Hour labels
        val totalHours = maxHour - minHour
        // totalHours and timeSlots hold the same count: the number of labels and the divisor for
        // the cell height.
        val timeSlots = maxHour - minHour
        val textPaint = timeTextPaint

        var color5 = settings.timeTextColor
        if (color5 == Int.MIN_VALUE) {
            val style = settings.themeStyle
            color5 = if (style != 0) {
                if (style != 1 && style != 6) Color.BLACK else Color.WHITE
            } else {
                priorTimeColors[settings.colorScheme]
            }
        }
        textPaint.color = color5
        // A fixed pixel size, not scaled by density or by settings.
        textPaint.textSize = 40f

        // Lays out a sample label to measure the height of one line of hour text.
        val referenceLabel = "12"
        val referenceWidth = dayWidth

        val referenceLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(
                referenceLabel,
                0,
                referenceLabel.length,
                textPaint,
                referenceWidth
            ).setAlignment(Layout.Alignment.ALIGN_NORMAL).build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(
                referenceLabel, textPaint, referenceWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, true
            )
        }
        val timeComponentsHeight = referenceLayout.getLineBottom(0)

        // The first baseline sits one text line below headerBottom, inside the first hour cell.
        var labelHeight = headerBottom + timeComponentsHeight

        val labelWidth: Int
        // x of the labels: in RTL, right-aligned against the far edge, less the width of "12" and
        // 10dp; in LTR, 10dp from the left.
        if (isRtl) {
            val rect = Rect()
            PaletteUtils.getTextBounds(textPaint, "12", rect)
            labelWidth = width - leftMargin - rect.width() - DisplayUtils.dpToPx(context, 10)
        } else {
            labelWidth = DisplayUtils.dpToPx(context, 10)
        }

        val cellHeight = if (timeSlots == 0) gridHeight else gridHeight / timeSlots

        // Labels are drawn only when an hour cell can hold a line of label text; otherwise none
        // appear.
        if (cellHeight >= timeComponentsHeight) {
            var hourNum = minHour
            for (i in 0 until totalHours) {
                // Use 24h or 12h
                val displayHour = if (!settings.use24Hour && hourNum > 12) hourNum - 12 else hourNum
                // In 12-hour mode hours above 12 drop by 12, so 13 shows "01", while 0 stays "00"
                // and 12 stays "12"; values below 10 are zero-padded.
                val timeString = if (displayHour < 10) "0$displayHour" else displayHour.toString()
                canvas.drawText(
                    timeString, labelWidth.toFloat(), labelHeight.toFloat(), textPaint
                )
                // Labels step by the same integer cell height as the grid lines, so they stay
                // aligned with them.
                labelHeight += cellHeight
                hourNum++
            }
        }

        // Drawn last so the now line sits above chips and labels.
        drawNowLine(canvas)
    }

    /**
     * Draws a prebuilt layout inside textRect, and only when there is text height and the rect is
     * at least minimumEventWidth wide. construction = true centers the text vertically; false
     * keeps it at the top. It overwrites textRect with local coordinates, so callers must not
     * reuse it afterwards.
     */
    private fun drawTextLayout(
        textHeight: Int,
        canvas: Canvas,
        textRect: Rect,
        staticLayout: StaticLayout,
        construction: Boolean
    ) {
        // Narrow chips get no text.
        if (textHeight > 0 && textRect.width() >= minimumEventWidth) {
            var y = 0

            val width0 = textRect.right - textRect.left

            canvas.save()
            // A 60px rect holding 40px of centered text gives y = 10.
            if (textRect.height() - textHeight > 0) {
                if (construction) {
                    y = (textRect.height() - textHeight) / 2
                }
            } else if (construction) {
                y = (textHeight - textRect.height()) / 2
            }

            var width2: Int
            // LTR shifts right by allDayEventInset and narrows the clip by the same amount; RTL
            // uses the rect's full width.
            if (isRtl) {
                width2 = width0
                canvas.translate(
                    textRect.left.toFloat(),
                    (textRect.top + y).toFloat()
                )
            } else {
                canvas.translate(
                    (textRect.left + allDayEventInset).toFloat(),
                    (textRect.top + y).toFloat()
                )
                width2 = width0 - allDayEventInset
            }

            // After translate the clip is in local coordinates: full width and textHeight tall, so
            // lines beyond textHeight stay hidden.
            textRect.left = 0
            textRect.top = 0
            textRect.right = width2
            textRect.bottom = textHeight

            canvas.clipRect(textRect)

            staticLayout.draw(canvas)
            // Pairs with canvas.save above so that the translate and clip do not leak into later
            // drawing.
            canvas.restore()
        }
    }

    /**
     * Computed on each read from todayCalendar in the view's timezone.
     */
    private val todayJulianDay: Int
        get() = CalendarUtils.getJulianDay(todayCalendar)

    /** Whether today falls inside the visible [firstJulianDay]..[lastJulianDay] range. */
    private val isTodayInRange: Boolean
        get() = firstJulianDay <= todayJulianDay && todayJulianDay <= lastJulianDay

    /**
     * Finds the event's layout node for the given day, turns the times into a rect using the
     * node's column or overlap-group data, and passes it to drawAllDayEvent for painting. RTL and
     * LTR follow mirrored placement rules.
     */
    private fun drawTimedEvent(
        canvas: Canvas,
        currentDay: Int,
        startTime: Float,
        duration: Float,
        event: CalendarEvent,
        endsAfterGrid: Boolean,
        index: Int
    ) {
        // A slice starting at or after maxHour is not drawn.
        if (startTime >= maxHour) return

        // Negative part of the event that lies above the first visible hour
        val hiddenOffset: Float
        // hiddenOffset is the negative part above the first visible hour; minHour 8, start 7 and
        // duration 3 give -1, so 2 hours show.
        if (startTime < minHour) {
            if (startTime + duration < minHour) return
            hiddenOffset = startTime - minHour
        } else {
            hiddenOffset = 0.0f
        }

        // The day must fall inside the visible columns.
        val dayOffset = currentDay - firstJulianDay
        if (currentDay > lastJulianDay || dayOffset < 0) return

        if (isRtl) {
            val dayIndex = currentDay - firstJulianDay
            val layout = eventManager
            // Without a node for this day and event, for instance because setEvents stopped at
            // lastDay, nothing is drawn.
            val key = layout.buildKey(currentDay, event)
            val node = layout.nodeCache[key] ?: return
            val previous = node.previous
            val hasPrecedent = previous != null
            val peerList = node.overlaps
            // A grouped node's stackCount is the size of its overlap list; an ungrouped node gets
            // 0.
            val isPrimaryNode = eventManager.isPrimaryGroup(peerList)
            val hasStacked = node.isGrouped()
            val stackCount = if (hasStacked) peerList!!.size else 0

            val isLastDay = dayIndex == settings.numberOfDays - 1
            val eventColor = getEventColor(event)
            val rect = RectF()

            val hourHeight = this.hourHeight
            var offset = startTime - minHour
            if (offset < 0.0f) offset = 0.0f

            // Offset is clamped at 0 so chips that start early begin at the grid top.
            val topCoord = offset * hourHeight + headerBottom
            rect.top = topCoord
            rect.bottom = ((duration + hiddenOffset) * hourHeight).toInt() + topCoord

            // The chip's vertical extent is stored on the node; drawAllDayEvent adds left and
            // right for later nodes that compare against this one.
            node.top = topCoord.toInt()
            node.bottom = rect.bottom.toInt()

            val spacingDouble = allDayEventGap * 2
            // Mode 1 in RTL: columns run from the day's right edge. dayWidth 200, radius 8, 3
            // columns and spacing 4 give a width of (200 - 8 - 8) / 3 = 61, with column 1 ending
            // 65px left of endOf.
            if (eventManager.mode == 1) {
                val stackedNode = node as ComparableLayoutNode
                val maxStack = stackedNode.columnCount
                val eventWidth = (dayWidth - cornerRadius.toInt() - (maxStack - 1) * spacingDouble) / maxStack
                rect.right = (layoutHelper.endOf(dayIndex) - (spacingDouble + eventWidth) * stackedNode.column).toFloat()
                rect.left = rect.right - eventWidth
            } else {
                // Chips keep clear of the column start by the corner radius; the last column
                // instead runs to leftMargin plus the radius.
                var leftLimit = layoutHelper.positionOf(dayIndex) + cornerRadius.toInt()
                if (isLastDay) {
                    leftLimit = leftMargin + cornerRadius.toInt()
                }
                val rightLimit = layoutHelper.endOf(dayIndex)

                // An ungrouped chip that follows another is placed against previous.left and
                // previous.right less the inset.
                if (!hasStacked) {
                    if (previous != null) {
                        val previousLeft = previous.right - allDayMarginInset
                        val previousRight = previous.left
                        // minEventRatio is 0.05 plus 0.00833 per extra day, so a 7-day view gives
                        // about 0.1 of the day width.
                        val minWidth = (minEventRatio * dayWidth).toInt()
                        if (previousLeft - previousRight < minWidth &&
                            node.tryFit(
                                leftLimit,
                                rightLimit,
                                previousRight,
                                previousLeft,
                                spacingDouble,
                                stackCount
                            )
                        ) {
                            rect.left = node.fitLeft.toFloat()
                            rect.right = node.fitRight.toFloat()
                        } else {
                            node.right = previousLeft
                            rect.left = (if (!node.canExtend(previousLeft, false)) leftLimit else previousRight).toFloat()
                            rect.right = previousLeft.toFloat()
                        }
                    } else {
                        rect.right = rightLimit.toFloat()
                        rect.left = leftLimit.toFloat()
                    }
                } else {
                    // A primary group of exactly two is sized by widthRatio; other groups split
                    // the width evenly.
                    val isBoundary = isPrimaryNode && stackCount == 2

                    // Grouped nodes are expected to have a root; the !! throws otherwise.
                    val precedentContainer = node.groupRoot()!!

                    val targetSize = node.widthRatio(isPrimaryNode)

                    val containerPrevious = precedentContainer.previous
                    var floatRight: Int
                    var length: Int
                    // With a previous chip, the span starts inside that chip's right edge and runs
                    // to the nearer of its left edge and just past the nearest collision lying
                    // further left.
                    if (containerPrevious != null) {
                        floatRight = containerPrevious.right - allDayMarginInset
                        val previousLeft = containerPrevious.left

                        // Nearest collision lying to the left of the previous chip
                        val collisions = precedentContainer.collisions()
                        var nearest: EventLayoutNode? = null
                        for (candidate in collisions) {
                            if (candidate.left < previousLeft && (nearest == null || candidate.left > nearest.left)) {
                                nearest = candidate
                            }
                        }
                        val limit = if (nearest == null) leftLimit else nearest.right + spacingDouble
                        length = floatRight - (if (limit < previousLeft) limit else previousLeft)
                    } else {
                        length = rightLimit - leftLimit
                        floatRight = rightLimit
                    }

                    // Three chips over 180px with spacing 4 get (180 - 8) / 3 = 57px each; a
                    // boundary pair uses length times targetSize.
                    val chipWidth = if (isBoundary) (length * targetSize).toInt()
                    else (length - (stackCount - 1) * spacingDouble) / stackCount
                    val chipLeft = floatRight - chipWidth
                    // When the average share is under the minimum width, the container tries to
                    // fit a wider span first.
                    val averageWidth = length / stackCount
                    val minimal = (dayWidth * minEventRatio).toInt()

                    if (averageWidth < minimal) {
                        if (precedentContainer.tryFit(leftLimit, rightLimit, chipLeft, floatRight, spacingDouble, stackCount)) {
                            floatRight = precedentContainer.fitRight
                            length = floatRight - precedentContainer.fitLeft - spacingDouble
                        }
                        val fittedWidth = (length * targetSize).toInt()
                        val fittedLeft = floatRight - fittedWidth
                        val position = node.position
                        // Position 0 takes the rightmost slot; later positions step left by width
                        // plus spacing.
                        if (position == 0) {
                            rect.right = floatRight.toFloat()
                            rect.left = fittedLeft.toFloat()
                        } else if (isBoundary) {
                            rect.right = (fittedLeft - spacingDouble).toFloat()
                            rect.left = rect.right - fittedWidth
                        } else {
                            val bl = (length - (stackCount - 1) * spacingDouble) / stackCount
                            rect.right = (floatRight - spacingDouble - (spacingDouble + bl) * position).toFloat()
                            // When canExtend returns false for the last node of the group, its
                            // left edge is pulled out to leftLimit.
                            if (node.isLast() && !node.canExtend(rect.right.toInt(), false)) {
                                rect.left = leftLimit.toFloat()
                            } else {
                                rect.left = rect.right - bl
                            }
                        }
                    } else {
                        // Enough room: the same slot rules apply without the fitting step.
                        val position = node.position
                        if (position == 0) {
                            rect.right = floatRight.toFloat()
                            rect.left = rect.right - chipWidth
                        } else if (isBoundary) {
                            // The second chip of a boundary pair takes what is left after the
                            // first chip and a gap; when that is under the minimum, the node tries
                            // to fit.
                            val remaining = length - chipWidth - spacingDouble
                            if (remaining < minimal) {
                                val remainingRight = chipLeft - spacingDouble
                                if (node.tryFit(
                                        leftLimit,
                                        rightLimit,
                                        remainingRight - remaining,
                                        remainingRight,
                                        spacingDouble,
                                        stackCount
                                    )
                                ) {
                                    rect.left = node.fitLeft.toFloat()
                                    rect.right = node.fitRight.toFloat()
                                } else {
                                    rect.right = floatRight.toFloat()
                                    rect.left = chipLeft.toFloat()
                                }
                            } else {
                                rect.right = (chipLeft - spacingDouble).toFloat()
                                rect.left = rect.right - remaining
                            }
                        } else {
                            val bl = (length - (stackCount - 1) * spacingDouble) / stackCount
                            rect.right = (floatRight - (spacingDouble + bl) * position).toFloat()
                            val columnRight = rect.right.toInt()
                            rect.left = (columnRight - bl).toFloat()
                            // The node's edges are set before canExtend runs, so the check sees
                            // this column.
                            node.left = rect.left.toInt()
                            node.right = columnRight
                            if (node.isLast() && !node.canExtend(rect.left.toInt(), false)) {
                                rect.left = leftLimit.toFloat()
                            } else {
                                rect.left = rect.right - bl
                            }
                        }
                    }
                }

                // Keeps the chip inside the day column.
                if (rect.left < leftLimit)
                    rect.left = leftLimit.toFloat()
            }

            // The RTL branch ends here; the code below handles LTR.
            drawAllDayEvent(canvas, node, rect, event, eventColor, index, endsAfterGrid, hasPrecedent)
            return
        }

        val layout = eventManager
        val key = layout.buildKey(currentDay, event)
        val node = layout.nodeCache[key] ?: return
        val previous = node.previous
        val hasPrecedent = previous != null
        val peerList = node.overlaps
        val isPrimaryNode = eventManager.isPrimaryGroup(peerList)
        val hasStacked = node.isGrouped()
        val stackCount = if (hasStacked) peerList!!.size else 0

        // A chip in the last visible column may reach the grid's right margin instead of its
        // column edge.
        val isLastIcon = dayOffset + 1 >= settings.numberOfDays
        val eventColor = getEventColor(event)
        val rect = RectF()

        // A chip with a previous chip starts just inside that chip's left edge; one without starts
        // at the day's left edge, as the addition of dayLeft below makes it.
        var leftLimit = if (previous != null) previous.left + allDayMarginInset else 0
        val dayLeft = layoutHelper.positionOf(dayOffset)
        // The right limit stays the corner radius short of the edge.
        val rightLimit =
            (if (isLastIcon) width - leftMargin else layoutHelper.endOf(dayOffset)) - cornerRadius.toInt()

        val hourHeight = this.hourHeight
        var offset = startTime - minHour
        if (offset < 0.0f) offset = 0.0f

        val topCoord = offset * hourHeight + headerBottom
        rect.top = topCoord
        rect.bottom = ((duration + hiddenOffset) * hourHeight).toInt() + topCoord

        node.top = topCoord.toInt()
        node.bottom = rect.bottom.toInt()

        if (!hasPrecedent) {
            leftLimit = dayLeft + leftLimit
        }

        val spacingDouble = allDayEventGap * 2

        // Mode 1 places columns left to right; with eventWidth 61 and spacing 4, column 2 starts
        // at dayLeft + 130.
        if (eventManager.mode == 1) {
            val stackedNode = node as ComparableLayoutNode
            val availableWidth = dayWidth - cornerRadius.toInt()
            val maxStack = stackedNode.columnCount
            val eventWidth = (availableWidth - (maxStack - 1) * spacingDouble) / maxStack
            rect.left = ((spacingDouble + eventWidth) * stackedNode.column + dayLeft).toFloat()
            rect.right = rect.left + eventWidth
        } else if (!hasStacked) {
            // An ungrouped chip with a previous chip is indented from that chip's left. If the
            // room up to its right is under the minimum width and tryFit succeeds, the fitted span
            // is used.
            if (previous != null) {
                val limitLeft = previous.left + allDayMarginInset
                val x2 = previous.right
                val minWidth = (minEventRatio * dayWidth).toInt()
                if (x2 - limitLeft < minWidth &&
                    node.tryFit(
                        dayLeft,
                        rightLimit,
                        limitLeft,
                        x2,
                        spacingDouble,
                        stackCount
                    )
                ) {
                    rect.left = node.fitLeft.toFloat()
                    rect.right = node.fitRight.toFloat()
                } else {
                    rect.left = limitLeft.toFloat()
                    // When canExtend returns false the chip runs to rightLimit; otherwise it ends
                    // at the previous chip's right edge.
                    rect.right = (if (!node.canExtend(limitLeft, true)) rightLimit else x2).toFloat()
                }
            } else {
                rect.left = leftLimit.toFloat()
                rect.right = rightLimit.toFloat()
            }
        } else {
            val isBoundary = isPrimaryNode && stackCount == 2

            val nodeContainer = node.groupRoot()!!
            val targetSize = node.widthRatio(isPrimaryNode)

            val containerPrevious = nodeContainer.previous
            var floatLeft: Int
            var length: Int
            if (containerPrevious != null) {
                floatLeft = containerPrevious.left + allDayMarginInset
                val bound = containerPrevious.right - spacingDouble
                val collisions = nodeContainer.collisions()
                // The nearest collision caps the span just before its left edge; with none, the
                // span runs to rightLimit.
                val nearest = if (collisions.size == 0) null else EventLayoutNode.findNearest(bound, collisions)
                length = (if (nearest == null) rightLimit else nearest.left - spacingDouble) - floatLeft
            } else {
                length = rightLimit - leftLimit
                floatLeft = leftLimit
            }
            // The span never passes rightLimit.
            val maxLength = rightLimit - floatLeft
            if (length > maxLength) length = maxLength

            // Width per chip, as in RTL: boundary pairs by ratio, others an even share less the
            // gaps.
            val chipWidth = if (isBoundary) (length * targetSize).toInt()
            else (length - (stackCount - 1) * spacingDouble) / stackCount
            val chipRight = floatLeft + chipWidth
            val averageWidth = length / stackCount
            val minimal = (dayWidth * minEventRatio).toInt()

            // With the average share under the minimum, the container may widen the span before
            // the slots are cut.
            if (averageWidth < minimal) {
                if (nodeContainer.tryFit(dayLeft, rightLimit, floatLeft, chipRight, spacingDouble, stackCount)) {
                    floatLeft = nodeContainer.fitLeft
                    length = nodeContainer.fitRight - spacingDouble - floatLeft
                }
                val fittedWidth = (length * targetSize).toInt()
                val fittedRight = floatLeft + fittedWidth
                val position = node.position
                if (position == 0) {
                    rect.left = floatLeft.toFloat()
                    rect.right = fittedRight.toFloat()
                } else if (isBoundary) {
                    rect.left = (fittedRight + spacingDouble).toFloat()
                    rect.right = rect.left + fittedWidth
                } else {
                    val bl = (length - (stackCount - 1) * spacingDouble) / stackCount
                    rect.left = ((spacingDouble + bl) * position + (floatLeft + spacingDouble)).toFloat()
                    if (node.isLast() && !node.canExtend(rect.left.toInt(), true)) {
                        rect.right = rightLimit.toFloat()
                    } else {
                        rect.right = rect.left + bl
                    }
                }
            } else {
                val position = node.position
                // Position 0 starts at leftLimit; a boundary pair's second chip follows after a
                // gap; other positions step right by width plus spacing.
                if (position == 0) {
                    rect.left = leftLimit.toFloat()
                    rect.right = rect.left + chipWidth
                } else if (isBoundary) {
                    // The remainder after the first chip and a gap goes to the second chip; under
                    // the minimum, a fitted span is tried.
                    val remaining = length - chipWidth - spacingDouble
                    val remainingLeft = leftLimit + chipWidth + spacingDouble
                    if (remaining < minimal &&
                        node.tryFit(
                            dayLeft,
                            rightLimit,
                            remainingLeft,
                            remainingLeft + remaining,
                            spacingDouble,
                            stackCount
                        )
                    ) {
                        rect.left = node.fitLeft.toFloat()
                        rect.right = node.fitRight.toFloat()
                    } else {
                        rect.left = remainingLeft.toFloat()
                        rect.right = rect.left + remaining
                    }
                } else {
                    val bl = (length - (stackCount - 1) * spacingDouble) / stackCount
                    rect.left = ((spacingDouble + bl) * position + floatLeft).toFloat()
                    if (node.isLast() && !node.canExtend(rect.left.toInt(), true)) {
                        rect.right = rightLimit.toFloat()
                    } else {
                        rect.right = rect.left + bl
                    }
                }
            }
        }

        // Keeps the chip inside its right limit.
        if (rect.right > rightLimit) rect.right = rightLimit.toFloat()

        drawAllDayEvent(canvas, node, rect, event, eventColor, index, endsAfterGrid, hasPrecedent)
    }

    /**
     * Paints a timed chip, despite its name: it records the chip's x extent on the node, stretches
     * the chip to the grid bottom when the event runs past maxHour, fills or outlines it, outlines
     * conflicts and draws as many title lines as fit.
     */
    fun drawAllDayEvent(
        nodeCanvas: Canvas,
        node: EventLayoutNode,
        rect: RectF,
        event: CalendarEvent,
        eventColor: Int,
        index: Int,
        endsAfterGrid: Boolean,
        hasPrecedent: Boolean
    ) {
        // Stored before the conflict checks so that node.bounds reflects this chip's horizontal
        // edges.
        node.left = rect.left.toInt()
        node.right = rect.right.toInt()

        // A chip whose event ends at or past maxHour reaches the bottom margin whatever its
        // computed height.
        if (endsAfterGrid) {
            rect.bottom = (height - bottomMargin).toFloat()
        }

        val paint2 = eventPaint
        paint2.color = eventColor

        // The style is reset on every chip because eventPaint is shared with the all-day pass.
        when (event.status) {
            2, 3 -> {
                paint2.style = Paint.Style.STROKE
                paint2.strokeWidth = this.strokeWidth
            }

            else -> paint2.style = Paint.Style.FILL_AND_STROKE
        }

        // Draw chip background
        nodeCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint2)

        // Outline chips that sit on top of another chip
        if (hasPrecedent) {
            // At most one outline is drawn: for overlap with the previous chip, for a left edge
            // inside the precedent's span, or for overlap with the first sibling that matches.
            val previous = node.previous
            if (previous != null) {
                if (Rect.intersects(previous.bounds, node.bounds)) {
                    nodeCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, conflictPaint)
                } else {
                    // Here the precedent is assumed present whenever previous is; the !! throws
                    // otherwise.
                    val previousBounds = node.precedent!!.bounds
                    if (previousBounds.left <= node.left && node.left < previousBounds.right) {
                        nodeCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, conflictPaint)
                    } else {
                        val siblings = node.siblings
                        if (siblings != null) {
                            for (sibling in siblings) {
                                if (Rect.intersects(sibling.bounds, node.bounds)) {
                                    nodeCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, conflictPaint)
                                    break
                                }
                                val siblingBounds = sibling.bounds
                                if (siblingBounds.left <= node.left && node.left < siblingBounds.right) {
                                    nodeCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, conflictPaint)
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        // Draw text
        val textRect = Rect()
        // The text area is inset on the right by allDayEventInset for layout, then restored before
        // drawing.
        textRect.left = rect.left.toInt()
        textRect.right = rect.right.toInt() - allDayEventInset
        textRect.top = rect.top.toInt()
        textRect.bottom = rect.bottom.toInt()

        // Text color follows the same rules as all-day chips: the setting or white, the contrast
        // fallback, then the past dimming.
        var medium = settings.eventTextColor
        if (medium == Int.MIN_VALUE) {
            medium = Color.WHITE
        }

        if (settings.adjustTextContrast) {
            if (ColorUtils.hasLowContrast(paint2.color, medium)) {
                medium = -14804202
            }
        }

        if (isPast(event)) medium = 0x77000000

        val textPaint = eventTextPaint
        textPaint.color = medium

        // clip = false keeps the whole title and lets it wrap; layouts cache in timedLayouts by
        // index.
        val staticLayout =
            this.createEventLayout(this.timedLayouts!!, index, event, textPaint, textRect, false, false)
                ?: return

        // Number of lines that fit into the chip
        var lineCount = staticLayout.lineCount
        // Adds lines until the next would overflow. A 50px chip with 30px lines fits one line: 30
        // fits, 60 does not.
        val availableHeight = textRect.height()
        var fittedLines = 0
        var fittedHeight = 0
        var truncated = false
        while (fittedLines < lineCount) {
            val potentialHeight =
                staticLayout.getLineDescent(fittedLines) - staticLayout.getLineAscent(fittedLines) + fittedHeight
            if (potentialHeight > availableHeight) {
                // Make sure we show at least one line
                if (fittedLines < 1) fittedLines = 1
                // At least one line is kept even if it overflows; the height check below then
                // removes it.
                truncated = true
                break
            }
            fittedLines++
            fittedHeight = potentialHeight
        }
        if (truncated) lineCount = fittedLines

        // finalHeight is the height of the kept lines only, and it sets the clip height in
        // drawTextLayout, which hides any further lines.
        if (fittedHeight > textRect.height()) lineCount = 0
        var finalHeight = 0
        for (i in 0 until lineCount) {
            finalHeight += staticLayout.getLineDescent(i) - staticLayout.getLineAscent(i)
        }

        // A single forced line taller than the chip, such as 30px in a 20px chip, means no text.
        if (finalHeight > textRect.height()) return
        textRect.right = rect.right.toInt()

        // false keeps the text at the top of the chip.
        drawTextLayout(finalHeight, nodeCanvas, textRect, staticLayout, false)
    }

    /** Whether [event] belongs in the all-day area rather than on the time grid. */
    fun isEventVisible(event: CalendarEvent): Boolean {
        if (event.isAllDay()) {
            return true
        }
        // Mode 1 moves timed events of 24 hours or more to the all-day area; mode 2 moves those
        // spanning more than one Julian day. 23:00 to 01:00 the next day moves only in mode 2.
        return when (settings.allDayDisplayMode) {
            1 -> event.end - event.begin >= DateUtils.DAY_IN_MILLIS
            2 -> event.endDay - event.startDay > 0
            else -> false
        }
    }

    /**
     * Supplies the shared data store from ServiceLocator for AdConfigProvider.
     */
    override fun getAdConfig(): DataStore = ServiceLocator.dataStore()

    /** Draws the current-time line across today's column. */
    fun drawNowLine(canvas: Canvas) {
        // Draws nothing when today is outside the range or the current hour is outside minHour to
        // maxHour.
        if (!isTodayInRange) return
        val todayIndex = todayJulianDay - firstJulianDay
        val left = layoutHelper.positionOf(todayIndex)
        val today = scratchRect
        today.left = left
        today.right = dayWidth + left
        val hourOfDay = todayCalendar[Calendar.HOUR_OF_DAY]
        if (hourOfDay >= maxHour || minHour > hourOfDay) return

        var nowLineColor = settings.nowLineColor
        // Falls back to the palette's default when no now-line color is set.
        if (nowLineColor == Int.MIN_VALUE) nowLineColor = PaletteUtils.defaultNowLineColor(context)
        val highlightPaint = highlightPaint
        highlightPaint.color = nowLineColor
        // minHour 8 at 10:30 gives 2.5, so the bar's top is headerBottom plus 2.5 hour heights; it
        // is 3dp tall.
        val lineHeightPx = todayCalendar[Calendar.MINUTE] / 60F + (hourOfDay - minHour)
        today.top = headerBottom + (lineHeightPx * hourHeight).toInt()
        today.bottom = DisplayUtils.dpToPx(context, 3) + today.top
        canvas.drawRect(today, highlightPaint)
    }

    /**
     * Background alpha is 255 minus the transparency setting, with fixed values for styles 1, 5
     * and 6.
     */
    private val gridAlpha: Int
        get() {
            var alpha = 0xff - settings.transparency
            if (settings.themeStyle == 1)
                alpha = 0x80
            else if (settings.themeStyle == 5)
                alpha = 0x33
            else if (settings.themeStyle == 6)
                alpha = 0x99
            return alpha
        }

    /**
     * Space for the hour grid between the header band and the bottom margin.
     */
    private val gridHeight: Int
        get() = height - headerBottom - bottomMargin

    /**
     * Past events resolve their color in mode 0 with the dark flag set and then pass through
     * toPastColor; others use the configured color mode and the current theme.
     */
    fun getEventColor(event: CalendarEvent): Int {
        return if (isPast(event))
            ColorUtils.toPastColor(
                ColorUtils.resolveEventColor(
                    0,
                    event.color,
                    true
                )
            )
        else ColorUtils.resolveEventColor(
            settings.eventColorMode,
            event.color, isDarkTheme
        )
    }

    /**
     * Integer division: width 732, a 32px time column and 7 days give 100px per day.
     */
    private val dayWidth: Int
        get() = (width - timeColumnWidth) / settings.numberOfDays

    /**
     * With hours unlimited the grid ends at 24, otherwise at settings.endHour.
     */
    private val maxHour: Int
        get() = if (!settings.limitHours) 24 else settings.endHour

    /**
     * Returns the cached layout for index, and rebuilds it only when it is missing or was built
     * for a different width. Returns null for an index outside the array or a negative width.
     */
    private fun createEventLayout(
        layouts: Array<StaticLayout?>,
        index: Int,
        event: CalendarEvent,
        paint: TextPaint,
        textRect: Rect,
        clip: Boolean,
        ellipsize: Boolean = false
    ): StaticLayout? {
        if (index < 0 || index >= layouts.size || textRect.width() < 0) {
            return null
        }
        var layout = layouts[index]
        // The built layout's width equals textRect.width, so comparing the two detects a resized
        // chip.
        if (layout == null || textRect.width() != layout.width) {
            val string = StringBuilder()
            string.setLength(0)

            // Blank titles fall back to the localized empty-title label.
            if (!TextUtils.isEmpty(event.title)) {
                string.append(event.title)
            } else {
                string.append(emptyTitle)
            }

            // Strike-through is cleared on every rebuild because the paint is shared; status 2
            // adds it back along with the outline color, and status 3 sets only the color.
            paint.isStrikeThruText = false
            when (event.status) {
                2 -> {
                    paint.color = ColorUtils.resolveEventColor(ColorUtils.outlineMode, event.color, false)
                    paint.isStrikeThruText = true
                }

                3 -> paint.color = ColorUtils.resolveEventColor(ColorUtils.outlineMode, event.color, false)
            }

            val text: CharSequence
            if (clip) {
                // Cut the title at the first character that no longer fits
                val availableWidth = textRect.width()
                val allDayEventText = string
                val len = allDayEventText.length
                // Keeps the longest prefix whose width fits; when 5 characters are wider than the
                // area but 4 are not, 4 remain. A title that fits stays whole.
                text = allDayEventText.toString().toCharArray().let {
                    var breakIndex: CharSequence? = null
                    for (i in 0 until len) {
                        if (eventTextPaint.measureText(it, 0, i + 1) > availableWidth) {
                            breakIndex = allDayEventText.subSequence(0, i)
                            break
                        }
                    }
                    breakIndex ?: allDayEventText.toString()
                }
            } else {
                text = string.toString()
            }

            val ww = textRect.width()
            // In RTL the text aligns to the opposite side of the layout.
            val align =
                if (isRtl) {
                    Layout.Alignment.ALIGN_OPPOSITE
                } else {
                    Layout.Alignment.ALIGN_NORMAL
                }

            // The Builder is used from API 23 on and the older constructor before, with the same
            // width and alignment.
            layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StaticLayout.Builder.obtain(text, 0, text.length, paint, ww)
                    .setAlignment(align)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                StaticLayout(
                    text,
                    paint,
                    ww,
                    align,
                    1f,
                    0f,
                    true
                )
            }
            // Stored so later calls in this draw with the same width reuse it.
            layouts[index] = layout
        }
        return layout
    }

    /**
     * Cached per theme style in a companion map shared by all instances, so the first context's
     * density decides the value; style 2 rounds 2.8 times the density, giving 6 at density 2.
     */
    val leftMargin: Int
        get() =
            leftMarginCache.getOrPut(settings.themeStyle) {
                when (settings.themeStyle) {
                    1 -> DisplayUtils.dpToPx(context, 3)
                    2 -> (2.8 * context.resources.displayMetrics.density + 0.5f).toInt()
                    else -> 0
                }
            }

    /**
     * Integer pixels per hour; a zero hour span gives the whole grid height instead of dividing by
     * zero.
     */
    private val hourHeight: Int
        get() {
            val total = maxHour - minHour
            return if (total == 0) gridHeight else gridHeight / total
        }

    /** Minimum chip width as a fraction of the day width; grows with the number of days. */
    private val minEventRatio: Float
        get() = (settings.numberOfDays - 1) * 0.008333334f + 0.05f

    /**
     * Grid background: the configured color, or the palette entry picked by colorScheme.
     */
    private val defaultColor: Int
        get() {
            var defaultColor = settings.backgroundColor
            if (defaultColor == Int.MIN_VALUE) {
                val showDarkTheme = settings.colorScheme == 1
                defaultColor = if (!showDarkTheme) PaletteUtils.backgroundColors[0]
                else PaletteUtils.backgroundColors[1]
            }
            return defaultColor
        }

    /**
     * With hours unlimited the grid starts at 0, otherwise at settings.startHour.
     */
    private val minHour: Int
        get() = if (!settings.limitHours) 0 else settings.startHour

    /** The y coordinate where the header and all-day area end and the hour grid begins. */
    private val headerBottom: Int
        get() = if (!hasAllDayEvents) allDayTop
        else allDayTop + allDayEventTopMargin + (allDayChipHeight + allDayEventGap) * maxOverlapCount

    /** Top of the today highlight when there are no all-day events, per theme style. */
    fun getHeaderOffset(style: Int): Int = when (style) {
        0 -> allDayTop
        1 -> DisplayUtils.dpToPx(context, 20)
        2 -> DisplayUtils.dpToPx(context, 22)
        3 -> DisplayUtils.dpToPx(context, 21)
        4 -> DisplayUtils.dpToPx(context, 21)
        5, 6 -> DisplayUtils.dpToPx(context, 22)
        else -> 0
    }

    /**
     * Cached per theme style like leftMargin, and shared across instances in the same way.
     */
    val bottomMargin: Int
        get() =
            bottomMarginCache.getOrPut(settings.themeStyle) {
                when (settings.themeStyle) {
                    1 -> DisplayUtils.dpToPx(context, 4)
                    2 -> DisplayUtils.dpToPx(context, 4)
                    3 -> DisplayUtils.dpToPx(context, 6)
                    4 -> DisplayUtils.dpToPx(context, 7)
                    5, 6 -> DisplayUtils.dpToPx(context, 1)
                    else -> 0
                }
            }

    /**
     * Its maps live for the whole process and are keyed only by theme style.
     */
    companion object {
        private val leftMarginCache = HashMap<Int, Int>()
        private val bottomMarginCache = HashMap<Int, Int>()

        private val sb = StringBuilder(50)
        private val mFormatter = Formatter(sb, Locale.getDefault())
    }
}
