package app.calendar

/**
 * Only isChecked is mutable; title and date are fixed per holiday.
 */
data class Holiday(
    val title: String,
    val date: Long,
    var isChecked: Boolean,
)
