package app.widget.settings2

import android.content.SharedPreferences
import app.data.TimeZoneSource
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import org.koin.android.ext.android.get

/**
 * Supplies the settings activity's injected dependencies (kinds 0 and 1) and its
 * view model factory, store and creation extras (kinds 2 to 4).
 */
class SettingsActivityProvider(
    val activity: DayAndWeekWidgetSettingsActivityBase,
    val kind: Int,
) : () -> Any {

    /**
     * The result is typed Any, so callers must cast to the type their kind returns. Kinds 0 and 1
     * resolve through Koin on every call, and every kind above 3 returns the creation extras.
     */
    override fun invoke(): Any = when (kind) {
        0 -> activity.get<TimeZoneSource>()
        1 -> activity.get<SharedPreferences>()
        2 -> activity.defaultViewModelProviderFactory
        3 -> activity.viewModelStore
        else -> activity.defaultViewModelCreationExtras
    }
}
