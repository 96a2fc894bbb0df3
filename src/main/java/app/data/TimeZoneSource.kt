package app.data

import java.util.TimeZone

/** The time zone the widgets draw in. */
class TimeZoneSource {
    /** The id of the device's time zone; [onChange], a refresh for when it changes, is not called. */
    fun getTimeZoneId(onChange: Runnable?): String = TimeZone.getDefault().id
}
