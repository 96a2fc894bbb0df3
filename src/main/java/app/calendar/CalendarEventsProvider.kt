package app.calendar

import android.content.Context
import android.content.SharedPreferences
import app.data.TimeZoneSource

/** Events of the holiday calendars and the titles the user filtered out of them. */
class CalendarEventsProvider(val context: Context, val preferences: SharedPreferences, val timeZoneSource: TimeZoneSource) {
    /**
     * The holiday titles unchecked in the public-holiday filter for [calendarId], stored joined by
     * "::" under "filter_holidays::<calendarId>"; null when none are.
     */
    fun getUncheckedTitles(calendarId: Long): Set<String>? =
        preferences.getString("filter_holidays::$calendarId", null)?.split("::")?.toSet()
}
