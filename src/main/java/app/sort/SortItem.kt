package app.sort

/** One event sort criterion (0 start, 1 end, 2 title, 3 duration), its label and direction. */
data class SortItem(val criteria: Int, val label: String, val direction: SortDirection)
