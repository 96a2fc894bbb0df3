/*
 * Returns a value for the settings screen whenever it is invoked, chosen by the kind fixed at
 * construction. The values are a localized label, resource string arrays, a formatter, day names,
 * duration lists and a calendar. Kinds 1, 2, 8, 10 and 11 build a new object on every call.
 */
package app.widget.settings2

import android.text.format.DateUtils
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import java.util.ArrayList
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone

class SettingsValueSupplier(
    val activity: MonthByWeekWidgetSettingsActivityBase,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Any kind outside 0 to 12 returns the premium-version error string.
        return when (kind) {
            0 -> activity.resources.getString(R.string.default_label)
            // Each call returns a new Formatter that writes into a StringBuilder with an initial
            // capacity of 50, using the default locale at the time of the call.
            1 -> Formatter(StringBuilder(50), Locale.getDefault())

            // The seven day names, Sunday first.
            2 -> Array(7) { i -> DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_LONG) }
            3 -> activity.resources.getStringArray(R.array.theme_colors)
            4 -> activity.resources.getStringArray(R.array.widget_size_option)
            5 -> activity.resources.getStringArray(R.array.tap_actions)
            6 -> activity.resources.getStringArray(R.array.tap_actions_for_empty_cells)
            7 -> activity.resources.getStringArray(R.array.preferences_wordwrap_labels)
            // Int.MAX_VALUE is added after the resource values. Kind 10 likewise adds one label to
            // its list, so if the two resource arrays are the same length, the added value and
            // label share the last index.
            8 -> ArrayList(
                activity.resources.getIntArray(R.array.duration_minutes_values).toList(),
            ).apply {
                add(Int.MAX_VALUE)
            }

            9 -> return activity.resources.getStringArray(R.array.themes)
            10 -> ArrayList(
                activity.resources.getStringArray(R.array.duration_minutes_labels).toList(),
            ).apply {
                add(activity.resources.getString(R.string.edit_custom_notification))
            }

            // Uses the activity's timezone id. TimeZone.getTimeZone falls back to GMT for an id it
            // does not recognise.
            11 -> Calendar.getInstance(TimeZone.getTimeZone(activity.timezone))
            12 -> return activity.resources.getStringArray(R.array.type_list)
            else -> activity.resources.getString(R.string.premium_version_only_error)
        }
    }
}
