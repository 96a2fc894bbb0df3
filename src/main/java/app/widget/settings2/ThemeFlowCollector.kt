package app.widget.settings2

import collectors.SettingsFlowCollector
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase

class ThemeFlowCollector(private val activity: DayAndWeekWidgetSettingsActivityBase) {

    /**
     * Suspends while themeFlow is collected, and each emission goes to SettingsFlowCollector.
     */
    suspend fun collectSettings() {
        activity.settingsViewModel().themeFlow.collect(SettingsFlowCollector(activity, 2))
    }
}
