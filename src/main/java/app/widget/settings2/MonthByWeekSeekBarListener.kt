/*
 * Routes each seek bar of the month-by-week settings panel into one theme field, picked by the key
 * given at construction. Each branch copies the current theme with the new value through the theme
 * view model and mirrors the value in a panel label. Header radius and blur write the theme on
 * every progress change, including programmatic ones. Opacity, date size and title size write it
 * only for user drags, and then refresh the widget.
 */
package app.widget.settings2

import android.widget.SeekBar
import app.calendar.list.WidgetThemeLoader
import app.ui.ColorPickerMainViews
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * The key picks the field: 0 header radius, 1 transparency (alpha), 2 blur, 3 date size, any other
 * value title size.
 */
class MonthByWeekSeekBarListener(
    private val activity: MonthByWeekWidgetSettingsActivityBase,
    private val key: Int,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (key) {
            0 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(headerRadius = progress)
                )
                // The settings panel must be a ColorPickerMainViews, or this cast throws.
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.headerRadiusLabel2.text = progress.toString()
                // The header background drawable is chosen from the radius value, so the preview
                // follows the slider.
                activity.binding!!.preview.headerBg.setImageResource(
                    WidgetThemeLoader.getHeaderRadiusDrawable(progress)
                )
            }
            1 -> {
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                // The label shows the raw percentage, while the theme stores the scaled 0..255
                // value.
                binding.opacityLabel2.text = "$progress%"

                if (fromUser) {
                    // The percentage is stored as 0..255, rounded up: 50 % gives 128.
                    val opacity = Math.ceil(progress * 255 / 100.0).toInt()
                    val updatedTheme = activity.getThemeVO().copy(
                        alpha = opacity
                    )
                    activity.getThemeViewModel().setTheme(updatedTheme)
                    // The preview style is refreshed from the theme's theme field once the new
                    // alpha is set.
                    activity.updatePreviewStyle(activity.getThemeVO().theme)
                    activity.refreshWidget()
                }
            }
            2 -> {
                activity.getThemeViewModel().setTheme(
                    activity.getThemeVO().copy(blurriness = progress)
                )
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.blurValue.text = progress.toString()
                if (fromUser) {
                    // Removing the queued runnable before reposting it debounces blur work: only
                    // the last change before a 500 ms pause runs pendingRunnable.
                    activity.handler.removeCallbacks(activity.pendingRunnable)
                    val delay = 500L
                    activity.handler.postDelayed(activity.pendingRunnable, delay)
                }
            }
            3 -> {
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.dateSizeValue.text = progress.toString()
                if (fromUser) {
                    activity.getThemeViewModel().setTheme(
                        activity.getThemeVO().copy(dateSize = progress)
                    )
                    activity.refreshWidget()
                }
            }
            else -> {
                val binding = activity.binding!!.settingsPanel as ColorPickerMainViews
                binding.titleSizeValue.text = progress.toString()
                if (fromUser) {
                    activity.getThemeViewModel().setTheme(
                        activity.getThemeVO().copy(titleSize = progress)
                    )
                    activity.refreshWidget()
                }
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) { }

    override fun onStopTrackingTouch(seekBar: SeekBar) { }
}
