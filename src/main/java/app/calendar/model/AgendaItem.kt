package app.calendar.model

/** One row of the agenda list: its [type] (0 day header, 1 event, 2 empty day) and [index] in that type's list. */
class AgendaItem(val type: Int, val index: Int)
