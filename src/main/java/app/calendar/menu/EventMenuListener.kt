/*
 * Turns a popup-menu choice on a calendar event into a Calendar Provider intent. The edit item
 * opens the stored event for editing. The create item opens a new-event screen prefilled from the
 * template's start and duration. The caller must assign eventData, template and context before any
 * click, and while eventData is null every click is ignored. After launching an intent the
 * listener finishes the host activity, so the menu acts as a one-shot chooser.
 */
package app.calendar.menu

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.provider.CalendarContract.EXTRA_EVENT_ALL_DAY
import android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME
import android.provider.CalendarContract.EXTRA_EVENT_END_TIME
import android.view.MenuItem
import android.widget.PopupMenu
import app.calendar.CalendarEvent
import app.calendar.EventTime
import app.calendar.NewEventParams
import com.jalvivex.widgets.presentation.R

class EventMenuListener : PopupMenu.OnMenuItemClickListener {
    /**
     * Event the menu acts on; its id, start, end and all-day flag feed the edit intent, and it
     * must be non-null even for the create item.
     */
    @JvmField var eventData: CalendarEvent? = null
    /**
     * Start, duration and time zone for a new event; when null, the create item launches nothing
     * but still reports the click as handled.
     */
    @JvmField var template: NewEventParams? = null
    @JvmField var context: Context? = null

    override fun onMenuItemClick(item: MenuItem): Boolean {
        eventData?.let {
            val itemId = item.itemId
            val eventId = it.eventId
            val beginTime = it.startMillis
            val endTime = it.endMillis
            val isAllDay = it.isAllDay

            return when (itemId) {
                R.id.action_edit -> {
                    val eventIntent = Intent(
                        Intent.ACTION_EDIT,
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
                    ).apply {
                        putExtra(EXTRA_EVENT_BEGIN_TIME, beginTime)
                        putExtra(EXTRA_EVENT_END_TIME, endTime)
                        putExtra(EXTRA_EVENT_ALL_DAY, isAllDay)
                    }
                    context?.startActivity(eventIntent)
                    // The cast requires context to be an Activity or null; finishing it after
                    // startActivity closes the host once the editor has been launched.
                    val activity = (context as Activity?)
                    activity?.finish()
                    true
                }
                R.id.action_create_event -> {
                    val intent = Intent()
                    template?.let { selectedTime ->
                        val time = EventTime().apply {
                            setEventTime(
                                selectedTime.duration,
                                selectedTime.startTimeInMillis,
                                selectedTime.timezone
                            )
                        }

                        intent.apply {
                            action = Intent.ACTION_INSERT
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            putExtra(EXTRA_EVENT_BEGIN_TIME, time.getStartTimeInMillis())
                            putExtra(EXTRA_EVENT_END_TIME, time.getEndTimeInMillis())
                            putExtra(EXTRA_EVENT_ALL_DAY, false)
                            type = "vnd.android.cursor.item/event"
                        }
                        context?.startActivity(intent)
                        val activity = (context as Activity?)
                        activity?.finish()
                    }

                    true
                }
                else -> true
            }
        }
        return true
    }
}
