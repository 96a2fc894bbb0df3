package app.widget.settings2

import app.settings.SettingsFlowCollector
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Collects the events of the settings view model for the activity; never returns.
 */
class MonthByWeekFlowCollector(
    private val activity: MonthByWeekWidgetSettingsActivityBase
) {
    /**
     * Suspends the caller while events are collected, so launch it in its own coroutine.
     */
    suspend fun collect() {
        activity.viewModel.events.collect(
            SettingsFlowCollector(activity, 3)
        )
    }
}
