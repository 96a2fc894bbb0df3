package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Collects the theme being edited in the settings view model and redraws the activity's preview
 * with each new one; never returns.
 */
class MonthByWeekFlowCollector(
    private val activity: MonthByWeekWidgetSettingsActivityBase
) {
    /**
     * Suspends the caller while the theme is collected, so launch it in its own coroutine.
     */
    suspend fun collect() {
        activity.getThemeViewModel().themeState.collect {
            if (it != null) activity.refreshWidget()
        }
    }
}
