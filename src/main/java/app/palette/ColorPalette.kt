package app.palette

/** The app's colour palettes. */
object ColorPalette {
    /** Palette id of each swatch of the palette dialog: swatch i shows palette i. */
    @JvmField
    val ids = IntArray(16) { it }
}
