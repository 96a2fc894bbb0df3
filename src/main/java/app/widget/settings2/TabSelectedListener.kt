/*
 * Changes which settings section is visible when a tab is chosen in a TabLayout, or turns a
 * ViewPager to the chosen page. One class serves three screens, and kind decides how target is
 * cast: the day-and-week activity, the month activity, or a ViewPager. For both activities, each
 * tab position from 0 to 2 shows exactly one of three containers and hides the other two, so
 * sections never overlap. Unselecting or reselecting a tab does nothing.
 */
package app.widget.settings2

import android.view.KeyEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.ui.SpinnerGroupBinding
import app.ui.ColorPanelsBinding
import app.ui.DayAndWeekBinding
import com.google.android.material.tabs.TabLayout
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Keeps settings panel visibility in sync with selected tabs. Kind 0 serves the
 * day and week settings, kind 1 the month settings; any other kind moves the
 * [ViewPager] given as [target] to the selected tab.
 */
class TabSelectedListener(
    val target: KeyEvent.Callback,
    val kind: Int,
) : TabLayout.OnTabSelectedListener {

    /**
     * The activity's binding is read on every selection rather than kept, so the current binding
     * is used; if it is null at that moment, the !! throws.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        // target is typed KeyEvent.Callback because both Activity and View, and so ViewPager,
        // implement it; a kind that does not match target's real class throws ClassCastException
        // at the cast.
        when (kind) {
            0 -> {
                val activity = target as DayAndWeekWidgetSettingsActivityBase
                // Position 0 shows the general container, 1 the theme panels and 2 the spinner
                // group; any other position matches no branch and leaves visibility as it was.
                when (tab.position) {
                    0 -> {
                        val currentBinding = activity.binding!!
                        // Each branch sets all three containers, not only the one shown, because
                        // the section that was visible must be hidden; going from tab 2 to tab 0
                        // hides the spinner group here.
                        currentBinding.dayAndWeek.let { it as DayAndWeekBinding }.generalContainer.visibility =
                            View.VISIBLE
                        currentBinding.colorPanels.let { it as ColorPanelsBinding }.themeContainer.visibility =
                            View.GONE
                        currentBinding.spinnerGroup.let { it as SpinnerGroupBinding }.container.visibility =
                            View.GONE
                    }
                    1 -> {
                        val currentBinding = activity.binding!!
                        currentBinding.dayAndWeek.let { it as DayAndWeekBinding }.generalContainer.visibility =
                            View.GONE
                        currentBinding.colorPanels.let { it as ColorPanelsBinding }.themeContainer.visibility =
                            View.VISIBLE
                        currentBinding.spinnerGroup.let { it as SpinnerGroupBinding }.container.visibility =
                            View.GONE
                    }
                    2 -> {
                        val currentBinding = activity.binding!!
                        currentBinding.dayAndWeek.let { it as DayAndWeekBinding }.generalContainer.visibility =
                            View.GONE
                        currentBinding.colorPanels.let { it as ColorPanelsBinding }.themeContainer.visibility =
                            View.GONE
                        currentBinding.spinnerGroup.let { it as SpinnerGroupBinding }.container.visibility =
                            View.VISIBLE
                    }
                }
            }
            // The month screen follows the same pattern, with general, theme and advanced for
            // positions 0, 1 and 2.
            1 -> {
                val activity = target as MonthByWeekWidgetSettingsActivityBase
                when (tab.position) {
                    0 -> {
                        val currentBinding = activity.binding!!
                        currentBinding.general.general.visibility =
                            View.VISIBLE
                        currentBinding.theme.themeTab.visibility =
                            View.GONE
                        currentBinding.advanced.advanced.visibility =
                            View.GONE
                    }
                    1 -> {
                        val currentBinding = activity.binding!!
                        currentBinding.general.general.visibility =
                            View.GONE
                        currentBinding.theme.themeTab.visibility =
                            View.VISIBLE
                        currentBinding.advanced.advanced.visibility =
                            View.GONE
                    }
                    2 -> {
                        val currentBinding = activity.binding!!
                        currentBinding.general.general.visibility =
                            View.GONE
                        currentBinding.theme.themeTab.visibility =
                            View.GONE
                        currentBinding.advanced.advanced.visibility =
                            View.VISIBLE
                    }
                }
            }
            else -> {
                (target as ViewPager).currentItem = tab.position
            }
        }
    }

    /**
     * Nothing needs undoing here, since the next onTabSelected sets all three containers itself.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    /**
     * Reselecting keeps the same section visible, so no change is needed.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
