/*
 * Returns a value chosen by kind: 0 gives the display density, 1 the no_title_label string, 2 a
 * DayCalculator set to the renderer's timezone, and 3 or any other kind a Calendar in that
 * timezone.
 */
package app.print

import com.jalvivex.widgets.presentation.R
import domain.DayCalculator
import time.TimeProvider
import java.util.Calendar
import java.util.TimeZone

// Supplies one of the lazily created values of a WidgetRenderer, selected by kind.
class ThemeLazyProvider(val renderer: WidgetRenderer, val kind: Int) : () -> Any {

    /**
     * The value comes back as Any, so callers must cast it. Kinds 2 and up build a new object on
     * every call.
     */
    override fun invoke(): Any {
        return when (kind) {
            0 -> renderer.context.resources.displayMetrics.density
            1 -> renderer.context.getString(R.string.no_title_label)
            2 -> {
                val calculator = DayCalculator(TimeProvider())
                calculator.timezone = renderer.timezone
                calculator
            }
            3 -> Calendar.getInstance(TimeZone.getTimeZone(renderer.timezone))
            else -> Calendar.getInstance(TimeZone.getTimeZone(renderer.timezone))
        }
    }
}
