package app.graphics

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

/**
 * The given layers (a white calendar_color_square) drawn in [color]: CalendarColorSquare's image.
 */
class ColorSquareDrawable(layers: Array<Drawable>, private val color: Int) : LayerDrawable(layers) {
    init {
        colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }
}
