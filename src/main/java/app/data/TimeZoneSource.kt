package app.data

import java.util.TimeZone

/** The time zone the widgets draw in: the device's. */
class TimeZoneSource {
    fun getTimeZone(): String = TimeZone.getDefault().id

    /** The same zone's id; [onChange], a refresh for when it changes, is not called. */
    fun getTimeZoneId(onChange: Runnable?): String = getTimeZone()
}
