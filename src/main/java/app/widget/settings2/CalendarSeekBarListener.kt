package app.widget.settings2

import android.util.TypedValue
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import app.util.DisplayUtils
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlin.math.ceil

class CalendarSeekBarListener(
    val activity: CalendarListWidgetSettingsActivityBase,
    val kind: Int,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (kind) {
            0 -> {
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        reloadSetting = progress
                    )
                )
                activity.binding!!.redLabel.text = progress.toString()
                activity.handler.removeCallbacks(activity.pendingRunnable)
                activity.handler.postDelayed(
                    activity.pendingRunnable,
                    500
                )
            }

            1 -> {
                activity.binding!!.contrastLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        dayOfWeekTextSize = progress
                    )
                )
                val dayOfWeek = activity.findViewById<TextView>(R.id.day_of_week)
                dayOfWeek.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        activity.currentTheme.dayOfWeekTextSize.toFloat(),
                        activity.resources.displayMetrics
                    )
                )
            }

            2 -> {
                activity.binding!!.transparencyLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        dateTextSize = progress
                    )
                )
                val dateText = activity.findViewById<TextView>(R.id.date)
                dateText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        activity.currentTheme.dateTextSize.toFloat(),
                        activity.resources.displayMetrics
                    )
                )
            }

            3 -> {
                activity.binding!!.greenLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        itemTitleSize = progress
                    )
                )
                val adapter = activity.eventListAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            4 -> {
                activity.binding!!.brightnessLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        itemTimeSize = progress
                    )
                )
                val adapter = activity.eventListAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            5 -> {
                activity.binding!!.valueLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        itemDetailSize = progress
                    )
                )
                val adapter = activity.eventListAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            6 -> {
                activity.binding!!.saturationLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        itemSpacing = progress
                    )
                )
                val adapter = activity.eventListAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            7 -> {
                activity.binding!!.hueLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        listPadding = progress
                    )
                )
                val padding = DisplayUtils.toPixels(
                    activity,
                    progress
                )
                (activity.binding!!.previewLayout.eventList as ListView).setPadding(
                    padding,
                    0,
                    padding,
                    0
                )
            }

            8 -> {
                activity.binding!!.opacityLabel.text = progress.toString()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        dividerHeight = progress
                    )
                )
                val height = DisplayUtils.toPixels(
                    activity,
                    progress
                )
                (activity.binding!!.previewLayout.eventList as ListView).dividerHeight =
                    height
            }

            else -> {
                activity.binding!!.alphaLabel.text = "${progress}%"
                val alpha = ceil((activity.binding!!.alphaSeekBar.progress * 255 / 100).toDouble()).toInt()
                activity.viewModel.updateTheme(
                    activity.currentTheme.copy(
                        transparency = alpha
                    )
                )
                val finalAlpha = 255 - activity.currentTheme.transparency
                activity.updatePreview(
                    activity.currentTheme.theme,
                    finalAlpha
                )
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
