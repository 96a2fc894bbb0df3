/*
 * Supplies one dependency for the Today widget settings activity, chosen by kind. Kinds 0 to 2
 * look up SharedPreferences, TimeZoneSource and ContextProvider in the ServiceLocator data store.
 * Kinds 3 to 5 return the activity's view-model factory, store and creation extras, and any other
 * kind also gets the creation extras.
 */
package app.widget.settings2

import android.content.SharedPreferences
import app.core.ContextProvider
import app.data.TimeZoneSource
import app.locator.ServiceLocator
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity

class TodayWidgetDependencyFactory(
    val activity: TodayWidgetSettingsActivity,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> ServiceLocator.dataStore().get<SharedPreferences>()

            1 -> ServiceLocator.dataStore().get<TimeZoneSource>()

            2 -> ServiceLocator.dataStore().get<ContextProvider>()

            3 -> activity.defaultViewModelProviderFactory

            4 -> activity.viewModelStore

            else -> activity.defaultViewModelCreationExtras
        }
    }
}
