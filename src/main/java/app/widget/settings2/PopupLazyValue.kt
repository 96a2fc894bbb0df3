package app.widget.settings2

import app.data.TimeZoneSource
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import java.util.Calendar
import java.util.TimeZone

/**
 * Lazy value provider for [PopupEventListActivity].
 *
 * @param activity The activity.
 * @param kind 0=widget ID, otherwise a calendar in the configured time zone.
 */
class PopupLazyValue(private val activity: PopupEventListActivity, private val kind: Int) : (() -> Any) {

    override fun invoke(): Any {
        return when (kind) {
            0 -> {
                // Both a missing intent and a missing extra give widget ID 0.
                activity.intent?.getIntExtra("appWidgetId", 0) ?: 0
            }
            else -> {
                // Java maps an unknown time zone ID to GMT, so a bad ID yields a GMT calendar
                // rather than an error.
                Calendar.getInstance(TimeZone.getTimeZone((activity.dateView.value as TimeZoneSource).getTimeZone()))
            }
        }
    }
}
