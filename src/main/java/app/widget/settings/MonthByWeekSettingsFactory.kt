/*
 * Kind 0 gives a PremiumManager for the month-by-week settings activity; any other kind gives
 * share text as a StringBuilder: the recommend string, a newline, then the package's store link.
 */
package app.widget.settings

import com.jalvivex.vera.calendarwidgets.activities.MonthByWeekWidgetSettingsActivityImpl
import com.jalvivex.widgets.presentation.R
import app.ads.PremiumManager

class MonthByWeekSettingsFactory(
    val activity: MonthByWeekWidgetSettingsActivityImpl,
    val kind: Int
) :
    () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> PremiumManager(activity, activity)
            else -> StringBuilder()
                .append(activity.resources.getString(R.string.app_recommend) + "\n")
                .append("http://play.google.com/store/apps/details?id=" + activity.packageName)
        }
    }
}
