/*
 * Applies one seek bar of the calendar list widget settings screen, chosen by kind, to both the
 * stored theme and the live preview. Each change writes its value label, saves a copy of
 * currentTheme with one field replaced through the view model, and then updates only the part of
 * the preview that field affects. That part is text sizes directly, list rows through the events
 * adapter, padding or divider height on the events list, or the whole preview for alpha. Blur
 * changes are debounced through the activity's handler.
 */
package app.widget.settings2

import android.util.TypedValue
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import util.DisplayUtils
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlin.math.ceil

/**
 * kind picks the theme field: 0 is blur, 1 to 8 are sizes and paddings in the order of the when
 * below, and any other value is alpha.
 */
class CalendarSeekBarListener(
    val activity: CalendarListWidgetSettingsActivityBase,
    val kind: Int,
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        when (kind) {
            0 -> {
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        blur = progress
                    )
                )
                activity.binding!!.blurValue.text = progress.toString()
                // Removing the pending callback before posting it again debounces the blur, so
                // while the bar keeps moving pendingRunnable runs only once, 500 ms after the last
                // change.
                activity.handler.removeCallbacks(activity.pendingRunnable)
                activity.handler.postDelayed(
                    activity.pendingRunnable,
                    500
                )
            }

            1 -> {
                activity.binding!!.todayDayOfWeekSizeValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        todayDayOfWeekSize = progress
                    )
                )
                // The size is read back from currentTheme after setTheme, and applyDimension
                // converts it from sp to pixels for the current display metrics.
                val dayOfWeek = activity.findViewById<TextView>(R.id.day_of_week)
                dayOfWeek.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        activity.currentTheme.todayDayOfWeekSize.toFloat(),
                        activity.resources.displayMetrics
                    )
                )
            }

            2 -> {
                activity.binding!!.todayDateSizeValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        todayDateSize = progress
                    )
                )
                // The date text uses the same sp-to-pixel conversion as the day-of-week text.
                val dateText = activity.findViewById<TextView>(R.id.date)
                dateText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        activity.currentTheme.todayDateSize.toFloat(),
                        activity.resources.displayMetrics
                    )
                )
            }

            3 -> {
                activity.binding!!.dateSizeValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        dateSize = progress
                    )
                )
                // Event row sizes take effect when the adapter rebinds its rows; while there is no
                // adapter, the change is only saved.
                val adapter = activity.eventsAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            4 -> {
                activity.binding!!.titleSizeValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        titleSize = progress
                    )
                )
                val adapter = activity.eventsAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            5 -> {
                activity.binding!!.timeSizeValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        timeSize = progress
                    )
                )
                val adapter = activity.eventsAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            6 -> {
                activity.binding!!.locationSizeValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        locationSize = progress
                    )
                )
                val adapter = activity.eventsAdapter
                if (adapter != null) adapter.notifyDataSetChanged()
            }

            7 -> {
                activity.binding!!.leftRightPaddingValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        leftRightPadding = progress
                    )
                )
                // The dp value becomes pixels for the screen density and is applied to left and
                // right only, with top and bottom padding set to 0.
                val padding = DisplayUtils.dpToPx(
                    activity,
                    progress
                )
                activity.binding!!.preview.eventsList.setPadding(
                    padding,
                    0,
                    padding,
                    0
                )
            }

            8 -> {
                activity.binding!!.topBottomPaddingValue.text = progress.toString()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        topBottomPadding = progress
                    )
                )
                // The topBottomPadding value sets the divider height between rows of the preview
                // list, not any view padding.
                val height = DisplayUtils.dpToPx(
                    activity,
                    progress
                )
                activity.binding!!.preview.eventsList.dividerHeight =
                    height
            }

            else -> {
                // Any kind outside 0 to 8 lands here and treats the bar as an alpha percentage.
                activity.binding!!.alphaValue.text = "${progress}%"
                // Integer division truncates before ceil sees the value, so 50% gives 50*255/100 =
                // 127 and 100% gives 255.
                val alpha = ceil((activity.binding!!.alphaSeekBar.progress * 255 / 100).toDouble()).toInt()
                activity.viewModel.setTheme(
                    activity.currentTheme.copy(
                        alpha = alpha
                    )
                )
                // updatePreview receives 255 minus the stored alpha, so 50% passes 128 and 100%
                // passes 0.
                val finalAlpha = 255 - activity.currentTheme.alpha
                activity.updatePreview(
                    activity.currentTheme.theme,
                    finalAlpha
                )
            }
        }
    }

    /**
     * Only value changes need work; touch start and end do nothing.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
