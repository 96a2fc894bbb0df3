/*
 * Renders the attached coordinator into a new ARGB_8888 bitmap sized to the coordinator's width
 * and height, then shows that bitmap as the view's image.
 */
package com.jalvivex.core.presentation.ui.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import drawing.DrawingCoordinator

@SuppressLint("AppCompatCustomView")
class DrawingCanvasView : ImageView {
    var coordinator: DrawingCoordinator? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Does nothing while coordinator is null. Each call allocates a fresh bitmap, and
     * Bitmap.createBitmap throws if the coordinator's width or height is zero or negative, so call
     * it only after the coordinator has a real size.
     */
    fun renderCoordinator() {
        coordinator?.let {
            val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Clear the canvas before drawing
            canvas.drawColor(Color.TRANSPARENT)

            // Draw the coordinator onto the canvas
            it.draw(canvas)

            // Set the bitmap to the ImageView
            setImageBitmap(bitmap)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }
}
