/*
 * Applies the Today widget settings seek bars, chosen by kind, to the preview. Kinds 0 to 2 set
 * the scale, bubble scale or vertical offset on the preview renderer and redraw, without changing
 * activity.current. Any other kind treats the bar as alpha, replaces only the alpha in
 * activity.current and sets the preview's alpha.
 */
package app.widget.settings2

import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import app.calendar.TodayThemeVO
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity
import kotlin.math.ceil

class TodayWidgetSeekBarListener(
    val activity: TodayWidgetSettingsActivity,
    val kind: Int,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (kind) {
            0 -> {
                // throws while the current theme is not yet initialized
                activity.current
                activity.getPreviewRenderer().scalePercent = progress
                activity.updatePreview()
            }

            1 -> {
                // throws while the current theme is not yet initialized
                activity.current
                activity.getPreviewRenderer().bubbleScalePercent = progress
                activity.updatePreview()
            }

            2 -> {
                // throws while the current theme is not yet initialized
                activity.current
                // The offset is centred on the bar's midpoint, so with max 100, progress 30 gives
                // 30 - 50 = -20 and progress 50 gives 0.
                val normalized = progress - seekBar.max / 2
                activity.getPreviewRenderer().offsetY = normalized
                activity.updatePreview()
            }

            else -> {
                activity.binding!!.alphaValue.text = "${progress}%"
                // Integer division truncates before ceil, so 50% gives 127.
                val alpha = ceil(((activity.binding!!.alphaSeekBar as AppCompatSeekBar).progress * 255 / 100).toDouble()).toInt()
                // Destructuring is positional, so the first component is dropped and the other
                // three are carried unchanged into the new value around the new alpha.
                val (_, yOffset, scale, bubbleScale) = activity.current
                activity.current = TodayThemeVO(alpha, yOffset, scale, bubbleScale)

                // The preview receives 255 minus the stored alpha, so 100% passes 0.
                val finalAlpha = 255 - activity.current.alpha
                activity.binding!!.todayWidgetPreview.setAlpha(finalAlpha)
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
