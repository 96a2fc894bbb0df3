package app.widget.settings2

import android.content.SharedPreferences
import app.data.SettingsProvider
import app.data.TimeZoneSource
import app.di.ServiceLocator
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity

class TodayWidgetDependencyFactory(
    val activity: TodayWidgetSettingsActivity,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> ServiceLocator.scopeFor(activity).get(null, null, SharedPreferences::class)

            1 -> ServiceLocator.scopeFor(activity).get(null, null, TimeZoneSource::class)

            2 -> ServiceLocator.scopeFor(activity).get(null, null, SettingsProvider::class)

            3 -> activity.defaultViewModelProviderFactory

            4 -> activity.viewModelStore

            else -> activity.defaultViewModelCreationExtras
        }
    }
}
