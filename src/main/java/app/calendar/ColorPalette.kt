package app.calendar

/** Colour variants of the calendars' colours. */
open class ColorPalette {
    /**
     * The colour an event of calendar colour [color] is drawn in, for the widget's event colour
     * option [displayMode] on a [dark] or light theme: the calendar's own colour.
     */
    fun getVariant(displayMode: Int, color: Int, dark: Boolean): Int = color
}
