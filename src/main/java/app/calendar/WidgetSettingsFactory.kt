package app.calendar

/** Drawing settings of a month widget theme. */
data class WidgetSettingsFactory(val mode: Int)
