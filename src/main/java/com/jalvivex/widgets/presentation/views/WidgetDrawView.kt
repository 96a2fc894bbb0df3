/*
 * Shows what its coordinator draws: redrawBitmap renders the coordinator onto a new bitmap and
 * sets it as the image, so coordinator must be assigned first.
 */
package com.jalvivex.widgets.presentation.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.calendar.list.ViewDelegate

@SuppressLint("AppCompatCustomView")
class WidgetDrawView : ImageView {
    var coordinator: ViewDelegate? = null

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Does nothing while coordinator is null; each call allocates a new ARGB_8888 bitmap of the
     * coordinator's width and height, which must both be positive.
     */
    fun redrawBitmap() {
        coordinator?.let { coord ->
            val bitmap = android.graphics.Bitmap.createBitmap(
                coord.width,
                coord.height,
                android.graphics.Bitmap.Config.ARGB_8888
            )
            val canvas = android.graphics.Canvas(bitmap)
            // Color 0 fills fully transparent before the coordinator draws.
            canvas.drawColor(0)
            coord.draw(canvas)
            setImageBitmap(bitmap)
        }
    }

    override fun onDraw(canvas: android.graphics.Canvas) {
        super.onDraw(canvas)
    }
}
