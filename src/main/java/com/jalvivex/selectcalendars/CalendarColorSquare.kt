/*
 * A contact-badge view used as a calendar color swatch: setting its background color draws a
 * square image built from that color instead.
 */
package com.jalvivex.selectcalendars

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.QuickContactBadge
import app.graphics.ColorSquareDrawable

class CalendarColorSquare : QuickContactBadge {

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Sets the image, not the background. Each call builds a new drawable from the
     * calendar_color_square resource and the given color.
     */
    override fun setBackgroundColor(color: Int) {
        val resources = context.resources
        val colorDrawable: Drawable = resources.getDrawable(
            R.drawable.calendar_color_square
        )
        val square = ColorSquareDrawable(arrayOf(colorDrawable), color)
        setImageDrawable(square)
    }
}
