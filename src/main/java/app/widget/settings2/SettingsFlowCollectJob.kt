package app.widget.settings2

import app.calendar.ListThemeVO
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

class SettingsFlowCollectJob(
    private val activity: CalendarListWidgetSettingsActivityBase,
) {
    /**
     * Suspends for as long as the view model's theme keeps emitting: each edit of the theme goes to
     * the preview's state, and the preview's rows are redrawn with it.
     */
    suspend fun run() {
        activity.viewModel.themeState.collect { theme ->
            if (theme is ListThemeVO) {
                activity.widgetState?.theme = theme
                activity.eventsAdapter?.notifyDataSetChanged()
            }
        }
    }
}
