/*
 * Resets one theme colour to Int.MIN_VALUE when a dialog button is clicked. The colour is chosen
 * by the caseIndex given at construction. Each branch sets both the colour panel and a copy of the
 * current theme to that value, so they agree. It then pushes the copy to the view model and
 * redraws either the colour filters or the whole preview. Cases 8, 9 and the fallback also clear
 * the panel's error state.
 */
package app.widget.settings2

import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.DialogInterface
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase

class ColorResetClickListener(
    private val colorPanel: ColorPanelView,
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val caseIndex: Int,
) : DialogInterface.OnClickListener {

    /**
     * The which argument is never read. Any button this listener is attached to performs the same
     * reset, and only caseIndex decides which colour is reset.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Cases 2 and 3 are the header's colours and refresh only the header preview. Any index
        // above 9 falls to else and resets secondaryBgColor.
        when (caseIndex) {
            0 -> {
                // Each branch copies currentTheme with a single field changed, so colours set
                // elsewhere in the theme are kept.
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(lineColor = Int.MIN_VALUE))
                activity.refreshPreview()
            }

            1 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(dayOfWeekBgColor = Int.MIN_VALUE))
                activity.refreshPreview()
            }

            2 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(headerColor = Int.MIN_VALUE))
                activity.applyColorFilters()
            }

            3 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(headerTextColor = Int.MIN_VALUE))
                activity.applyColorFilters()
            }

            4 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(hourTextColor = Int.MIN_VALUE))
                activity.refreshPreview()
            }

            5 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(dayOfWeekTextColor = Int.MIN_VALUE))
                activity.refreshPreview()
            }

            6 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(eventTextColor = Int.MIN_VALUE))
                activity.refreshPreview()

            }

            7 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(sideColumnBgColor = Int.MIN_VALUE))
                activity.refreshPreview()
            }

            8 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(primaryBgColor = Int.MIN_VALUE))
                // Passing null clears any error shown on this panel. Only the primary,
                // today-highlight and secondary background cases do this.
                DayAndWeekWidgetSettingsActivityBase.setPanelError(colorPanel, null)
                activity.refreshPreview()
            }

            9 -> {
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(todayHighlightColor = Int.MIN_VALUE))
                DayAndWeekWidgetSettingsActivityBase.setPanelError(colorPanel, null)
                activity.refreshPreview()
            }

            else -> {
                // The fallback also covers negative indices, so any value outside 0 to 9 resets
                // secondaryBgColor.
                colorPanel.color = Int.MIN_VALUE
                activity.calendarViewModel.setTheme(activity.currentTheme.copy(secondaryBgColor = Int.MIN_VALUE))
                DayAndWeekWidgetSettingsActivityBase.setPanelError(colorPanel, null)
                activity.refreshPreview()
            }
        }
    }
}
