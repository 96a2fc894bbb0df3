package app.ui

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/** Views of the "general" tab of the month and multi-week widget settings screen. */
class ReminderBindings(
    val calendarsButton: MaterialButton,
    val dayOfWeekAlignmentSpinner: AppCompatSpinner,
    val eventDurationSpinner: AppCompatSpinner,
    val filterDuplicateEventsCheckbox: MaterialSwitch,
    val filterHolidaysCheckbox: MaterialSwitch,
    val general: ScrollView,
    val hideDeclinedEventsCheckbox: MaterialSwitch,
    val showLocationCheckbox: MaterialSwitch,
    val showSaturdayCheckbox: MaterialSwitch,
    val showSundayCheckbox: MaterialSwitch,
    val showWeekNumberCheckbox: MaterialSwitch,
    val startHourCheckbox: MaterialSwitch,
    val typeGroup: LinearLayout,
    val typeSpinner: AppCompatSpinner,
    val weekNumberStandardGroup: LinearLayout,
    val weekNumberStandardSpinner: AppCompatSpinner,
    val weekStartSpinner: AppCompatSpinner,
) {
    // The week count group under the name the month settings screen reads it by.
    val weekSection get() = typeGroup
}
