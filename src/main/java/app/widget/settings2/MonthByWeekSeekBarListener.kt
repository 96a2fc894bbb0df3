package app.widget.settings2

import android.text.Layout
import android.text.StaticLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.widget.q1_2
import app.calendar.list.WidgetThemeLoader
import app.ui.ColorPickerMainViews
import app.ui.WidgetViewHolder
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * The key picks the field: 0 corner radius, 1 transparency, 2 brightness, 3 monthSectionWidth, any
 * other value eventTextSize.
 */
class MonthByWeekSeekBarListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val key: Int,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (key) {
            // Runs on programmatic changes too, because this branch does not check fromUser.
            0 -> {
                activity.themeViewModel.updateTheme(
                    activity.themeVO.copy(cornerRadius = progress)
                )
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.headerRadiusLabel2.text = progress.toString()
                val vh = activity.binding!!.viewHolder as WidgetViewHolder
                val b = vh.header as q1_2
                (b.c as ImageView).setImageResource(
                    WidgetThemeLoader.getHeaderRadiusDrawable(progress)
                )
            }
            1 -> {
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                // The label always follows the bar, but the theme changes only on user drags.
                binding.opacityLabel2.text = "$progress%"

                if (fromUser) {
                    val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                    // Percent to a 0..255 value: 50 becomes 50 * 255 / 100 = 127, and 100 becomes
                    // 255.
                    val opacity = Math.ceil(
                        (binding.opacitySlider.progress * 255 / 100).toDouble()
                    ).toInt()
                    val updatedTheme = activity.themeVO.copy(
                        transparency = opacity
                    )
                    activity.themeViewModel.updateTheme(updatedTheme)

                    // Header index 0 makes the header image transparent and other indexes the
                    // background; index 7 and above also affect the skin.
                    if (activity.themeVO.headerResourceIndex == 0) {
                        val vh = activity.binding!!.viewHolder as WidgetViewHolder
                        val b = vh.header as q1_2
                        activity.applyTransparency(b.c as ImageView)
                    } else {
                        val vh = activity.binding!!.viewHolder as WidgetViewHolder
                        activity.applyTransparency(vh.bg)
                    }
                    if (activity.themeVO.headerResourceIndex >= 7) {
                        activity.applyTransparency(
                            (activity.binding!!.viewHolder as WidgetViewHolder)
                                .skin as ImageView
                        )
                    }
                    activity.refreshWidget()
                }
            }
            2 -> {
                activity.themeViewModel.updateTheme(
                    activity.themeVO.copy(brightness = progress)
                )
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.hueLabel2.text = progress.toString()
                if (fromUser) {
                    // Debounce: every user change cancels and reposts the runnable, so it runs
                    // once, 500 ms after the last change.
                    val handler = activity.handlerLazy.value
                    handler.removeCallbacks(activity.pendingRunnable)
                    val delay = 500L
                    val handler2 = activity.handlerLazy.value
                    handler2.postDelayed(activity.pendingRunnable, delay)
                }
            }
            3 -> {
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.saturationLabel2.text = progress.toString()
                if (fromUser) {
                    activity.themeViewModel.updateTheme(
                        activity.themeVO.copy(monthSectionWidth = progress)
                    )
                    val mc = activity.monthByWeekModelCoordinator
                    mc.measureHeaderHeight()
                    mc.dayTextPaint.isFakeBoldText = false
                    // Base size times density, e.g. 12 * 2.0 = 24 px.
                    mc.dayTextPaint.textSize = mc.lazyTextSize.value.toFloat() * mc.settings.density
                    activity.refreshWidget()
                }
            }
            else -> {
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.valueLabel2.text = progress.toString()
                if (fromUser) {
                    activity.themeViewModel.updateTheme(
                        activity.themeVO.copy(eventTextSize = progress)
                    )
                    val mc = activity.monthByWeekModelCoordinator
                    val paint = mc.eventTextPaint
                    // Event text size is the base size times eventTextScale rather than density.
                    paint.textSize = mc.lazyTextSize.value.toFloat() * mc.settings.eventTextScale
                    val width = mc.layoutWidth
                    // lays out an empty line with the updated paint; the measured bottom is not kept
                    StaticLayout(
                        "", 0, 0, paint, width, Layout.Alignment.ALIGN_NORMAL,
                        1.0f, 0.0f, true, null, width,
                    ).getLineBottom(0)
                    activity.refreshWidget()
                }
            }
        }
    }

    /**
     * Touch start and stop need no handling; all work happens in onProgressChanged.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) { }

    override fun onStopTrackingTouch(seekBar: SeekBar) { }
}
