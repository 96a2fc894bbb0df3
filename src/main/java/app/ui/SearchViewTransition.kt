package app.ui

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/**
 * Views of the "advanced" tab of the month and multi-week widget settings screen. (The Java file of
 * this name stays out of the build: it merges these fields with Material's search-view animation
 * helper, which the library serves.)
 */
class SearchViewTransition(
    val advanced: ScrollView,
    val autoAdvancingCheckbox: MaterialSwitch,
    val calendarsPriorityButton: MaterialButton,
    val emptyCellTapSpinner: AppCompatSpinner,
    val endHourTextview: TextView,
    val eventSortOrderButton: MaterialButton,
    val showLunarDateCheckbox: MaterialSwitch,
    val showVisibleHoursOnlyCheckbox: MaterialSwitch,
    val startHourTextview: TextView,
    val tapSpinner: AppCompatSpinner,
    val useLtrArrowCheckbox: MaterialSwitch,
    val useLtrArrowsGroup: LinearLayout,
    val useLtrCheckbox: MaterialSwitch,
    val useLtrGroup: LinearLayout,
    val widgetSizeSpinner: AppCompatSpinner,
) {
    /** The widget-size spinner, as the preset save reads it. */
    val resultsDropdown: AppCompatSpinner
        get() = widgetSizeSpinner
}
