package app.widget.settings2

import app.calendar.CalendarEvent
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import model.DateRange
import util.ServiceLocator

class DayAndWeekLoadCallback(
    @JvmField val `$this`: DayAndWeekWidgetSettingsActivityBase,
    @JvmField val `$startAndEndTime`: DateRange
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        // A null value leaves events null. A value that is not a List throws here.
        val events = value as List<CalendarEvent>?
        this.`$this`.events = events
        // If filterDuplicates returns null, events become null. Otherwise only CalendarEvent items
        // are kept.
        if (this.`$this`.currentTheme().filterDuplicateEvents) {
            this.`$this`.events = ServiceLocator.filterDuplicates(
                null,
                events
            )?.filterIsInstance(CalendarEvent::class.java)
        }
        // The date range is set before the events, and the preview refreshes only after both are
        // in place.
        this.`$this`.dayAndWeekModelCoordinator.setDateRange(this.`$startAndEndTime`)
        this.`$this`.dayAndWeekModelCoordinator.setEvents(this.`$this`.events)
        this.`$this`.refreshPreview()
    }
}
