package app.widget.settings2

import android.text.format.DateUtils
import android.widget.SeekBar
// import androidx.preference.SeekBarPreference
import app.ui.ColorPanelsBinding
import app.ui.DayAndWeekBinding
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import kotlin.math.ceil

/**
 * Seekbar progress callbacks for the widget settings screen and for [SeekBarPreference].
 * [kind] selects the slider: 0 background alpha, 1 maximum events, 2 start time,
 * 3 width; any other value expects a [SeekBarPreference] as [target].
 */
class SettingsSeekBarListener(
    val target: Any,
    val kind: Int,
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Kinds 0 to 3 cast target to the day and week settings activity, and any other kind casts it
     * to SeekBarPreference, so a wrong pairing throws ClassCastException.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (kind) {
            0 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase
                val panels = activity.binding!!.panels as ColorPanelsBinding
                // The label follows every change, including programmatic ones, while the theme is
                // only written when the user moves the slider.
                panels.alphaValue.text = "$progress%"
                if (fromUser) {
                    // This scales the 0 to 100 percent slider to a 0 to 255 alpha. For example,
                    // 100 gives 255 and 50 gives 127.
                    val alphaPercent = ceil((panels.alphaSeekBar.progress * 255 / 100).toDouble()).toInt()
                    activity.themeViewModel.updateTheme(
                        activity.currentTheme.copy(alpha = alphaPercent)
                    )
                    activity.refreshPreview()
                    activity.applyImageAlpha()
                }
            }
            1 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase
                val panels = activity.binding!!.panels as ColorPanelsBinding
                panels.titleSizeValue.text = progress.toString()
                if (fromUser) {
                    // Both sizes are stored under the widget's one title_size key.
                    activity.themeViewModel.updateTheme(
                        activity.currentTheme.copy(titleSize = progress, eventTextSize = progress)
                    )
                    activity.refreshPreview()
                }
            }
            2 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase
                val content = activity.binding!!.content as DayAndWeekBinding
                content.thresholdText.text = activity.formatMinutes(progress)
                if (fromUser) {
                    activity.themeViewModel.updateTheme(
                        activity.currentTheme.copy(overlappingEventsThreshold = progress)
                    )
                    // The refresh gives the event manager the gap in milliseconds (90 minutes is
                    // 5,400,000) and lays the loaded events out again.
                    activity.refreshPreview()
                }
            }
            3 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase
                // Unlike the other sliders, blur is written to the theme even when the change is
                // not from the user.
                activity.themeViewModel.updateTheme(
                    activity.currentTheme.copy(blur = progress)
                )
                val panels = activity.binding!!.panels as ColorPanelsBinding
                panels.blurValue.text = progress.toString()
                if (fromUser) {
                    // Removing the pending runnable before reposting it means that only the last
                    // blur change within 500 ms runs it.
                    seekBar.removeCallbacks(activity.handlerCallback)
                    seekBar.postDelayed(activity.handlerCallback, 500L)
                }
            }
            // Parked until the preference screens use this listener for their seek bars:
            // else -> {
            //     val preference = target as SeekBarPreference
            //     // While a drag is tracked and m0 is false, only the label moves. The value is
            //     // committed when tracking stops.
            //     if (fromUser && (preference.m0 || !preference.h0)) {
            //         val newValue = seekBar.progress + preference.e0
            //         // This skips the write when the offset value equals d0.
            //         if (newValue != preference.d0) {
            //             preference.a(newValue)
            //             preference.A(newValue, false)
            //         }
            //     } else {
            //         // The label shows the offset value, so e0 of 5 and progress of 3 display "8".
            //         preference.j0?.text = "${preference.e0 + progress}"
            //     }
            // }

        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Only preference sliders track drags. Setting h0 here defers their commits during the
        // drag.
        when (kind) {
            0, 1, 2, 3 -> Unit
            // Parked with the preference branch above:
            // else -> {
            //     (target as SeekBarPreference).h0 = true
            // }
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        when (kind) {
            0, 1, 2, 3 -> Unit
            // Parked until the preference screens use this listener for their seek bars:
            // else -> {
            //     val preference = target as SeekBarPreference
            //     // The tracking flag is cleared before the final position is committed.
            //     preference.h0 = false
            //     if (seekBar.progress + preference.e0 != preference.d0) {
            //         val newValue = seekBar.progress + preference.e0
            //         if (newValue != preference.d0) {
            //             preference.a(newValue)
            //             preference.A(newValue, false)
            //         }
            //     }
            // }
        }
    }
}
