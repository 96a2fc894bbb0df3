package colorpicker

/** The list settings screen's name for the widget settings screens' colour picker dialog. */
typealias ColorPickerDialogFragment = com.jalvivex.colorpicker.ColorPickerFragment
