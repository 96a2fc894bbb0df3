/*
 * Resolves one of several values for a MonthCoordinator, picked by the integer selector and
 * computed afresh on each invoke call; any selector outside 0 to 5 yields the no-title label
 * string.
 */
package app.calendar.month

import timezone.TimeZoneSource
import com.jalvivex.widgets.presentation.R
import java.util.Calendar
import java.util.TimeZone

/**
 * Supplies the lazily computed values of a [MonthCoordinator], chosen by [selector].
 */
class LazyValueProvider(val owner: MonthCoordinator, val selector: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (selector) {
            0 -> owner.context.getResources()
            1 -> owner.getResources().getDisplayMetrics().density
            2 -> owner.getResources().getDimensionPixelOffset(R.dimen.corner_radius).toFloat()
            // Selectors 3 and 4 compute the same thing, and each call returns a new Calendar in
            // the owner's time zone.
            3 -> Calendar.getInstance(TimeZone.getTimeZone(owner.getTimezone()))
            4 -> Calendar.getInstance(TimeZone.getTimeZone(owner.getTimezone()))
            5 -> (owner.lazyFormatter.value as TimeZoneSource).provide()
            else -> owner.getResources().getString(R.string.no_title_label)
        }
    }
}
