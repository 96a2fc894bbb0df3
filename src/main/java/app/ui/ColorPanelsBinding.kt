package app.ui

import afzkl.development.colorpickerview.view.ColorPanelView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

/** The theme page of the day-and-week settings screen: theme, colours, sizes and images. */
class ColorPanelsBinding(
    val root: FrameLayout,
    val adjustTextColorSwitch: MaterialSwitch,
    val alphaSeekBar: AppCompatSeekBar,
    val alphaValue: TextView,
    val blurContainer: LinearLayout,
    val blurSeekBar: AppCompatSeekBar,
    val blurValue: TextView,
    val colorSchemeSpinner: AppCompatSpinner,
    val colorSchemesGroup: LinearLayout,
    val customBackgroundImageButton: MaterialButton,
    val dayLabelsBgColorGroup: LinearLayout,
    val dayOfWeekBgColorPanel: ColorPanelView,
    val dayOfWeekTextColorPanel: ColorPanelView,
    val dimPastEventsSwitch: MaterialSwitch,
    val drawBgOverSkinSwitch: MaterialSwitch,
    val drawBgOverSkinGroup: LinearLayout,
    val eventColorHighlightSpinner: AppCompatSpinner,
    val eventColorPanel: ColorPanelView,
    val headerColorPanel: ColorPanelView,
    val headerColorPanelGroup: LinearLayout,
    val headerTextColorPanel: ColorPanelView,
    val highlightTodayDayOfWeekSwitch: MaterialSwitch,
    val hourBgColorGroup: LinearLayout,
    val sideColumnBgColorPanel: ColorPanelView,
    val hourTextColorPanel: ColorPanelView,
    val linePanel: ColorPanelView,
    val primaryBgColorGroup: LinearLayout,
    val primaryBgColorPanel: ColorPanelView,
    val secondaryBgColorGroup: LinearLayout,
    val secondaryBgColorPanel: ColorPanelView,
    val themeSpinner: AppCompatSpinner,
    val themeContainer: FrameLayout,
    val titleSeekBar: AppCompatSeekBar,
    val titleSizeValue: TextView,
    val todayColorPanel: ColorPanelView,
    val useCustomBackgroundSwitch: MaterialSwitch,
    val useCustomBackgroundGroup: LinearLayout,
    val useDoubleHeaderSwitch: MaterialSwitch,
)
