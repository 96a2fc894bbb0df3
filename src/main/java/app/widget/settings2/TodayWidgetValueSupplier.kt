/*
 * Supplies a value for the today widget settings screen on demand. Index 0 gives the theme's
 * primary text color, and any other index gives the time zone id from the activity's source.
 */
package app.widget.settings2

import app.color.PaletteUtils
import app.data.TimeZoneSource
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity

class TodayWidgetValueSupplier(
    private val activity: TodayWidgetSettingsActivity,
    private val valueIndex: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        return when (valueIndex) {
            0    -> {
                PaletteUtils.resolveThemeColor(activity, android.R.attr.textColorPrimary)
            }
            else -> {
                (activity.timeZoneSource as TimeZoneSource).getTimeZoneId(null)
            }
        }
    }
}
