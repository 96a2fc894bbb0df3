/*
 * Holds a day-and-week widget's settings as one immutable value. Readers use either the stored
 * names or the second names below; each of those is a getter that returns a constructor property,
 * so both names always agree. Being declared in the body, the second names take no part in equals,
 * hashCode or copy, so a changed setting has to be made with copy on its stored name.
 */
package app.calendar

/**
 * Day and week view settings; the overridden fields satisfy ListTheme. As a data class, equals,
 * hashCode and copy cover every constructor property, so two instances are equal only if every
 * setting matches.
 */
data class DayAndWeekTheme(
    override val theme: Int,
    val scheme: Int,
    val headerColor: Int,
    val headerTextColor: Int,
    val dayOfWeekTextColor: Int,
    val dayOfWeekBgColor: Int,
    val hourTextColor: Int,
    val sideColumnBgColor: Int,
    val primaryBgColor: Int,
    val secondaryBgColor: Int,
    val todayHighlightColor: Int,
    val lineColor: Int,
    val dayOfWeekAlignment: Int,
    val calendarsToDisplay: String?,
    val weekStartDay: Int,
    val showSideColumn: Boolean,
    val useDoubleLineHeader: Boolean,
    val hideDeclinedEvents: Boolean,
    override val alpha: Int,
    override val titleSize: Int,
    val showSaturday: Boolean,
    val showSunday: Boolean,
    override val type: Int,
    override val blur: Int,
    val weekNumberStandard: Int,
    val startView: Int,
    val eventColorHighlightOption: Int,
    val adjustEventTextColor: Boolean,
    val autoAdvancingAtMidnight: Boolean,
    val showVisibleHoursOnly: Boolean,
    val startHour: Int,
    val endHour: Int,
    val startMinute: Int,
    val endMinute: Int,
    val highlightTodayDayOfWeek: Boolean,
    val todayDayOfWeekColor: Int,
    val maximumAlldayEventLines: Int,
    val numOfDays: Int,
    val eventTextColor: Int,
    val eventDayTapAction: Int,
    val emptyCellTapAction: Int,
    val showWeekNumber: Boolean,
    val overlappingEventsDisplay: Int,
    val overlappingEventsThreshold: Int,
    val showDates: Boolean,
    val use24H: Boolean,
    val drawBackgroundsOverSkin: Boolean,
    val eventTextSize: Int,
    val indentByOriginalStartTime: Boolean,
    val timedEventAsAlldayCondition: Int,
    val dimPastEvents: Boolean,
    val filterDuplicateEvents: Boolean,
    override val blurBackgroundUri: String?,
    override val useCustomBackground: Boolean
) : ListTheme {
    // Second names of the settings, as the day-and-week view reads them
    val numberOfDays get() = numOfDays
    val maxAllDayRows get() = maximumAlldayEventLines
    val layoutMode get() = overlappingEventsDisplay
    val maxGapMinutes get() = overlappingEventsThreshold
    val groupEvents get() = filterDuplicateEvents
    val limitHours get() = showVisibleHoursOnly
    val expandHours get() = indentByOriginalStartTime
    val themeStyle get() = theme
    val forceBackground get() = drawBackgroundsOverSkin
    val todayColor get() = todayHighlightColor
    val colorScheme get() = scheme
    val timeColumnColor get() = sideColumnBgColor
    val adjustTextContrast get() = adjustEventTextColor
    // If this is passed to CalendarUtils.getWeekNumber, a value outside Calendar.SUNDAY..SATURDAY
    // is ignored there and the locale's first day stays.
    val firstDayOfWeek get() = weekStartDay
    val showDate get() = showDates
    val highlightToday get() = highlightTodayDayOfWeek
    val headerHighlightColor get() = dayOfWeekBgColor
    val transparency get() = alpha
    // This and the today day-of-week colour are both todayDayOfWeekColor, so changing that setting
    // changes both.
    val nowLineColor get() = todayDayOfWeekColor
    val gridLineColor get() = lineColor
    val timeTextColor get() = hourTextColor
    val use24Hour get() = use24H
    val allDayDisplayMode get() = timedEventAsAlldayCondition
    // As ColorPalette.getVariant's displayMode, 0 blends the calendar colour halfway to black or
    // white: red 0xFFFF0000 on dark gives 0xFF7F0000.
    val eventColorMode get() = eventColorHighlightOption
    // Only the primary background; secondaryBgColor has no second name here.
    val backgroundColor get() = primaryBgColor
}
