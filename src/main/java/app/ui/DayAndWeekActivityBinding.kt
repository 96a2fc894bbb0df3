/*
 * Groups the day-and-week settings screen's root, its nested page bindings, its tabs and its
 * upgrade views into one object built from the constructor arguments.
 */
package app.ui

import android.widget.FrameLayout
import android.widget.LinearLayout
import app.layout.WidgetConfig
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.tabs.TabLayout

/** The views of the day-and-week settings screen (layout day_and_week_widget_settings_activity). */
class DayAndWeekActivityBinding(
    val root: LinearLayout,
    val spinnerGroup: SpinnerGroupBinding,
    val appBar: WidgetConfig,
    val bottomContainer: LinearLayout,
    val contents: FrameLayout,
    val dayAndWeek: DayAndWeekBinding,
    val widget: WidgetViewHolder,
    val tabs: TabLayout,
    val colorPanels: ColorPanelsBinding,
    val upgradeButton: MaterialButton,
    val upgradeDivider: MaterialDivider,
) {
    /**
     * A second name for dayAndWeek with no field of its own; it returns that same binding.
     */
    val content get() = dayAndWeek
    /**
     * Likewise returns colorPanels itself, the theme page binding.
     */
    val panels get() = colorPanels
}
