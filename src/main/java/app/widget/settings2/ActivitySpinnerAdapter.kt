/*
 * Renders spinner rows through ArrayAdapter, falling back to the stock spinner item layout when
 * the superclass fails. When the activity's settings are off, it relabels rows that lie past a
 * per-theme limit.
 */
package app.widget.settings2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Spinner adapter that, unless settings are enabled, shows the item at the position
 * stored in the parent's tag for positions past the range the current theme allows.
 */
class ActivitySpinnerAdapter(
    private val activity: CalendarListWidgetSettingsActivityBase,
    context: CalendarListWidgetSettingsActivityBase,
    objects: Array<String>,
) : ArrayAdapter<String>(
    context, android.R.layout.simple_spinner_item, objects,
) {
    private val layoutResId = android.R.layout.simple_spinner_item
    private val inflater =
        context.getSystemService("layout_inflater") as LayoutInflater

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View {
        // Clamps the position to the last item, so with 5 items a request for position 7 draws
        // item 4.
        val safePosition = if (position > count - 1) count - 1 else position

        var resolvedView: View? = convertView
        try {
            resolvedView = super.getView(safePosition, resolvedView, parent)
        } catch (_: Exception) {
            // A recycled convertView is kept if one exists; only when none was passed is a fresh
            // row inflated.
            if (resolvedView == null) {
                resolvedView = inflater.inflate(layoutResId, parent, false)
            }
        }

        if (!activity.isSettingsEnabled()) {
            // Theme 0 allows positions up to 4, themes 1 and 2 up to 1, and any other theme up to
            // 7.
            val maxEnabledPos = when (activity.currentTheme.theme) {
                0 -> 4
                1, 2 -> 1
                else -> 7
            }

            if (safePosition > maxEnabledPos) {
                // A missing tag means 0, and a non-Int tag makes the cast throw. For example, with
                // theme 1 and tag 2, row 3 (past limit 1) shows item 2's text.
                val newPosition = parent.tag?.let { it as Int } ?: 0
                val adjPosition =
                    if (newPosition > count - 1) count - 1 else newPosition
                (resolvedView as TextView).text = getItem(adjPosition)
            }
        }

        // Not null here, because either the superclass or the inflater supplied the view.
        return resolvedView!!
    }
}
