package app.sort

/** Direction of an event sort criterion. */
enum class SortDirection { ASCENDING, DESCENDING }
