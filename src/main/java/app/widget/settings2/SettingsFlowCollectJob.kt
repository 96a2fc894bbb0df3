package app.widget.settings2

import collector.SettingsFlowCollector
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

class SettingsFlowCollectJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
) {
    /**
     * Suspends for as long as the view model's events flow keeps emitting.
     */
    suspend fun run() {
        activity.getViewModel().events.collect(
            SettingsFlowCollector(activity, 1),
        )
    }
}
