package app.calendar.data

import android.content.Context

/** Reads the calendars of the device's calendar provider. */
class CalendarRepository(val context: Context)
