package app.widget.settings2

import app.calendar.CalendarEvent
import app.calendar.ListEvent
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import app.locator.ServiceLocator
import app.time.DateRange
import java.util.Calendar

class DayAndWeekLoadCallback(
    @JvmField val `$this`: DayAndWeekWidgetSettingsActivityBase,
    @JvmField val `$startAndEndTime`: DateRange<Calendar, Calendar>
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        // A null value leaves events null. A value that is not a List throws here. The view
        // model's rows become the event instances the week view draws.
        val events = (value as List<ListEvent>?)?.map {
            CalendarEvent(
                id = it.rowId.toLong(), eventId = it.eventId, title = it.title, location = it.location,
                startMillis = it.start, endMillis = it.end, startDay = it.startDay, endDay = it.endDay,
                isAllDay = it.allDay, color = it.color, selfAttendeeStatus = it.selfStatus,
            )
        }
        this.`$this`.events = events
        // If filterDuplicates returns null, events become null. Otherwise only CalendarEvent items
        // are kept.
        if (this.`$this`.currentTheme.filterDuplicateEvents) {
            this.`$this`.events = ServiceLocator.filterDuplicates(events)
        }
        // The date range is set before the events, and the preview refreshes only after both are
        // in place.
        this.`$this`.dayAndWeekModelCoordinator.setDateRange(this.`$startAndEndTime`)
        this.`$this`.dayAndWeekModelCoordinator.setEvents(this.`$this`.events)
        this.`$this`.refreshPreview()
    }
}
