/*
 * Turns a loaded event list into the settings preview. It fills a CalendarAppWidgetModel with the
 * events, the settings time zone and the theme's empty-day choice. It stores that model on the
 * widget state, then attaches a new AgendaAdapter to the preview list.
 */
package app.widget.settings2

import app.calendar.ListEvent
import app.calendar.model.CalendarAppWidgetModel
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Rebuilds the preview list from loaded events and does nothing while widgetState is null.
 */
class CalendarListCallback(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val layoutMode: Int,
) : kotlin.jvm.functions.Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        // Unchecked cast: the argument must be a List<ListEvent>.
        val calendarExtended = p1 as List<ListEvent>
        val activity = activity
        val holder = activity.widgetState
        if (holder != null) {
            val showEmptyDays = activity.currentTheme.showEmptyDays
            val context = holder.context
            val timeZone = activity.settings.getTimeZone()
            val model = CalendarAppWidgetModel(context, timeZone, layoutMode)
            model.populate(calendarExtended, timeZone, showEmptyDays)
            holder.agendaData = model
            // The widget state's context must be the settings activity itself, or this cast
            // throws.
            val base = context as CalendarListWidgetSettingsActivityBase
            // Without a binding the model is still stored, but no adapter is attached.
            if (base.binding != null) {
                base.eventsAdapter = AgendaAdapter(base, base)
                base.binding!!.preview.eventsList.adapter = base.eventsAdapter
            }
        }
    }
}
