/*
 * Kind 0 yields a PremiumManager built from the calendar-list settings activity; any other kind
 * yields a StringBuilder with the recommend text, a newline and this package's store link.
 */
package app.widget.settings

import app.ads.PremiumManager
import com.jalvivex.vera.calendarwidgets.activities.CalendarListWidgetSettingsActivityImpl
import com.jalvivex.widgets.presentation.R

class CalendarListSettingsFactory(
    val activity: CalendarListWidgetSettingsActivityImpl,
    val kind: Int
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> PremiumManager(activity, activity)
            else -> StringBuilder()
                .append(activity.resources.getString(R.string.app_recommend) + "\n")
                .append("http://play.google.com/store/apps/details?id=" + activity.packageName)
        }
    }
}
