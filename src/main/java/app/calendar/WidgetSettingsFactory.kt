package app.calendar

/**
 * Drawing settings of a month-by-week widget theme, in the order WidgetThemeLoader.loadWeekTheme
 * reads them; saveWeekTheme writes each field under its key. The settings screen's view model holds
 * it as its ListTheme.
 */
data class WidgetSettingsFactory(
    val dayOfWeekTextColor: Int,
    val dayOfWeekBackgroundColor: Int,
    val todayHighlightColor: Int,
    val lineColor: Int,
    val dayOfWeekAlignment: Int,
    val selectedCalendars: String?,
    val startDayOfWeek: Int,
    val hideDeclinedEvents: Boolean,
    override val titleSize: Int,
    val showSaturday: Boolean,
    val showSunday: Boolean,
    val weekNumberStandard: Int,
    val colorHighlightOption: Int,
    val showVisibleHoursOnly: Boolean,
    val startHour: Int,
    val endHour: Int,
    val startMinute: Int,
    val endMinute: Int,
    val highlightTodayDayOfWeek: Boolean,
    val todayDayOfWeekColor: Int,
    val useLtr: Boolean,
    val weekNumberColor: Int,
    val weekNumberBackgroundColor: Int,
    val primaryMonthBackgroundColor: Int,
    val secondaryMonthBackgroundColor: Int,
    val weekdayColor: Int,
    val saturdayColor: Int,
    val sundayColor: Int,
    val holidayColor: Int,
    val alldayEventColor: Int,
    val nonAlldayEventColor: Int,
    val wordWrapOption: Int,
    val todayHighlightType: Int,
    val showWeekNumber: Boolean,
    val showLunarDate: Boolean,
    val fadeSideMonths: Boolean,
    val showVerticalLine: Boolean,
    val dateSize: Int,
    val showEventStartHour: Int,
    val drawWithRoundedRects: Boolean,
    val drawNonAlldayEventsWithRects: Boolean,
    val highlightMultiWeekEvents: Boolean,
    val useArrowEdge: Boolean,
    val adjustAlldayTextColor: Boolean,
    val dimPastEvents: Boolean,
    val highlightSaturdays: Boolean,
    val highlightSundays: Boolean,
    val highlightHolidays: Boolean,
    val filterHolidays: Boolean,
    val showLocation: Boolean,
    val useSystemFontScaling: Boolean,
    val calendarPriorities: String?,
    val eventSortOrder: String?,
    val filterDuplicateEvents: Boolean,
    val blurBackground: String?,
    override val useCustomBackground: Boolean,
    override val theme: Int,
    val scheme: Int,
    override val type: Int,
    val headerColor: Int,
    val headerTextColor: Int,
    override val alpha: Int,
    val useDoubleLineHeader: Boolean,
    val headerResourceIndex: Int,
    val eventDayTapAction: Int,
    val emptyDayTapAction: Int,
    val eventDuration: Int,
    val passTimeWithUtc: Boolean,
    val useLtrArrows: Boolean,
    val headerRadius: Int,
    val blurriness: Int,
    val startView: Int,
    val autoAdvancingAtMidnight: Boolean,
) : ListTheme {
    /** The blur radius of the background (blurriness), as the list themes name it. */
    override val blur: Int
        get() = blurriness

    /** The picked background image (blurBackground), as the list themes name it. */
    override val blurBackgroundUri: String?
        get() = blurBackground

    /** Number of week days shown: seven less the hidden Saturday and Sunday. */
    val daysPerWeek: Int
        get() = 7 - (if (showSaturday) 0 else 1) - (if (showSunday) 0 else 1)

    /** The calendars shown (selectedCalendars), as the preset load compares them. */
    val calendarsToDisplay: String?
        get() = selectedCalendars

    /** The shown calendars the preset list dialog hands on: a loaded preset with others reloads the events. */
    val presetName: String?
        get() = selectedCalendars

    // The background image loaders name these fields so: a picked image (not the wallpaper)
    // and its stored "<version>:<uri>".
    val isCachedImage: Boolean get() = useCustomBackground
    val cachedImagePath: String? get() = blurBackground
    val wallpaperBlurSimple: String? get() = blurBackground
    val darkThemeFilename: String? get() = blurBackground
    fun copy(blurBackgroundUri: String?) = copy(blurBackground = blurBackgroundUri)

    // The print page (DrawPreviewPage, WriteTask) names these fields so:
    val firstDayOfWeek: Int get() = startDayOfWeek
    val doubleLine: Boolean get() = useDoubleLineHeader
    val style: Int get() = theme
    val transparency: Int get() = alpha
    val textColor: Int get() = headerTextColor
    val colorFilter: Int get() = headerColor

    /** A copy in the print's light or dark colours (the header drawable is the plain header's). */
    fun copy(
        textColor: Int, backgroundColor: Int, dateTextColor: Int, todayBackgroundColor: Int,
        headerBackgroundColor: Int, gridLineColor: Int, weekdayTextColor: Int, weekNumberTextColor: Int,
        transparency: Int, accentColor: Int, headerTextColor: Int, headerBackground: Int,
    ): WidgetSettingsFactory = copy(
        weekdayColor = textColor, primaryMonthBackgroundColor = backgroundColor,
        secondaryMonthBackgroundColor = backgroundColor, saturdayColor = dateTextColor, sundayColor = dateTextColor,
        todayHighlightColor = todayBackgroundColor, headerColor = headerBackgroundColor, lineColor = gridLineColor,
        dayOfWeekTextColor = weekdayTextColor, weekNumberColor = weekNumberTextColor, alpha = transparency,
        holidayColor = accentColor, headerTextColor = headerTextColor, theme = 0,
    )
}
