package app.calendar

import android.content.Context

/** Source of the events shown by the list widget. */
class EventSource(val context: Context)
