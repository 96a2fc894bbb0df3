package app.color

import app.calendar.ColorPalette

/** The calendar colour variants, for callers without the container's [ColorPalette]. */
object ColorUtils : ColorPalette() {
    fun resolveEventColor(displayMode: Int, color: Int, dark: Boolean) = getVariant(displayMode, color, dark)
}
