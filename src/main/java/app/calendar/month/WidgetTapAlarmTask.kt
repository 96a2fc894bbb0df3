/*
 * Runs as the last update step. With the small layout it only re-renders. Otherwise it checks
 * whether the selected day has a visible entry and uses the per-widget tap preferences to pick an
 * action. In every case it then reschedules the update alarm for the next midnight in the widget's
 * timezone.
 */
package app.calendar.month

import android.app.AlarmManager
import android.content.Intent
import app.calendar.cache.AlarmCache
import app.calendar.CalendarUtils
import app.calendar.widget.WidgetUpdater
import java.util.Calendar
import java.util.TimeZone

class WidgetTapAlarmTask(private val widget: MonthWidgetRenderer) {
    fun run() {
        val c = Calendar.getInstance(TimeZone.getTimeZone(widget.timezone))
        c.timeInMillis = if (widget.viewStart == -1L) System.currentTimeMillis() else widget.viewStart

        val bitmap = AlarmCache.getBitmap(widget.widgetId)
        widget.applyTheme(widget.smallWidgetViews, bitmap)

        val widgetVO = widget.monthWidgetVO
        val context = widget.context
        val intents = widgetVO.intents

        if (widgetVO.useSmallLayout) {
            widget.renderAndPushUpdate(widget.context, widget.coordinator, c, widget.smallWidgetViews,
                widget.appWidgetManager, widget.widgetId, false)
        } else {
            val selCal = Calendar.getInstance(TimeZone.getTimeZone(widget.timezone))
            selCal.timeInMillis = widget.selectedTime
            var isEmpty = true
            val entries = widget.entries
            if (entries != null) {
                // An entry covers the day when the julian day lies within startDay..endDay, both
                // ends included.
                val julianDay = CalendarUtils.getJulianDay(selCal)
                val calendar = Calendar.getInstance(TimeZone.getTimeZone(widget.timezone))
                for (entry in entries) {
                    if (entry.startDay <= julianDay && entry.endDay >= julianDay) {
                        val suc = widget.scopeLazy.value

                        // Only all-day entries can be skipped as dismissed; timed entries always
                        // go on to the hour check.
                        if (!(entry.isAllDay && suc.dismissedEvents[entry.calendarId]?.contains(entry.id) == true)) {
                            val settings = widget.coordinator.settings
                            val entryEnabled = entry.isAllDay || !settings.showVisibleHoursOnly
                            // Timed entries only count when they overlap the configured hours.
                            if (!entryEnabled) {
                                if (entry.endDay == julianDay) {
                                    calendar.timeInMillis = entry.endMillis
                                    val dayOffset = CalendarUtils.endHourOf(calendar, entry.endMillis - entry.startMillis)
                                    val startHour = settings.startHour
                                    // An entry ending that day is skipped when its end is at or
                                    // before the start time. With a start of 8:00, an end hour of
                                    // 8 and minute 0 is skipped, while minute 1 counts.
                                    if (dayOffset < startHour || (dayOffset == startHour && CalendarUtils.getMinute(calendar) <= settings.startMinute)) {
                                        continue
                                    }
                                }
                                if (entry.startDay == julianDay) {
                                    calendar.timeInMillis = entry.startMillis
                                    val endHour: Int = settings.endHour
                                    // An entry starting that day is skipped when it starts at or
                                    // after the end time. With an end of 20:00, a 20:00 start is
                                    // skipped and 19:59 counts.
                                    if (CalendarUtils.getHour(calendar) > endHour || (CalendarUtils.getHour(calendar) == endHour && CalendarUtils.getMinute(calendar) >= settings.endMinute)) {
                                        continue
                                    }
                                }
                            }
                            // One visible entry is enough, so the search stops here.
                            isEmpty = false
                            break
                        }
                    }
                }
            }

            val prefs = widget.preferences
            val wId = widget.widgetId
            val eventTap = prefs.getInt(String.format("appwidget%d_event_day_tap_action", wId), 0)
            val emptyTap = prefs.getInt(String.format("appwidget%d_empty_day_tap_action", wId), 0)

            // A new-event insert opens when the day has entries and eventTap is 2, or is empty and
            // emptyTap is 0. For an empty day, emptyTap 1 opens the calendar. For a day with
            // entries, eventTap 0 opens the calendar and 1 opens the popup. Any other value does
            // nothing.
            val openEvent = !isEmpty && eventTap == 2
            val openEmpty = isEmpty && emptyTap == 0
            if (!openEvent && !openEmpty) {
                if (isEmpty) {
                    if (emptyTap == 1) {
                        widget.openCalendar()
                    }
                } else if (eventTap == 0) {
                    widget.openCalendar()
                } else if (eventTap == 1) {
                    // Throws if popupIntent is null.
                    val popupIntent = intents.popupIntent!!
                    popupIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    popupIntent.putExtra("appWidgetId", wId)
                    popupIntent.putExtra("selectedTime", widget.selectedTime)
                    context.startActivity(popupIntent)
                }
            } else {
                val eventIntent = intents.newEventIntent ?: Intent()
                eventIntent.action = "android.intent.action.INSERT"
                eventIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                eventIntent.putExtra("launchedFromWidget", true)
                // Reading value only initializes the lazy; the result is discarded.
                widget.densityLazy.value
                val eventTime = widgetVO.timeRange.newEventTime
                eventIntent.putExtra("beginTime", eventTime.getStartTimeInMillis())
                eventIntent.putExtra("endTime", eventTime.getEndTimeInMillis())
                eventIntent.putExtra("allDay", eventTime.isAllDay())
                eventIntent.putExtra("appWidgetId", wId)
                // Duration is end minus start, so 9:00 to 10:00 gives 3600000 ms.
                eventIntent.putExtra("duration", eventTime.getEndTimeInMillis() - eventTime.getStartTimeInMillis())
                eventIntent.type = "vnd.android.cursor.item/event"
                // Any failure to start the activity, such as no handler, is ignored.
                try {
                    context.startActivity(eventIntent)
                } catch (_: Exception) {
                }
            }
        }

        val calendar2 = Calendar.getInstance(TimeZone.getTimeZone(widget.timezone))
        calendar2.timeInMillis = System.currentTimeMillis()
        // Clearing the time and adding one day gives the next midnight in the widget's timezone.
        CalendarUtils.clearTime(calendar2)
        CalendarUtils.clearSeconds(calendar2)
        calendar2.add(Calendar.DAY_OF_MONTH, 1)
        var nextMidnight = calendar2.timeInMillis
        val currentTimeMillis = System.currentTimeMillis()
        // Fall back to six hours from now if the computed time has already passed.
        if (nextMidnight < currentTimeMillis) {
            nextMidnight = currentTimeMillis + 21600000L
        }

        val alarmManager = context.getSystemService("alarm") as AlarmManager
        // Cancelling first leaves only one pending update. Type 0 is RTC_WAKEUP, which uses
        // wall-clock time.
        alarmManager.cancel(intents.updatePendingIntent)
        alarmManager.set(0, nextMidnight, intents.updatePendingIntent)
    }
}
