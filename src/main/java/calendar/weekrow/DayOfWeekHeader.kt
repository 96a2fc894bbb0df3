/*
 * Draws a row of weekday labels onto a Canvas, one per visible column of a RowLayout, with an
 * optional translucent background strip. The constructor fixes the paint, the capped text size and
 * the colours. draw() then walks the name arrays in order while a day-of-week cursor advances
 * alongside them, so index i of both name arrays must describe the weekday that is i days after
 * style.firstDayOfWeek.
 */
package calendar.weekrow

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import app.calendar.DayHeaderModel
import app.calendar.MovingDayOfWeek
import app.calendar.RowLayout
import app.color.PaletteUtils
import androidx.core.graphics.ColorUtils
import util.DisplayUtils
import com.jalvivex.core.presentation.ui.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ceil

/** Renders the row of day-of-week labels. */
class DayOfWeekHeader(
    context: Context,
    private val longDayNames: Array<String>,
    private val shortDayNames: Array<String>,
    private val layout: RowLayout,
    private val style: DayHeaderModel,
    private val height: Int,
    private val timeZoneId: String,
    private val highlightToday: Boolean,
    private val rtl: Boolean
) {
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)
    private val textSize: Int
    private var baselineY = -1
    private val bounds = Rect()
    private val bgPaint = Paint()
    /**
     * The cursor is a field, so it keeps its value between draw() calls. It returns to its
     * starting day only when the loop advances it exactly seven times, that is, when longDayNames
     * has seven entries.
     */
    private val cursor = MovingDayOfWeek().apply { value = style.firstDayOfWeek }
    private val padding = DisplayUtils.dpToPx(5)
    /**
     * A transparency of 0 gives a fully opaque 0xff alpha, and larger transparency values give
     * lower alpha.
     */
    private val bgAlpha = 0xff - style.backgroundTransparency
    private val accentColor: Int = PaletteUtils.getPrimaryColor(context)

    init {
        val resources = context.resources
        var size = resources.getDimensionPixelSize(R.dimen.day_of_week_size)
        // Caps the text at 50 px, whatever the dimension resource resolves to.
        if (size > 50) size = 50
        textSize = size
        textPaint.textSize = textSize.toFloat()
        textPaint.isFakeBoldText = true
    }

    fun draw(canvas: Canvas) {
        if (style.showBackground) {
            bgPaint.color = ColorUtils.setAlphaComponent(style.backgroundColor, bgAlpha)
            bounds.top = 0
            bounds.bottom = height
            bounds.left = 0
            bounds.right = layout.totalLength()
            canvas.drawRect(bounds, bgPaint)
        }
        var baseline = height
        val today = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId)).get(Calendar.DAY_OF_WEEK)
        val p = textPaint
        val dateLabels: Array<String> = longDayNames
        // The baseline is measured from the first long name only on the first call, then reused.
        // For example, height 40 with text bounds top -20 and height 20 gives (40-20)/2+20 = 30,
        // so the text sits vertically centred.
        if (baselineY == -1) {
            val r = Rect()
            PaletteUtils.measureTextBounds(p, dateLabels[0], r)
            baselineY = (baseline - r.height()) / 2 - r.top
        }
        baseline = baselineY
        var noShortText = false
        p.color = style.textColor
        // Fall back to the short names when any long name is wider than a column
        for (element in dateLabels) {
            val nameLength = ceil(p.measureText(element).toDouble()).toInt()
            if (nameLength > layout.itemSpan()) {
                noShortText = true
                break
            }
        }
        // col counts only the columns that are drawn, while i indexes the name arrays. A hidden
        // Sunday or Saturday therefore leaves no gap in the row.
        var col = 0
        var i = 0
        val n = dateLabels.size
        while (i < n) {
            val skipEvenIfBusyView = style.showSunday
            val skipSaturday = style.showSaturday
            // A Sunday is drawn only when showSunday is set, and a Saturday only when showSaturday
            // is set. Skipped days still advance the cursor.
            if ((skipEvenIfBusyView || cursor.value != Calendar.SUNDAY)
                && (skipSaturday || cursor.value != Calendar.SATURDAY)
            ) {
                val name: String = if (noShortText) {
                    shortDayNames[i]
                } else {
                    dateLabels[i]
                }
                val nameLength = ceil(p.measureText(name).toDouble()).toInt()
                val x: Int
                // Alignment 0 puts the text at the column's start edge, 1 centres it, and any
                // other value puts it at the end edge. The two edges swap when rtl is set.
                when (style.textAlignment) {
                    0 -> if (rtl) {
                        val start = layout.positionOf(col)
                        x = start + layout.itemSpan() - nameLength - padding
                    } else {
                        x = layout.positionOf(col) + padding
                    }

                    1 -> {
                        val start = layout.positionOf(col)
                        // With a column at 200, a span of 100 and a text width of 40, this gives x
                        // = 200 + 30 = 230.
                        x = start + (layout.itemSpan() - nameLength) / 2
                    }

                    else -> if (rtl) {
                        val start = layout.positionOf(col)
                        x = start + layout.itemSpan() - nameLength - padding
                    } else {
                        x = layout.positionOf(col + 1) - nameLength - padding
                    }
                }
                if (highlightToday && cursor.value == today) {
                    var todayColor = style.todayTextColor
                    // Int.MIN_VALUE marks that no explicit today colour is set, so the theme's
                    // primary colour is used instead.
                    if (todayColor == Int.MIN_VALUE) {
                        todayColor = accentColor
                    }
                    p.color = todayColor
                } else {
                    p.color = style.textColor
                }
                if (noShortText) {
                    canvas.drawText(shortDayNames[i], x.toFloat(), baseline.toFloat(), p)
                } else {
                    canvas.drawText(dateLabels[i], x.toFloat(), baseline.toFloat(), p)
                }
                // Advance to the next day of week, wrapping Saturday to Sunday
                if (cursor.value == 7) {
                    cursor.value = 1
                } else {
                    cursor.value = cursor.value + 1
                }
                col += 1
            } else {
                if (cursor.value == 7) {
                    cursor.value = 1
                } else {
                    cursor.value = cursor.value + 1
                }
            }
            i += 1
        }
    }
}
