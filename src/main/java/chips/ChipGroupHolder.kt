package chips

/** Listener of the palette dialog: told the theme picked, or -1 for the default palette. */
interface ChipGroupHolder {
    fun onThemeSelected(theme: Int)
}
