/*
 * Supplies, by mode, one dependency for the calendar list settings activity: a time zone source or
 * shared preferences from the service locator scope, or the activity's ViewModel factory, store or
 * creation extras.
 */
package app.widget.settings2

import android.content.SharedPreferences
import app.data.TimeZoneSource
import app.locator.ServiceLocator
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

class ActivityProviderLambda(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val mode: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (mode) {
        0 -> ServiceLocator.getScope(activity).get<TimeZoneSource>()
        1 -> ServiceLocator.getScope(activity).get<SharedPreferences>()
        2 -> activity.defaultViewModelProviderFactory
        3 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
