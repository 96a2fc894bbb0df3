package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase

class ThemeFlowCollector(private val activity: DayAndWeekWidgetSettingsActivityBase) {

    /**
     * Suspends while the view model's theme is collected; each emitted theme redraws the preview.
     */
    suspend fun collectSettings() {
        activity.calendarViewModel.themeState.collect { activity.refreshPreview() }
    }
}
