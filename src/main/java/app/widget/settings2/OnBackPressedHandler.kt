package app.widget.settings2

import androidx.activity.OnBackPressedCallback
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity

/**
 * Back on a widget settings screen (Android 13 and later) asks whether to discard. [kind] names the
 * screen (0: the list widget's, 1: the day-and-week widget's, 2: the month and week widgets', 3: the
 * today widget's); [isConfigure] tells the widget's first configuration from a later edit.
 */
class OnBackPressedHandler(val activity: Any, val isConfigure: Boolean, val kind: Int) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        when (kind) {
            // The list, day-and-week and month screens ask only when there is something to discard.
            0 -> (activity as CalendarListWidgetSettingsActivityBase).run {
                if (hasUnsavedChanges()) showDiscardDialog() else finish()
            }
            1 -> (activity as DayAndWeekWidgetSettingsActivityBase).run {
                if (hasChanges()) confirmDiscardChanges() else finish()
            }
            2 -> (activity as MonthByWeekWidgetSettingsActivityBase).run {
                if (hasUnsavedChanges()) showDiscardDialog() else finish()
            }
            else -> (activity as TodayWidgetSettingsActivity).showDiscardDialog()
        }
    }
}
