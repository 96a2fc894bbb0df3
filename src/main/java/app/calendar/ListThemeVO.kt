package app.calendar

/**
 * Immutable value form of ListTheme. Each property overrides the interface. calendarsToDisplay and
 * blurBackgroundUri may be null; everything else is required.
 */
data class ListThemeVO(
    override val theme: Int,
    override val type: Int,
    override val alpha: Int,
    override val blur: Int,
    override val headerResourceIndex: Int,
    override val headerColor: Int,
    override val startView: Int,
    override val dayOfWeekColor: Int,
    override val dateColor: Int,
    override val eventTitleColor: Int,
    override val eventTimeColor: Int,
    override val eventLocationColor: Int,
    override val calendarsToDisplay: String?,
    override val todayDayOfWeekSize: Int,
    override val todayDateSize: Int,
    override val dateSize: Int,
    override val titleSize: Int,
    override val timeSize: Int,
    override val locationSize: Int,
    override val leftRightPadding: Int,
    override val topBottomPadding: Int,
    override val ancien: Boolean,
    override val eventColorHighlightOption: Int,
    override val showEmptyDays: Boolean,
    override val blurBackgroundUri: String?,
    override val useCustomBackground: Boolean,
) : ListTheme
