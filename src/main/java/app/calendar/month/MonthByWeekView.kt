/*
 * Draws a calendar grid of one or more weeks onto a Canvas: a strip of weekday labels, then one
 * row per week, each painted by its own MonthWeekDrawer. setDisplayRange must run before draw. It
 * stores the week count and times, works out the first and last Julian day of the range, builds
 * layoutHelper, measures headerHeight once, splits the remaining height into rowHeight and fills
 * focusDay, and draw reads all of these. Inside draw, each week's events pass through
 * holiday-calendar detection, per-calendar title filters and optional duplicate removal. They are
 * then split into long and short events, which become spans or per-day counts. CoordinatorBuilder
 * creates the view and, when given a start time, applies the range straight away.
 */
package app.calendar.month

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.format.DateUtils
import android.util.TypedValue
import app.calendar.CalendarEvent
import app.calendar.CalendarUtils
import app.calendar.DayHeaderModel
import app.calendar.WidgetSettingsFactory
import app.calendar.layout.MonthEventLayout
import app.calendar.list.ViewDelegate
import app.calendar.render.MonthWeekDrawer
import app.color.PaletteUtils
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.store.DataStore
import app.time.DateFormatHolder
import calendar.weekrow.DayOfWeekHeader
import settings.AppPreferences
import util.DisplayUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone

/**
 * width and height are the pixel area the grid divides up. startMillis, focusMillis and weekCount
 * are replaced by each setDisplayRange call.
 */
