package app.data

import java.util.TimeZone

/** The time zone the widgets draw in: the device's. */
class TimeZoneSource {
    fun getTimeZone(): String = TimeZone.getDefault().id
}
