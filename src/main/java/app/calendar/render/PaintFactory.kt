/*
 * Builds one fresh object per call for the render caches, selected by id: paints, rectangles,
 * calendars, pixel sizes converted from dp, the highlight drawable and a memory-sized cache. Ids
 * 11 to 17 back PaintCache, and callers cast the result, so an id's return type must not change.
 */
package app.calendar.render

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.text.TextPaint
import androidx.appcompat.widget.E0_2
import com.jalvivex.core.presentation.ui.R
import util.DisplayUtils
import java.util.Calendar

class PaintFactory(
    private val id: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (id) {
            0 -> TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG).apply {
                isFakeBoldText = true
                isDither = true
            }
            1 -> Paint(Paint.ANTI_ALIAS_FLAG).apply {
                isDither = true
                style = Paint.Style.STROKE
                strokeWidth = 1f
            }
            2 -> Paint().apply {
                isFakeBoldText = false
                isAntiAlias = true
                textSize = DisplayUtils.dpToPx(12).toFloat()
                style = Paint.Style.FILL
                textAlign = Paint.Align.LEFT
            }
            3 -> Rect()
            4 -> Rect()
            5 -> Calendar.getInstance()
            6 -> Calendar.getInstance()
            // Ids 7, 9 and 10 return Int while id 8 returns Float from the same conversion, so
            // casts on the reading side differ.
            7 -> DisplayUtils.dpToPx(1)
            8 -> DisplayUtils.dpToPx(2).toFloat()
            9 -> DisplayUtils.dpToPx(2)
            10 -> DisplayUtils.dpToPx(2)
            11 -> Paint()
            12 -> Rect()
            13 -> DisplayUtils.dpToPx(1)
            14 -> DisplayUtils.dpToPx(2)
            15 -> DisplayUtils.dpToPx(2)
            16 -> Rect()
            // The cast fails with ClassCastException if the today_highlight resource does not load
            // as a BitmapDrawable.
            17 -> ((PaintCache.contextLazy.value as Context).resources.getDrawable(R.drawable.today_highlight, null) as BitmapDrawable)
            // Cache sized to a 64th of the available heap in kilobytes
            else -> E0_2(
                ((Runtime.getRuntime().maxMemory() / 1024).toInt()) / 64,
                1,
            )
        }
}
