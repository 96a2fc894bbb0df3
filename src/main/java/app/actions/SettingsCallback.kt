package app.actions

/** Told the calendars chosen in the visible-calendars dialog: their ids joined by ",". */
interface SettingsCallback {
    fun onSelectionChanged(calendars: String?)
}
