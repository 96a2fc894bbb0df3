/*
 * Holds the views of the month and multi-week settings screen's theme tab. Each view comes in
 * through the constructor and is kept in a read-only property of the same name, so the class does
 * no lookup or inflation itself. Most settings come as a control plus what goes with it: a seek
 * bar and the TextView that shows its value, a colour panel and the LinearLayout group that holds
 * it, a switch, or a spinner. The properties after the constructor add no views of their own. Each
 * getter returns one of the constructor's views, so code that reads a view by either name changes
 * the same object.
 */
package app.ui

import afzkl.development.colorpickerview.view.ColorPanelView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/** Views of the "theme" tab of the month and multi-week widget settings screen. */
class ColorPickerMainViews(
    val adjustAlldayTextColorCheckbox: MaterialSwitch,
    val alldayColorPanel: ColorPanelView,
    val alphaSeekBar: AppCompatSeekBar,
    val alphaValue: TextView,
    val blurContainer: LinearLayout,
    val blurSeekBar: AppCompatSeekBar,
    val blurValue: TextView,
    val colorSchemeSpinner: AppCompatSpinner,
    val colorSchemesGroup: LinearLayout,
    val customBackgroundImagePickerButton: MaterialButton,
    val dateSeekBar: AppCompatSeekBar,
    val dateSizeValue: TextView,
    val dayLabelsBgColorGroup: LinearLayout,
    val dayOfWeekBgColorPanel: ColorPanelView,
    val dayOfWeekTextColorPanel: ColorPanelView,
    val defaultBackgroundColorPanel: ColorPanelView,
    val defaultBackgroundColorPanelGroup: LinearLayout,
    val defaultDateColorPanel: ColorPanelView,
    val defaultLabelColorPanel: ColorPanelView,
    val dimPastEventsCheckbox: MaterialSwitch,
    val drawNonalldayEventAsRectCheckbox: MaterialSwitch,
    val drawRoundRectCheckbox: MaterialSwitch,
    val eventColorHighlightSpinner: AppCompatSpinner,
    val fadeSideMonthsCheckbox: MaterialSwitch,
    val headerColorPanel: ColorPanelView,
    val headerColorPanelGroup: LinearLayout,
    val headerRadiusContainer: LinearLayout,
    val headerRadiusValue: TextView,
    val headerSeekBar: AppCompatSeekBar,
    val headerSpinner: AppCompatSpinner,
    val headerSpinnerGroup: LinearLayout,
    val headerTextColorPanel: ColorPanelView,
    val highlightHolidaysCheckbox: MaterialSwitch,
    val highlightMultiweekEventsCheckbox: MaterialSwitch,
    val highlightSaturdaysCheckbox: MaterialSwitch,
    val highlightSundaysCheckbox: MaterialSwitch,
    val highlightTodayDayOfWeekCheckbox: MaterialSwitch,
    val holidayColorPanel: ColorPanelView,
    val lineColorPanel: ColorPanelView,
    val nonAlldayColorPanel: ColorPanelView,
    val primaryMonthColorGroup: LinearLayout,
    val primaryMonthColorPanel: ColorPanelView,
    val saturdayColorPanel: ColorPanelView,
    val secondaryMonthColorGroup: LinearLayout,
    val secondaryMonthColorPanel: ColorPanelView,
    val showVerticalLineCheckbox: MaterialSwitch,
    val sundayColorPanel: ColorPanelView,
    val themeSpinner: AppCompatSpinner,
    val themeTab: ScrollView,
    val titleSeekBar: AppCompatSeekBar,
    val titleSizeValue: TextView,
    val todayColorPanel: ColorPanelView,
    val todayHighlightColorGroup: LinearLayout,
    val todayHighlightSpinner: AppCompatSpinner,
    val useArrowEdgeCheckbox: MaterialSwitch,
    val useCustomBackgroundCheckbox: MaterialSwitch,
    val useCustomBackgroundContainer: LinearLayout,
    val useDoubleHeaderCheckbox: MaterialSwitch,
    val useSystemFontScalingCheckbox: MaterialSwitch,
    val weekNumberBgColorGroup: LinearLayout,
    val weekNumberBgColorPanel: ColorPanelView,
    val weekNumberTextColorPanel: ColorPanelView,
    val weekdayColorPanel: ColorPanelView,
    val wordwrapSpinner: AppCompatSpinner,
) {
    // The seek bar labels under the names the month seek bar listener reads them by.
    val headerRadiusLabel2 get() = headerRadiusValue
    // Has no backing field and returns alphaValue on every read, so text set through opacityLabel2
    // and text set through alphaValue land on one TextView. Like headerRadiusLabel2 above it, it
    // is only a second name. Removing or renaming alphaValue means changing this getter, and code
    // that reads opacityLabel2 works only while the getter points at the view the constructor
    // received as alphaValue.
    val opacityLabel2 get() = alphaValue

    /** The blur seek bar, as the background image loaders read it. */
    val saturationSlider: AppCompatSeekBar
        get() = blurSeekBar
}
