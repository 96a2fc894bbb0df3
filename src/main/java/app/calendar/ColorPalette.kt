package app.calendar

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/** Colour variants of the calendars' colours. */
open class ColorPalette {
    /**
     * The colour an event of calendar colour [color] is drawn in, for the widget's event colour
     * option [displayMode] on a [dark] or light theme: with 0, the calendar's colour softened
     * toward the theme's background (black when [dark], else white); otherwise that colour as it is.
     */
    fun getVariant(displayMode: Int, color: Int, dark: Boolean): Int =
        if (displayMode == 0) ColorUtils.blendARGB(color, if (dark) Color.BLACK else Color.WHITE, 0.5f) else color

    /** The display mode for the text of an outlined (invited or declined) event. */
    val outlineMode = 0

    /** [color] with its alpha replaced by [alpha] (0..255). */
    fun withAlpha(color: Int, alpha: Int): Int = ColorUtils.setAlphaComponent(color, alpha)

    /** Whether text of colour [foreground] is hard to read on [background] (contrast below 3:1). */
    fun hasLowContrast(background: Int, foreground: Int): Boolean =
        ColorUtils.calculateContrast(foreground, ColorUtils.setAlphaComponent(background, 0xff)) < 3.0

    /** The dimmed colour of an event that has ended: half transparent. */
    fun toPastColor(color: Int): Int = ColorUtils.setAlphaComponent(color, 0x80)
}
