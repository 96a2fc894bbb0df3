package app.colorpicker

/** The day-and-week settings screen's name for the widget settings screens' colour picker dialog. */
typealias ColorPickerFragment = com.jalvivex.colorpicker.ColorPickerFragment
