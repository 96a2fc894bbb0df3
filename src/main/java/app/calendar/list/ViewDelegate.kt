package app.calendar.list

import android.graphics.Canvas

/** Something of a fixed pixel size that draws itself onto a canvas, as a preview view shows it. */
interface ViewDelegate {
    val width: Int
    val height: Int

    fun draw(canvas: Canvas)
}
