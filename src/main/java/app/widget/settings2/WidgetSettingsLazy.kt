package app.widget.settings2

import android.content.SharedPreferences
import app.data.TimeZoneSource
import app.calendar.data.SortOptionsParser
import app.locator.ServiceLocator
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Lazy value provider for [MonthByWeekWidgetSettingsActivityBase].
 *
 * @param base The widget settings activity.
 * @param kind 0=time zone source, 1=shared preferences, 2=sort options parser, 3=factory, 4=store, default=extras
 */
class WidgetSettingsLazy(private val base: MonthByWeekWidgetSettingsActivityBase, private val kind: Int) :
    (() -> Any) {

    override fun invoke(): Any {
        // Callers cast the result, so each kind must stay paired with the type its caller expects;
        // an unknown kind returns the creation extras.
        return when (kind) {
            0 -> ServiceLocator.getScope(base).get<TimeZoneSource>()
            1 -> ServiceLocator.getScope(base).get<SharedPreferences>()
            2 -> ServiceLocator.getScope(base).get<SortOptionsParser>()
            3 -> base.defaultViewModelProviderFactory
            4 -> base.viewModelStore
            else -> base.defaultViewModelCreationExtras
        }
    }
}
