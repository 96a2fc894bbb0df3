package app.calendar

import android.content.Context

/** Source of the events shown by the month widgets. */
class EventSource2(val context: Context)