class MonthByWeekView constructor(
    private val context: Context,
    var settings: WidgetSettingsFactory,
    override val width: Int,
    override val height: Int,
    private var startMillis: Long,
    private var focusMillis: Long,
    private var weekCount: Int
) : ViewDelegate, AdConfigProvider {

    /**
     * Set from layoutHelper.computeColumnWidth() in setDisplayRange.
     */
    private var columnWidth = 0
    /**
     * Height of one week row, computed in setDisplayRange by integer division. For example, height
     * 1200, header 60, top padding 40, bottom padding 20 and 6 weeks give (1200 - 60 - 40 - 20) /
     * 6 = 180.
     */
    private var rowHeight = 0
    /**
     * Must be set before setDisplayRange, because rowHeight and layoutHelper read it there. draw
     * also translates the canvas by it and hands it to every week drawer.
     */
    var topPaddingInPixelSize = 0
    /** The paddings in pixels, as the print page sets them. */
    var topPadding: Int
        get() = topPaddingInPixelSize
        set(value) { topPaddingInPixelSize = value }
    var bottomPadding: Int
        get() = mBottomPaddingInPixelSize
        set(value) { mBottomPaddingInPixelSize = value }
    /**
     * Backing value of bottomPadding; only the rowHeight calculation subtracts it.
     */
    var mBottomPaddingInPixelSize = 0
    /** Bottom of the last week row: the top padding, the weekday strip and the rows above it. */
    val weekRowsBottom: Int
        get() = topPaddingInPixelSize + headerHeight + rowHeight * weekCount
    /**
     * Every event of the range. draw keeps, for each row, those whose day span overlaps that week;
     * null leaves every row without events.
     */
    var holidays: MutableList<CalendarEvent>? = null
    /**
     * One flag per visible day of the range, written by computeFocusDays; reading it before
     * setDisplayRange throws because it is lateinit.
     */
    lateinit var focusDay: BooleanArray
    /**
     * Passed as the rtl argument of DayOfWeekHeader and also to each week drawer and to
     * layoutHelper.
     */
    var showEventMarkers = false
    /**
     * Created in setDisplayRange and handed to the weekday header in draw, so draw cannot run
     * before setDisplayRange.
     */
    lateinit var layoutHelper: MonthEventLayout
    /**
     * When true, getFocusMonth returns the month of getCalendar() without looking at today's date.
     */
    var useCurrentDate = false
    /**
     * Julian days of the first and last shown day; draw tests whether today falls between them.
     */
    private var firstDayPosition: Int = 0
    private var lastDayPosition: Int = 0
    /**
     * -1 means unset. Otherwise it replaces weekCount when computing lastDayPosition, and it joins
     * the 5-week tests in draw and setDisplayRange.
     */
    var focusWeekCount = -1

    /**
     * Resolves the theme's textAppearanceLabelSmall style and reads its text size, falling back to
     * a design-system dimension; the value is computed once, under a lock.
     */
    private val lazyTextSize: Lazy<Float> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(
            com.google.android.material.R.attr.textAppearanceLabelSmall,
            typedValue,
            true
        )

        // Text size of the theme's textAppearanceLabelSmall.
        val attributes = context.theme.obtainStyledAttributes(
            typedValue.data,
            intArrayOf(android.R.attr.textSize)
        )
        val defaultTextSize =
            context.resources.getDimension(com.jalvivex.core.presentation.designsystem.R.dimen.text_size_small_budget)
        // getDimension returns pixels; the typed array is recycled once the value is read.
        attributes.getDimension(0, defaultTextSize).also { attributes.recycle() }
    }

    private val lazyMonthNames: Lazy<Array<String>> = lazy {
        context.resources.getStringArray(com.jalvivex.core.presentation.designsystem.R.array.full_month_names)
    }

    private val lazyCalendar: Lazy<Calendar> = lazy {
        // Shared calendar in the display time zone; setDisplayRange sets it to the start time, and
        // getFocusMonth and draw read its month.
        Calendar.getInstance(TimeZone.getTimeZone(timezone))
    }

    private val lazyDayFormat: Lazy<SimpleDateFormat> = lazy {
        SimpleDateFormat("MMMMMMMMM", Locale.getDefault())
    }

    private val lazyFormatter: Lazy<StringBuilder?> = lazy {
        StringBuilder(50)
    }

    private val lazyDateMap: Lazy<HashMap<String, String>> = lazy {
        HashMap()
    }

    private val lazyTimezone: Lazy<String> = lazy {
        TimeZone.getDefault().id
    }

    private val lazyWeekdayNames: Lazy<MutableList<String>> = lazy {
        mutableListOf<String>()
    }

    private val lazyResources: Lazy<Resources> = lazy {
        context.resources
    }

    /**
     * Cleared at the start of each draw and refilled with that pass's row drawers.
     */
    private val weekViews = ArrayList<MonthWeekDrawer>()
    private val dayTextPaint: TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
    private val headerTextPaint: TextPaint =
        TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * -1 marks it as not yet measured; setDisplayRange replaces it once and later calls keep it.
     */
    var headerHeight = -1

    /**
     * Number of days shown per week.
     */
    private var daysPerWeek = 7

    /**
     * Time zone ID read once from the device default and cached; every Calendar in this class uses
     * it.
     */
    val timezone: String
        get() = lazyTimezone.value

    /** Text sizes follow the system font scale only when the theme asks for it. */
    private val fontScale: Float
        get() = if (settings.useSystemFontScaling) 1f else 1f / context.resources.configuration.fontScale

    /**
     * Builds the weekday labels and header, then creates, fills and draws one drawer per row. Each
     * row starts 7 days after the previous one, beginning at focusMillis.
     */
    override fun draw(canvas: Canvas) {
        // Calendar numbering, Sunday = 1 through Saturday = 7. Starting at 2 (Monday), the loop
        // visits 2, 3, 4, 5, 6, 7, 1.
        var dayOfWeek = settings.startDayOfWeek
        val daysOfWeek = Array(7) { "" }
        val daysOfWeekShort = Array(7) { "" }

        // Get the days of the week names in a loop
        var i = 0
        while (i < 7) {
            val dateText = DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_MEDIUM)
            daysOfWeek[i] = dateText.uppercase(Locale.getDefault())
            val dateText2 = DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_SHORT)
            daysOfWeekShort[i] = dateText2.uppercase(Locale.getDefault())
            // When the medium and short names match after upper-casing, the shortest form is used,
            // so the short label is actually shorter where the locale allows.
            if (daysOfWeek[i] == daysOfWeekShort[i]) {
                val dateText3 = DateUtils.getDayOfWeekString(dayOfWeek, DateUtils.LENGTH_SHORTEST)
                daysOfWeekShort[i] = dateText3.uppercase(Locale.getDefault())
            }

            i++
            if (++dayOfWeek > 7) {
                dayOfWeek = 1
            }
        }

        // Whether today lies in the displayed range (and, for five or more weeks, in the shown month).
        val displayGrayIndicator = if (settings.highlightTodayDayOfWeek) {
            val midCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            val midDay = CalendarUtils.getJulianDay(midCalendar)
            if (midDay <= lastDayPosition && firstDayPosition <= midDay) {
                if (weekCount >= 5 || focusWeekCount >= 5) {
                    // Only the month field is compared, not the year.
                    midCalendar[Calendar.MONTH] == getCalendar()[Calendar.MONTH]
                } else true
            } else false
        } else false

        // Skin 0 has no background of its own, so the labels get the day-of-week background.
        val isDefaultHeader = settings.theme == 0
        val dayHeaderModel = DayHeaderModel(
            settings.startDayOfWeek,
            settings.alpha,
            isDefaultHeader,
            settings.dayOfWeekBackgroundColor,
            settings.dayOfWeekTextColor,
            settings.showSunday,
            settings.showSaturday,
            settings.dayOfWeekAlignment,
            settings.todayDayOfWeekColor
        )
        val dayOfWeekHeader = DayOfWeekHeader(
            context = context,
            longDayNames = daysOfWeek,
            shortDayNames = daysOfWeekShort,
            layout = layoutHelper,
            style = dayHeaderModel,
            height = headerHeight,
            timeZoneId = timezone,
            highlightToday = displayGrayIndicator,
            rtl = showEventMarkers
        )
        // The skin's top padding moves the whole grid down.
        canvas.save()
        // Done inside save(), so restore() at the end undoes it; row tops in r are therefore
        // measured from the padded origin.
        canvas.translate(0f, topPaddingInPixelSize.toFloat())
        dayOfWeekHeader.draw(canvas)

        weekViews.clear()

        // Top of the first week row.
        var r = headerHeight

        // Walks the rows. It starts at focusMillis, which must be the first day of the first row,
        // and advances 7 days after each row.
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        cal.timeInMillis = focusMillis
        context.resources.getBoolean(com.jalvivex.core.shared.R.bool.dark)

        // Create, fill and draw a week drawer for each week row.
        for (week in 0 until weekCount) {
            val weekStart = cal.timeInMillis
            // Each row gets its own drawer, with the row top r, the shared rowHeight and the
            // shared gridPaint.
            val v = MonthWeekDrawer(
                context,
                getFocusMonth(),
                settings,
                timezone,
                weekStart,
                showEventMarkers,
                r,
                rowHeight,
                topPaddingInPixelSize,
                gridPaint
            )
            v.dayNumberPaint.textSize = v.getDayNumberTextSize()
            v.weekStartCalendar.timeInMillis = weekStart
            val weekEndCalendar = v.weekEndCalendar
            weekEndCalendar.timeInMillis = weekStart
            // Adds 7 calendar days rather than a fixed millisecond count, so a daylight-saving
            // change inside the week still ends at the same local time.
            weekEndCalendar.add(Calendar.DAY_OF_MONTH, 7)
            v.weekEndMillis = v.weekEndCalendar.timeInMillis
            v.firstJulianDay = CalendarUtils.getJulianDay(v.getFirstDayCalendar())
            v.lastJulianDay = v.computeLastJulianDay()
            v.getCellMetrics().width = width

            // Focus flags and day numbers of the visible days of this week.
            val day = Calendar.getInstance(TimeZone.getTimeZone(timezone))
            day.timeInMillis = weekStart
            var dayIndex = 0
            // Seven days are checked, but hidden weekdays are skipped without taking a slot. With
            // Saturday and Sunday hidden, only dayIndex 0 to 4 are written.
            repeat(7) {
                if (v.isHiddenDayOfWeek(CalendarUtils.getDayOfWeek(day))) {
                    CalendarUtils.addDay(day)
                } else {
                    v.focusDay[dayIndex] = day[Calendar.MONTH] == v.focusMonth
                    v.dayNumbers[dayIndex] = day[Calendar.DAY_OF_MONTH].toString()
                    dayIndex++
                    CalendarUtils.addDay(day)
                }
            }
            day.timeInMillis = weekStart

            val eventTextPaint = v.eventTextPaint
            eventTextPaint.isFakeBoldText = true
            eventTextPaint.isDither = true
            eventTextPaint.textSize = v.getEventTextSize()

            // Events that overlap this week.
            val firstDay = v.getFirstDay()
            // Covers all seven days of the row, including hidden weekdays.
            val lastDay = v.getFirstDay() + 6
            // Overlap test. An event on days 10 to 12 is kept for a week spanning days 12 to 18
            // because 10 <= 18 and 12 >= 12.
            val weekEvents = holidays?.filter { it.startDay <= lastDay && it.endDay >= firstDay }
            v.events = weekEvents

            var holidayCalendarIds: HashSet<Long>? = null
            if (weekEvents != null) {
                for (event in weekEvents) {
                    val ownerAccount = event.ownerAccount
                    // A calendar counts as a holiday calendar when its owner account contains
                    // "holiday", as the public-holiday filter lists them. A null owner does not qualify.
                    if (ownerAccount != null && ownerAccount.contains("holiday", ignoreCase = true)) {
                        // The set is created only on the first match, so it stays null when the
                        // week has no holiday calendar; later checks rely on that null.
                        val ids = holidayCalendarIds ?: HashSet()
                        ids.add(event.calendarId)
                        holidayCalendarIds = ids
                    }
                }
            }
            v.holidayCalendarIds = holidayCalendarIds
            val holidaysFilter = v.holidaysFilter
            if (holidayCalendarIds != null) {
                for (calendarId in holidayCalendarIds) {
                    // The filter is fetched once per holiday calendar per week.
                    holidaysFilter[calendarId] =
                        MonthWeekDrawer.holidayFilterRepository.getUncheckedTitles(calendarId)
                }
            }

            // Drop events hidden by the holiday filters.
            val visibleEvents = v.events?.filter { event ->
                val filter = holidaysFilter[event.calendarId]
                // Holiday filters hold titles; an event is dropped only when its calendar has a
                // filter that contains its exact title.
                !(filter != null && filter.contains(event.title))
            }
            v.events = visibleEvents
            val drawerSettings = v.settings
            if (drawerSettings.filterDuplicateEvents) {
                // The duplicate filter runs after the holiday filters, so it only sees events
                // they kept: one event of each title and time range stays.
                v.events = visibleEvents?.distinctBy { Triple(it.title, it.startMillis, it.endMillis) }
            }

            // The drawer's collections are cleared before they are refilled for this week.
            val eventCountByDay = v.eventCountByDay
            eventCountByDay.clear()
            v.eventSlots.clear()
            val holidayDays = v.holidayDays
            holidayDays.clear()
            val events = v.events
            if (events != null) {
                // Days with an all-day event of a holiday calendar.
                for (event in events) {
                    if (event.isAllDay) {
                        val ids = v.holidayCalendarIds
                        if (ids != null && ids.contains(event.calendarId)) {
                            val filter = holidaysFilter[event.calendarId]
                            if (filter != null && filter.contains(event.title)) {
                                continue
                            }
                            // The index is relative to the row's first day, and only the event's
                            // start day is marked.
                            holidayDays[event.startDay - v.getFirstDay()] = true
                        }
                    }
                }
            }

            v.longEvents = null
            if (events != null) {
                for (event in events) {
                    // With filterHolidays on, every event of a holiday calendar is kept out of the
                    // long events. Otherwise only titles listed in that calendar's filter are
                    // dropped.
                    if (drawerSettings.filterHolidays) {
                        val ids = v.holidayCalendarIds
                        if (ids != null && ids.contains(event.calendarId)) {
                            continue
                        }
                    } else {
                        val filter = holidaysFilter[event.calendarId]
                        if (filter != null && filter.contains(event.title)) {
                            continue
                        }
                    }
                    if (v.isLongEvent(event)) {
                        val longEvents = v.longEvents ?: ArrayList()
                        longEvents.add(event)
                        v.longEvents = longEvents
                    }
                }
            }

            v.shortEvents = null
            if (events != null) {
                for (event in events) {
                    // Short events are those that are not long and lie fully between the row's
                    // start and end times.
                    if (!v.isLongEvent(event) && event.startMillis >= v.weekStartMillis && event.endMillis <= v.weekEndMillis) {
                        val shortEvents = v.shortEvents ?: ArrayList()
                        shortEvents.add(event)
                        v.shortEvents = shortEvents
                    }
                }
            }

            val drawerTimezone = v.timeZoneId
            val limitVisibleHours = drawerSettings.showVisibleHoursOnly
            val longEvents = v.longEvents
            if (longEvents != null) {
                for (event in longEvents) {
                    val startDay = event.startDay
                    val endDay = event.endDay
                    // All-day long events always span whole days; timed ones use the hour-limited
                    // span only when showVisibleHoursOnly is set.
                    if (event.isAllDay) {
                        v.addEventSpan(event, startDay, endDay)
                    } else if (limitVisibleHours) {
                        v.addTimedEventSpan(event)
                    } else {
                        v.addEventSpan(event, startDay, endDay)
                    }
                }
            }

            val beginCalendar = Calendar.getInstance(TimeZone.getTimeZone(drawerTimezone))
            val endCalendar = Calendar.getInstance(TimeZone.getTimeZone(drawerTimezone))
            val shortEvents = v.shortEvents
            if (shortEvents != null) {
                for (event in shortEvents) {
                    if (limitVisibleHours) {
                        val startDay = event.startDay
                        val endDay = event.endDay
                        beginCalendar.timeInMillis = event.startMillis
                        endCalendar.timeInMillis = event.endMillis
                        if (startDay == endDay) {
                            // Count single-day events that overlap the visible hours.
                            if (CalendarUtils.getHour(beginCalendar) >= drawerSettings.endHour) {
                                continue
                            }
                            var endHour = CalendarUtils.getHour(endCalendar)
                            // An end of exactly midnight counts as hour 24, so an event ending at
                            // 00:00 still overlaps the evening hours.
                            if (endHour == 0 && CalendarUtils.getMinute(endCalendar) == 0) {
                                endHour = 24
                            }
                            val startHour = drawerSettings.startHour
                            // An event must end after the first visible hour begins. With
                            // startHour 8, one ending at 8:00 is skipped and one ending at 8:15 is
                            // counted.
                            if (endHour < startHour || endHour == startHour && CalendarUtils.getMinute(endCalendar) == 0) {
                                continue
                            }
                            // Keyed by the event's start day number, not by its position in the
                            // row.
                            eventCountByDay.put(startDay, eventCountByDay.get(startDay) + 1)
                            continue
                        }
                        // Short events that cross days are drawn as hour-limited spans instead of
                        // counts.
                        v.addTimedEventSpan(event)
                        continue
                    }
                    // Without the hour limit, every short event is drawn as a day span.
                    v.addEventSpan(event, event.startDay, event.endDay)
                }
            }

            // Each row is drawn as soon as it is filled, so rows are painted top to bottom in week
            // order.
            v.draw(canvas)
            weekViews.add(v)
            // Move to the next row
            r += rowHeight
            cal.add(Calendar.DAY_OF_MONTH, 7)
        }
        // Matches the save() before the header, so the top-padding translation does not leak to
        // later drawing on this canvas.
        canvas.restore()
    }

    /**
     * Used once by setDisplayRange to size the weekday strip; the text size is the themed small
     * label size times fontScale.
     */
    fun measureHeaderHeight(): Int {
        val paint2 = TextPaint()
        paint2.textSize = lazyTextSize.value * fontScale
        val headerWidth = 100
        // Called while headerHeight is still -1, so the result is dpToPx(5) - 1 plus the font
        // ascent, negated and rounded.
        val top = DisplayUtils.dpToPx(5) + headerHeight + ((paint2.ascent() + 0.5f) * -1).toInt()
        paint2.descent()
        paint2.ascent()

        val text = ""
        val paint = headerTextPaint
        val align = Layout.Alignment.ALIGN_NORMAL
        val layout: Layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val builder =
                StaticLayout.Builder.obtain(
                    text,
                    0,
                    text.length,
                    paint,
                    headerWidth
                )
            layout = builder.setAlignment(align).build()
        } else {
            layout = StaticLayout(
                text,
                paint,
                headerWidth,
                align,
                1f,
                0f,
                true
            )
        }
        layout.getLineBottom(0)

        // The returned height depends only on top.
        return top
    }

    /**
     * Picks the month whose days count as in focus. It uses the start time's month for 5 or more
     * weeks, or when useCurrentDate is set. Otherwise it uses today's month if today is shown,
     * then a month that covers more than half the range, then the start time's month.
     */
    fun getFocusMonth(): Int {
        if (weekCount >= 5 || useCurrentDate) return getCalendar()[Calendar.MONTH]

        val currentTimeCal =
            Calendar.getInstance(TimeZone.getTimeZone(timezone))
        currentTimeCal.timeInMillis = System.currentTimeMillis()
        val currentTime = CalendarUtils.getJulianDay(currentTimeCal)

        val focusCal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        focusCal.timeInMillis = focusMillis
        val julianDay = CalendarUtils.getJulianDay(focusCal)
        // Last shown Julian day; a range starting on day 100 with 4 weeks ends on 127.
        val julianEnd = julianDay + weekCount * 7 - 1
        // If today lies in the shown weeks, today's month wins.
        if (julianDay <= currentTime && currentTime <= julianEnd) return currentTimeCal[Calendar.MONTH]

        // find which month has more days.
        val monthCheckCal = Calendar.getInstance()
        // Moves the check calendar to the last shown day in the display time zone.
        CalendarUtils.setJulianDay(monthCheckCal, julianEnd, timezone)
        if (focusCal[Calendar.MONTH] != monthCheckCal[Calendar.MONTH]) {
            val monthCheckDay = monthCheckCal[Calendar.DAY_OF_MONTH]
            // With 4 weeks the threshold is 28 / 2 = 14, so a range ending on the 15th of a later
            // month is credited to that later month.
            if (monthCheckDay > weekCount * 7 / 2) return monthCheckCal[Calendar.MONTH]
        }

        // Falls back to the month of the start time stored by setDisplayRange.
        return getCalendar()[Calendar.MONTH]
    }

    /**
     * Returns the shared DataStore held by ServiceLocator.
     */
    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    /**
     * Always the same cached instance, so changes made by setDisplayRange are seen by every
     * caller.
     */
    fun getCalendar(): Calendar {
        return lazyCalendar.value
    }

    fun getResources(): Resources {
        return lazyResources.value
    }

    /**
     * Call this whenever the displayed range changes.
     *
     * @param startDay    The number of weeks to display.
     * @param startTime   The time whose month is shown.
     * @param startMillis The time of the first displayed day.
     */
    fun setDisplayRange(startDay: Int, startTime: Long, startMillis: Long) {
        // startDay is the week count, startTime sets the shown month, and startMillis becomes
        // focusMillis, the start of the first row in draw.
        weekCount = startDay
        this.startMillis = startTime
        this.focusMillis = startMillis
        headerTextPaint.textSize = lazyTextSize.value * fontScale
        getCalendar().timeInMillis = startTime
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))

        // set cal to the first day of the displayed weeks
        val weekStart = if (startDay < 5 && focusWeekCount < 5) DateFormatHolder.getWeekViewStart(
            settings.startDayOfWeek,
            startTime, timezone
        )
        else DateFormatHolder.getMonthViewStart(settings.startDayOfWeek, startTime, timezone)
        // Under 5 weeks (with focusWeekCount also under 5), the start is the week containing
        // startTime; otherwise it is the start of the month grid.
        cal.timeInMillis = weekStart
        // Define the position of the first day displayed in the current week view.
        firstDayPosition = CalendarUtils.getJulianDay(cal)
        // With a first day of 200, a focusWeekCount of 6 gives 200 + 42 - 1 = 241, while 4 weeks
        // with -1 gives 227.
        if (focusWeekCount != -1) {
            lastDayPosition = firstDayPosition + 7 * focusWeekCount - 1
        } else {
            lastDayPosition = firstDayPosition + 7 * weekCount - 1
        }

        daysPerWeek = settings.daysPerWeek
        // Rebuilt on every call with the current width, settings and top padding.
        layoutHelper =
            MonthEventLayout(width, settings, timezone, showEventMarkers, topPaddingInPixelSize)

        if (settings.useSystemFontScaling) {
            lazyTextSize.value
        }

        // The column width comes from the freshly built layoutHelper.
        columnWidth =
            layoutHelper.computeColumnWidth()

        // The label row's height is measured once, from its -1 start value.
        if (headerHeight == -1) headerHeight = measureHeaderHeight()
        // Whatever height is left after the header and both paddings is shared equally; a
        // weekCount of 0 throws ArithmeticException here.
        rowHeight = (height - headerHeight - topPaddingInPixelSize - mBottomPaddingInPixelSize) / weekCount

        // Runs after weekCount, focusMillis and daysPerWeek are set, since the focus flags depend
        // on all three.
        computeFocusDays()

        gridPaint.apply {
            isDither = true
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        // Applied after the paint style above; Int.MIN_VALUE asks setGridColor to pick a theme
        // colour.
        setGridColor(settings.lineColor)

        // Day number text paint
        dayTextPaint.apply {
            isFakeBoldText = false
            textSize = lazyTextSize.value * fontScale
        }
    }

    /**
     * Walks seven days per week from focusMillis, skipping hidden Saturdays and Sundays. The array
     * is sized weekCount * daysPerWeek, which must be at least the number of visible days; 6 weeks
     * with weekends hidden write 30 entries.
     */
    fun computeFocusDays() {
        val cal = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        cal.timeInMillis = focusMillis
        focusDay = BooleanArray(weekCount * daysPerWeek)
        val focusMonth = getFocusMonth()
        var i = 0
        for (week in 0 until weekCount) {
            for (day in 0..6) {
                val dayOfWeek = cal[Calendar.DAY_OF_WEEK]
                if (!settings.showSaturday && dayOfWeek == Calendar.SATURDAY || !settings.showSunday && dayOfWeek == Calendar.SUNDAY) {
                    CalendarUtils.addDay(cal)
                    continue
                }
                focusDay[i] = cal[Calendar.MONTH] == focusMonth
                CalendarUtils.addDay(cal)
                i++
            }
        }
    }

    /**
     * Any colour other than Int.MIN_VALUE is used as given; Int.MIN_VALUE means a colour chosen
     * from the theme and palette.
     */
    fun setGridColor(color: Int) {
        var myColor = color
        if (color == Int.MIN_VALUE) {
            val prefs = AppPreferences.getPreferences(context)
            // -1 means no palette was chosen in the app preferences.
            val palette = prefs.getInt(
                "preferences_app_palette_theme",
                -1
            )
            myColor = if (palette == -1) {
                // An Activity context always uses colorPrimaryContainer.
                if (context is Activity) {
                    PaletteUtils.resolveThemeColor(
                        context,
                        com.google.android.material.R.attr.colorPrimaryContainer
                    )
                } else {
                    val red =
                        PaletteUtils.resolveThemeColor(context, com.google.android.material.R.attr.colorOnError)
                    // The resolved colour is compared with one fixed ARGB value to choose between
                    // the two theme attributes below.
                    val isPurpleRed = red == -10480624
                    val isDark =
                        context.resources.getBoolean(com.jalvivex.core.presentation.designsystem.R.bool.dark)
                    // The dark flag comes from a design-system boolean resource.
                    if (isDark) {
                        if (isPurpleRed) PaletteUtils.resolveThemeColor(
                            context,
                            com.google.android.material.R.attr.colorPrimaryContainer
                        ) else PaletteUtils.resolveThemeColor(
                            context,
                            com.google.android.material.R.attr.colorPrimary
                        )
                    } else {
                        if (isPurpleRed) PaletteUtils.resolveThemeColor(
                            context,
                            com.google.android.material.R.attr.colorOnPrimaryContainer
                        ) else PaletteUtils.resolveThemeColor(
                            context,
                            com.google.android.material.R.attr.colorPrimaryContainer
                        )
                    }
                }
            } else {
                PaletteUtils.resolveThemeColor(
                    context,
                    com.google.android.material.R.attr.colorPrimaryContainer
                )
            }
        }
        // Only the paint's colour changes; stroke settings stay as setDisplayRange set them.
        gridPaint.color = myColor
    }
}

/** The month grid as the widget renderer and the print preview hold it. */
typealias MonthCoordinator = MonthByWeekView

/** Builds the month grid for a theme and a pixel size; setDisplayRange then picks the weeks. */
class CoordinatorBuilder {
    /**
     * Both lateinit properties must be set before build, or it throws.
     */
    lateinit var context: Context
    lateinit var themeVO: WidgetSettingsFactory
    var width = 0
    var height = 0
    /** The print's shown range: start time (settings), week start (calendar) and week count; 0: set later. */
    var settings = 0L
    var calendar = 0L
    var weekCount = 6

    /**
     * The view is created with zero times and 6 weeks; when settings is 0, the caller must call
     * setDisplayRange before drawing.
     */
    fun build(): MonthCoordinator = MonthByWeekView(context, themeVO, width, height, 0L, 0L, 6).also {
        if (settings != 0L) {
            // focusWeekCount is kept only for 5 or more weeks; shorter ranges leave it at -1.
            it.focusWeekCount = if (weekCount >= 5) weekCount else -1
            it.setDisplayRange(weekCount, settings, calendar)
        }
    }
}
