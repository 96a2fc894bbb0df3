package app.widget.settings2

import android.content.SharedPreferences
import app.calendar.data.TimeZoneSource
import app.calendar.data.SortOptionsParser
import app.di.getScope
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
            0 -> base.getScope().get(null, null, TimeZoneSource::class)
            1 -> base.getScope().get(null, null, SharedPreferences::class)
            2 -> base.getScope().get(null, null, SortOptionsParser::class)
            3 -> base.defaultViewModelProviderFactory
            4 -> base.viewModelStore
            else -> base.defaultViewModelCreationExtras
        }
    }
}
