/*
 * Creates per-renderer values from the owning MonthWeekDrawer's settings, context and time zone,
 * returning a new object on every call.
 */
package app.calendar.render

import app.calendar.layout.MonthEventLayout
import com.jalvivex.core.presentation.ui.R
import java.util.Calendar
import java.util.TimeZone

class RendererValueFactory(
    private val owner: MonthWeekDrawer,
    private val id: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        when (id) {
            // Ids 0 and 3 size their arrays from settings.daysPerWeek, giving one slot per shown day.
            0 -> BooleanArray(owner.settings.daysPerWeek)
            1 -> owner.context.resources.displayMetrics.density
            2 -> owner.context.resources.getString(R.string.no_title_label)
            3 -> arrayOfNulls<String>(owner.settings.daysPerWeek)
            // Ids 4, 5 and any id above 6 each build a separate Calendar. An unrecognised
            // timeZoneId gives GMT, as TimeZone.getTimeZone does.
            4, 5 -> Calendar.getInstance(TimeZone.getTimeZone(owner.timeZoneId))
            6 -> MonthEventLayout(0, owner.settings, owner.timeZoneId, owner.isRtl, owner.cellSpacing)
            else -> Calendar.getInstance(TimeZone.getTimeZone(owner.timeZoneId))
        }
}
