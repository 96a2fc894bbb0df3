package app.calendar.colors

import app.color.PaletteUtils

/** The app's palette colours (PaletteUtils'), as the print names them. */
object ColorPalette {
    val colors: IntArray get() = PaletteUtils.paletteColors
}
