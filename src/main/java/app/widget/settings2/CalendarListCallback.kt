package app.widget.settings2

import android.widget.ListView
import app.calendar.model.CalendarAppWidgetModel
import app.calendar.model.CalendarExtended
import app.common.TimeZoneUtils
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Rebuilds the preview list from loaded events and does nothing while previewHolder is null.
 */
class CalendarListCallback(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val layoutMode: Int,
) : kotlin.jvm.functions.Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        // Unchecked cast: the argument must be a List<CalendarExtended>.
        val calendarExtended = p1 as List<CalendarExtended>
        val activity = activity
        val holder = activity.previewHolder
        if (holder != null) {
            val showEmptyDays = activity.currentTheme.showEmptyDays
            val context = holder.context
            val timeZone = TimeZoneUtils.getTimeZone(context, holder.settings)
            val model = CalendarAppWidgetModel(context, timeZone, layoutMode)
            model.buildFromEvents(calendarExtended, timeZone, showEmptyDays)
            holder.model = model
            // The holder's context must be the settings activity or this cast throws.
            val base = context as CalendarListWidgetSettingsActivityBase
            // The adapter is replaced only while the view binding exists.
            if (base.binding != null) {
                base.listAdapter = CalendarListPreviewAdapter(base, base)
                (base.binding!!.previewLayout.listView as ListView).adapter = base.listAdapter
            }
        }
    }
}
