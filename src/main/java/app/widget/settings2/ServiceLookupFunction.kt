/*
 * Each call fetches one dependency from the ServiceLocator scope of the popup event list activity.
 * This object is a zero-argument function, so it can be passed wherever such a supplier is
 * expected.
 */
package app.widget.settings2

import android.content.SharedPreferences
import app.calendar.data.CalendarRepository
import app.calendar.data.SortOptionsParser
import app.calendar.menu.EventIntentRouter
import app.data.TimeZoneSource
import app.locator.ServiceLocator
import app.widget.WidgetPreferenceStore
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity

class ServiceLookupFunction(
    private val activity: PopupEventListActivity,
    private val serviceIndex: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Indexes 0 to 4 pick the preferences, time zone source, intent router, widget preference
        // store and sort parser. Any other value, including a negative one, gets the calendar
        // repository.
        return when (serviceIndex) {
            0    -> ServiceLocator.getScope(activity).get(SharedPreferences::class)
            1    -> ServiceLocator.getScope(activity).get(TimeZoneSource::class)
            2    -> ServiceLocator.getScope(activity).get(EventIntentRouter::class)
            3    -> ServiceLocator.getScope(activity).get(WidgetPreferenceStore::class)
            4    -> ServiceLocator.getScope(activity).get(SortOptionsParser::class)
            else -> ServiceLocator.getScope(activity).get(CalendarRepository::class)
        }
    }
}
