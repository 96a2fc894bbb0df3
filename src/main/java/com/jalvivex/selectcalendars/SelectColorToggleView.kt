/*
 * Draws a swatch that fills the whole view with one color when selected and only outlines it when
 * not. It keeps its own selected flag, which isSelected reports. Setting the color always redraws,
 * and a selection change redraws only when the flag actually flips.
 */
package com.jalvivex.selectcalendars

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class SelectColorToggleView(
    context: Context?,
    attributes: AttributeSet?,
    defStyle: Int
) :
    View(context, attributes, defStyle) {
    private var selected = false
    private var color = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    override fun isSelected(): Boolean {
        return selected
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Bounds are reset on every draw so they follow the view's current size.
        bounds.top = 0
        bounds.left = bounds.top
        bounds.right = width
        bounds.bottom = height
        if (selected) {
            paint.style = Paint.Style.FILL
            paint.color = color
        } else {
            paint.style = Paint.Style.STROKE
            // A stroke straddles the rect edge, so about half of these 2 pixels falls outside the
            // view and is clipped.
            val strokePixels = 2f
            paint.strokeWidth = strokePixels
            paint.color = color
        }
        canvas.drawRect(
            bounds,
            paint
        )
    }

    fun setColor(color: Int) {
        this.color = color
        invalidate()
    }

    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            invalidate()
        }
    }
}
