package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

// Supplies resource-backed values for the calendar list settings screen, chosen by index.

class CalendarListSettingsSupplier(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val index: Int
) : kotlin.jvm.functions.Function0<Any> {
    /**
     * Index 0 gives themes, 1 theme colors, 2 week counts, 3 event color highlight options, any
     * other value the premium error string.
     */
    override fun invoke(): Any = when (index) {
        0 -> {
            val themes = activity.resources.getStringArray(com.jalvivex.widgets.presentation.R.array.themes)
            // Seven entries, leaving out the themes at positions 2 and 6
            val result = Array(7) { "" }
            var next = 0
            themes.forEachIndexed { i, theme ->
                if (i != 2 && i != 6) {
                    result[next] = theme
                    next++
                }
            }
            result
        }

        1 -> activity.resources.getStringArray(com.jalvivex.widgets.presentation.R.array.theme_colors)

        2 -> {
            val res = activity.resources
            val num = 10
            // Each entry uses the plural form for its own quantity.
            // Entry i shows i + 1, giving 1 to 10.
            Array(num) { i ->
                String.format(res.getQuantityString(com.jalvivex.core.shared.R.plurals.Nweeks, i + 1), i + 1)
            }
        }

        3 -> activity.resources.getStringArray(com.jalvivex.widgets.presentation.R.array.event_color_highlight_options)

        else -> activity.resources.getString(com.jalvivex.widgets.presentation.R.string.premium_version_only_error)
    }
}
