package app.calendar

/** The settings of a list (agenda) widget theme; ListThemeVO is its value form. */
interface ListTheme {
    val theme: Int
    val type: Int
    val alpha: Int
    val blur: Int
    val headerResourceIndex: Int
    val headerColor: Int
    val startView: Int
    val dayOfWeekColor: Int
    val dateColor: Int
    val eventTitleColor: Int
    val eventTimeColor: Int
    val eventLocationColor: Int
    val calendarsToDisplay: String?
    val todayDayOfWeekSize: Int
    val todayDateSize: Int
    val dateSize: Int
    val titleSize: Int
    val timeSize: Int
    val locationSize: Int
    val leftRightPadding: Int
    val topBottomPadding: Int
    val ancien: Boolean
    val eventColorHighlightOption: Int
    val showEmptyDays: Boolean
    val blurBackgroundUri: String?
    val useCustomBackground: Boolean
}
