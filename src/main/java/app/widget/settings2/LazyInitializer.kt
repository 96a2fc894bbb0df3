/*
 * Builds, by mode, string values for the day and week settings screen: weekday labels, a filtered
 * theme list, the color scheme, tap action and empty-cell tap action arrays, or the default label.
 */
package app.widget.settings2

import android.text.format.DateUtils
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase

class LazyInitializer(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val mode: Int
) : Function0<Any?> {
    override fun invoke(): Any? = when (mode) {
        0 -> {
            // Eight entries: the seven long weekday names in the order given by weekStartDaysLazy,
            // which must hold an IntArray of at least seven days, then the today label.
            Array(8) {
                if (it < 7) DateUtils.getDayOfWeekString((activity.weekStartDaysLazy.value as IntArray)[it], DateUtils.LENGTH_LONG)
                else activity.resources.getString(R.string.today)
            }
        }

        1 -> {
            val themesArray = activity.resources.getStringArray(R.array.themes)
            // With themes [T0, T1, T2, T3, T4] the result is [T0, T3, T4]; the resource array
            // needs at least two entries.
            val themes = Array(themesArray.size - 2) { "" }
            // Keep the first theme and skip the two after it
            var index = 0
            for (i in themesArray.indices) {
                if (i == 0 || i > 2) {
                    themes[index] = themesArray[i]
                    index++
                }
            }
            themes
        }

        2 -> {
            activity.resources.getStringArray(R.array.color_schemes_day_week)
        }

        3 -> {
            activity.resources.getString(R.string.default_label)
        }

        4 -> {
            activity.resources
                .getStringArray(R.array.tap_actions)
        }

        else -> {
            activity.resources.getStringArray(
                R.array.tap_actions_for_empty_cells
            )
        }
    }
}
