/*
 * Holds the views of the day-and-week settings screen's general page, each passed in through the
 * constructor and stored under a read-only property. Most rows pair a control, such as a switch,
 * spinner or seek bar, with the TextView or LinearLayout group that labels or contains it. The two
 * getters at the end only give existing views second names.
 */
package app.ui

import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/** The general page of the day-and-week settings screen (layout day_and_week_widget_settings_activity). */
class DayAndWeekBinding(
    val root: FrameLayout,
    val alldayEventDisplaySpinner: AppCompatSpinner,
    val calendarsToDisplayButton: MaterialButton,
    val endHourText: TextView,
    val filterDuplicateEventsSwitch: MaterialSwitch,
    val generalContainer: FrameLayout,
    val hideDeclinedEventsSwitch: MaterialSwitch,
    val indentEventsSwitch: MaterialSwitch,
    val overlappingEventDisplaySpinner: AppCompatSpinner,
    val showDateSwitch: MaterialSwitch,
    val showVisibleHoursOnlySwitch: MaterialSwitch,
    val showWeekNumberSwitch: MaterialSwitch,
    val startHourText: TextView,
    val thresholdText: TextView,
    val thresholdSeekBar: AppCompatSeekBar,
    val timedEventAsAlldaySpinner: AppCompatSpinner,
    val use24HSwitch: MaterialSwitch,
    val viewSettingsSpinner: AppCompatSpinner,
    val weekNumberStandardGroup: LinearLayout,
    val weekNumberStandardSpinner: AppCompatSpinner,
    val weekStartDaysSpinner: AppCompatSpinner,
    val weekStartsGroup: LinearLayout,
) {
    /**
     * Returns startHourText on every read, so both names reach one TextView.
     */
    val startHourTextview get() = startHourText
    /**
     * Does the same for endHourText.
     */
    val endHourTextview get() = endHourText
}
