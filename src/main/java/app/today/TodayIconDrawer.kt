/*
 * Paints the today widget's icon onto a caller-supplied canvas. The icon is a scaled bitmap with
 * the day of the month centered on it, plus an optional bubble holding the event count near its
 * top-right corner. A single draw call does everything: it scales the icon to fit the width and
 * height it is given, and sizes the fonts and bubble from that scale. Callers set scalePercent,
 * bubbleScalePercent, offsetY and drawBorder before calling draw. The other fields only hold
 * values from the most recent draw.
 */
package app.today

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.text.TextPaint
import app.color.PaletteUtils
import com.jalvivex.widgets.presentation.R
import util.DisplayUtils

class TodayIconDrawer {
    /**
     * Reloaded from resources on every draw call.
     */
    lateinit var todayIcon: BitmapDrawable
    /**
     * Built once, on the first draw, from the icon's intrinsic size. Later draws reuse that size.
     */
    var iconSrcRect: Rect? = null
    var iconDestRect: Rect? = null
    var scaledDensity = 0f
    var drawBorder = false
    var offsetY = 0
    var width = -1
    var height = -1

    val numberPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
    val dayPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
    val circlePaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)

    var dayTextBounds: Rect = Rect()
    var numberTextBounds: Rect = Rect()

    var eventCount = -1
    var dayOfMonth = -1

    /**
     * These are layout results from the last draw, and -1 until the first draw call.
     */
    var iconLeft = -1
    var iconTop = -1
    var bubbleOffset = -1
    var iconIntrinsicWidth = -1
    var iconIntrinsicHeight = -1

    var scaledIconWidth = -1
    var scaledIconHeight = -1
    var bubbleRadius = -1

    var iconScale = -1f

    /**
     * Percent of the largest fitting scale. With the default of 80, the icon fills 80% of the
     * limiting side.
     */
    var scalePercent = 80
    /**
     * Scales the bubble radius relative to 80, so 80 keeps the base radius and 160 doubles it.
     */
    var bubbleScalePercent = 80

    fun draw(context: Context, canvas: Canvas, width: Int, height: Int, eventCount: Int, dayOfMonth: Int) {
        val r = context.resources

        this.width = width
        this.height = height

        var d: BitmapDrawable

        d = r.getDrawable(R.drawable.widget_today_icon) as BitmapDrawable
        todayIcon = d

        this.dayOfMonth = dayOfMonth

        if (iconSrcRect == null) {
            iconIntrinsicWidth = todayIcon.intrinsicWidth
            iconIntrinsicHeight = todayIcon.intrinsicHeight
            iconSrcRect = Rect(0, 0, iconIntrinsicWidth, iconIntrinsicHeight)
        }
        if (iconDestRect == null) {
            iconDestRect = Rect()
        }

        // The smaller axis ratio wins so the whole icon fits. Example: a 200x100 area and a
        // 100x100 icon give 2 and 1, so scale is 1, then 0.8 after scalePercent.
        val scaleX = this.width.toFloat() / iconIntrinsicWidth.toFloat()
        val scaleY = this.height.toFloat() / iconIntrinsicHeight.toFloat()
        var scale = if (scaleX > scaleY) scaleY else scaleX

        scale *= (scalePercent / 100f)

        iconScale = scale

        scaledDensity = r.displayMetrics.scaledDensity

        // Radius grows with the scaled icon width and the font density. Continuing the example
        // with scaledDensity 3: 80 * 0.12 * 1 * 3 / 3 = 9.6, which truncates to 9.
        bubbleRadius = ((scale * iconIntrinsicWidth).toInt() * 0.12 * (bubbleScalePercent / 80f) * scaledDensity / 3).toInt()
        bubbleOffset = DisplayUtils.dpToPx(context, 2)

        var offset = DisplayUtils.dpToPx(context, 4)

        // Example: 19 * 3 * 0.8 = 45.6 before the width check below.
        dayPaint.textSize = 19.0f * scaledDensity * scale
        dayPaint.textAlign = Paint.Align.LEFT
        dayPaint.isFakeBoldText = true

        PaletteUtils.measureTextBounds(dayPaint, dayOfMonth.toString(), dayTextBounds)

        // Share of the scaled icon width taken by the day number.
        val fillRatio = dayTextBounds.width() / (scale * iconIntrinsicWidth)

        // Shrinking by fillRatio / 0.65 brings the text width back to about 65% of the icon.
        // Example: a fillRatio of 0.82 turns 45.6 into 36.
        if (fillRatio > 0.65f) {
            val newTextSize = (dayPaint.textSize / (fillRatio / 0.65f)).toInt().toFloat()
            dayPaint.textSize = newTextSize
        }

        // The count font follows the bubble: a radius of 9 gives size 14.
        val numberTextSize = (bubbleRadius * 1.6).toInt().toFloat()
        numberPaint.textSize = numberTextSize
        numberPaint.textAlign = Paint.Align.LEFT
        numberPaint.isFakeBoldText = true
        numberPaint.color = Color.WHITE

        this.eventCount = eventCount

        PaletteUtils.measureTextBounds(numberPaint, eventCount.toString(), numberTextBounds)

        // Outlines the whole drawing area with the white numberPaint.
        if (drawBorder) {
            val w = this.width.toFloat()
            val h = this.height.toFloat()

            numberPaint.color = Color.WHITE

            canvas.drawLine(0f, 0f, w, 0f, numberPaint)
            canvas.drawLine(w, 0f, w, h, numberPaint)
            canvas.drawLine(w, h, 0f, h, numberPaint)
            canvas.drawLine(0f, h, 0f, 0f, numberPaint)
        }

        scaledIconWidth = (iconIntrinsicWidth * scale).toInt()
        scaledIconHeight = (iconIntrinsicHeight * scale).toInt()

        // Centers the icon horizontally, so a 200-wide area and an 80-wide icon give a left edge
        // of 60. offsetY moves it down, or up when negative.
        iconLeft = (this.width - scaledIconWidth) / 2
        iconTop = (this.height - scaledIconHeight) / 2 + offsetY

        iconDestRect?.let {
            it.left = iconLeft
            it.right = it.left + scaledIconWidth
            it.top = iconTop
            it.bottom = it.top + scaledIconHeight

            val colorFilter = PorterDuffColorFilter(-1249295, PorterDuff.Mode.MULTIPLY)
            val paint = Paint()
            paint.colorFilter = colorFilter

            val bitmap = todayIcon.bitmap
            canvas.drawBitmap(bitmap, iconSrcRect, it, paint)
        }

        dayPaint.color = Color.WHITE

        val dayTextTop: Int
        val dayAscent = (-dayPaint.ascent() + .5f).toInt()
        val dayDescent = (dayPaint.descent() + .5f).toInt()

        // Rounded ascent minus descent. Example: 34 - 9 = 25.
        val dayTextHeight = dayAscent - dayDescent
        val dayTextOffset = (scaledIconHeight - dayTextHeight) / 2

        // The baseline sits this far below the icon top. With an 80-high icon: 25 + (80 - 25) / 2
        // = 52.
        dayTextTop = dayTextHeight + dayTextOffset

        val text = dayOfMonth.toString()
        val dayTextWidth = dayPaint.measureText(text, 0, text.length).toInt()

        val dayTextLeft = (scaledIconWidth - dayTextWidth) / 2

        offset = 0

        canvas.drawText(this.dayOfMonth.toString(), (iconLeft + dayTextLeft).toFloat(),
                (iconTop + dayTextTop + offset).toFloat(), dayPaint)

        // Draw the event count bubble
        if (this.eventCount > 0) {
            circlePaint.color = -0x10000

            // Bubble center, inset by bubbleOffset from the icon's top-right corner.
            val x: Int = iconLeft + scaledIconWidth - bubbleOffset
            val y: Int = iconTop + bubbleOffset

            var tempX = x + bubbleRadius
            var tempY = y + bubbleRadius

            // Moves the center left by the overflow so the bubble's right edge meets the canvas
            // edge. Example: center 136, radius 9 and width 140 give 136 - 5 = 131. tempX ends as
            // the center, not the edge.
            tempX = if (tempX > this.width) {
                // adjust drawing position if it gets out of bounds
                x - (tempX - this.width)
            } else {
                x
            }
            tempY = if (tempY > this.height) {
                // adjust drawing position if it gets out of bounds
                y - (tempY - this.height)
            } else {
                y
            }

            canvas.drawCircle(tempX.toFloat(), tempY.toFloat(), bubbleRadius.toFloat(), circlePaint)
        }

        // Draw the event count
        if (this.eventCount > 0) {
            // x and y start at the bubble's right and bottom edges, so clamping them matches the
            // bubble's clamping.
            var x: Int = iconLeft + scaledIconWidth - bubbleOffset + bubbleRadius
            var y: Int = iconTop + bubbleOffset + bubbleRadius

            // When the edge overflows, this reduces to this.width.
            val newX = if (x > this.width) {
                // adjust drawing position if it gets out of bounds
                x - (x - this.width)
            } else {
                x
            }
            val newY = if (y > this.height) {
                // adjust drawing position if it gets out of bounds
                y - (y - this.height)
            } else {
                y
            }

            x = newX
            y = newY

            // left and the first part of top are the bubble's left and top edges. Subtracting
            // ascent plus descent, which is usually negative, moves top down by about the text
            // height.
            val left = x - bubbleRadius * 2
            val top = y - bubbleRadius * 2 - (numberPaint.descent() + numberPaint.ascent()).toInt()

            // center the number in the bubble
            val k: Int = left + (bubbleRadius * 2 - numberTextBounds.width() - numberTextBounds.left) / 2
            val l: Int = top + (bubbleRadius * 2 - numberTextBounds.height() + 0) / 2

            canvas.drawText(eventCount.toString(), k.toFloat(), l.toFloat(), numberPaint)
        }
    }
}
