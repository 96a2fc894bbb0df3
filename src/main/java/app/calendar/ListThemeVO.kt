package app.calendar

/**
 * List (agenda) widget settings; the overridden fields satisfy ListTheme. calendarsToDisplay and
 * blurBackgroundUri may be null; everything else is required.
 */
data class ListThemeVO(
    override val theme: Int,
    override val type: Int,
    override val alpha: Int,
    override val blur: Int,
    val headerResourceIndex: Int,
    val headerColor: Int,
    val startView: Int,
    val dayOfWeekColor: Int,
    val dateColor: Int,
    val eventTitleColor: Int,
    val eventTimeColor: Int,
    val eventLocationColor: Int,
    val calendarsToDisplay: String?,
    val todayDayOfWeekSize: Int,
    val todayDateSize: Int,
    val dateSize: Int,
    override val titleSize: Int,
    val timeSize: Int,
    val locationSize: Int,
    val leftRightPadding: Int,
    val topBottomPadding: Int,
    val ancien: Boolean,
    val eventColorHighlightOption: Int,
    val showEmptyDays: Boolean,
    override val blurBackgroundUri: String?,
    override val useCustomBackground: Boolean,
) : ListTheme
