package app.calendar

/** What the list (agenda) and day-and-week widget themes share; ListThemeVO and DayAndWeekTheme hold them. */
interface ListTheme {
    val theme: Int
    val type: Int
    val alpha: Int
    val blur: Int
    val titleSize: Int
    val blurBackgroundUri: String?
    val useCustomBackground: Boolean
}
