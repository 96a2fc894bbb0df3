/*
 * Rebuilds the agenda for one widget. It reads per-widget settings, queries events over a window
 * around now, drops unchecked holidays and stores the populated model on the factory. For blur
 * themes whose cached bitmap is missing or stale, it loads a new bitmap, broadcasts the blur
 * update and returns early. Otherwise it schedules an RTC alarm for the next midnight or event
 * boundary and refreshes the list. It reads widget.timezone, so UpdateRunner sets that first.
 */
package agenda.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import app.calendar.model.CalendarAppWidgetModel
import widgetsize.WidgetColorUtils
import util.DeviceCheck
import app.calendar.CalendarUtils
import app.calendar.cache.AlarmCache
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class EventsUpdater(
    private val widget: AgendaRemoteViewsFactory,
) {
    suspend fun update(scope: CoroutineScope) {
        val now = System.currentTimeMillis()
        // Records this update time per widget; the blur check below reads the one before it.
        val lastUpdate = AgendaRemoteViewsFactory.cache[widget.appWidgetId] ?: -1L
        AgendaRemoteViewsFactory.cache[widget.appWidgetId] = now

        // The period is stored per widget under a key formatted with its id, and defaults to 3.
        val widgetPeriod = widget.preferences.getInt(
            "appwidget%d_type"
                .format(widget.appWidgetId),
            3,
        )

        // query window: from one day back to one day past the displayed weeks
        val daysToShow = (widgetPeriod + 1) * 7
        // With the default period 3, daysToShow is (3+1)*7 = 28, so the query runs from one day
        // before now to 29 days after it.
        val startMillis = now - AlarmManager.INTERVAL_DAY
        val endMillis = (daysToShow + 1) * AlarmManager.INTERVAL_DAY + now

        // The calendar selection stays null when unset and is passed to queryEvents as is. The
        // declined-events preference below is global, not per widget.
        val calendarsToDisplay =
            widget.preferences.getString(
                "appwidget%d_calendars_to_display"
                    .format(widget.appWidgetId),
                null,
            )

        val showEmptyDays =
            widget.preferences.getBoolean(
                "appwidget%d_show_empty_days"
                    .format(widget.appWidgetId),
                false,
            )

        val hideDeclined: Boolean =
            widget.preferences.getBoolean(
                "preferences_hide_declined",
                false,
            )

        // Load events in the background
        val repository = widget.eventRepository
        val events =
            withContext(Dispatchers.IO) {
                // The != true test keeps an event when its calendar has no unchecked list (null)
                // or its title is not in that list.
                repository.queryEvents(
                    startMillis,
                    endMillis,
                    hideDeclined,
                    calendarsToDisplay,
                ).filter { event ->
                    // The holidays unchecked in the public-holiday filter are left out.
                    widget.holidayFilter.getUncheckedTitles(event.calendarId)?.contains(event.title) != true
                }
            }

        val mCalendarAppWidgetModel =
            CalendarAppWidgetModel(
                widget.context,
                widget.timezone,
                daysToShow,
            )

        mCalendarAppWidgetModel.populate(
            events,
            widget.timezone,
            showEmptyDays,
        )
        // The model is stored before the blur branch, so the early return still leaves fresh data
        // on the factory.
        widget.agendaData = mCalendarAppWidgetModel

        // blur
        if (widget.widgetConfig.theme >= 5
            && when (widget.widgetConfig.useCustomBackground) {
                // Blur is tried only for theme values of 5 or more. These two cases match
                // BitmapLoader's first null checks: wallpaper blur needs a supported device, and a
                // custom background needs a stored URI.
                false -> DeviceCheck.isSupported()
                true -> widget.widgetConfig.blurBackgroundUri != null
            }
        ) {
            val currentTime = System.currentTimeMillis()
            // A new bitmap is loaded when none is cached. It is also loaded below SDK 33 with
            // wallpaper blur once an hour has passed since the previous update. A first update
            // reads lastUpdate as -1, so it qualifies. Example: if the previous update ran 30
            // minutes ago, only a missing bitmap triggers a load.
            if ((Build.VERSION.SDK_INT < 33 &&
                        widget.widgetConfig.useCustomBackground == false && currentTime - lastUpdate >= AlarmManager.INTERVAL_HOUR) ||
                (AlarmCache.getBitmap(widget.appWidgetId) == null)
            ) {
                // The per-widget flag is set to true before loading. Another update that reaches
                // this check then skips the load and goes on to scheduling.
                val isStarted =
                    AlarmCache.entries[widget.appWidgetId]
                if (isStarted != true) {
                    val width = WidgetColorUtils.getWidgetWidth(
                        widget.context,
                        null,
                        widget.appWidgetId,
                    )

                    val height = WidgetColorUtils.getWidgetHeight(
                        widget.context,
                        null,
                        widget.appWidgetId,
                    )
                    AlarmCache.entries
                        .put(widget.appWidgetId, true)
                    // The widget context serves as BitmapLoader's service argument. The result may
                    // be null, and it is cached as returned.
                    val bitmap = withContext(Dispatchers.IO) {
                        BitmapLoader(
                            widgetConfig = widget.widgetConfig,
                            widgetId = widget.appWidgetId,
                            service = widget.context,
                            widthHint = width,
                            heightHint = height,
                        ).load()
                    }
                    AlarmCache.putBitmap(
                        widget.appWidgetId,
                        bitmap,
                    )
                    // ensureActive throws if the scope was cancelled, so no broadcast goes out
                    // then, although the bitmap is already cached.
                    scope.ensureActive()
                    withContext(Dispatchers.Main) {
                        BlurBroadcaster(widget).broadcast()
                    }
                    // Leaves before alarm scheduling and the list refresh, so the broadcast is
                    // what triggers the redraw.
                    return
                }
            }
        }

        val timezone = widget.timezone
        // Start of today plus one day gives the next local midnight.
        val dateIndex = Calendar.getInstance()
            .apply {
                CalendarUtils.toStartOfDay(this)
                add(Calendar.DAY_OF_MONTH, 1)
            }
        val today = dateIndex.timeInMillis

        // same wall-clock time, taken in the widget's timezone
        dateIndex.apply {
            val year = get(Calendar.YEAR)
            val month = get(Calendar.MONTH)
            val dayOfMonth = get(Calendar.DAY_OF_MONTH)
            val hour = CalendarUtils.getHour(this)
            val minute = CalendarUtils.getMinute(this)
            val second = get(Calendar.SECOND)
            // Example: with the device at UTC+2 and the widget zone at UTC-1, local midnight is
            // 22:00 UTC. The widget-zone midnight is 01:00 UTC, three hours later, so the minimum
            // below keeps the local one.
            timeZone = TimeZone.getTimeZone(timezone)
            set(year, month, dayOfMonth, hour, minute, second)
            set(Calendar.MILLISECOND, 0)
        }

        // Starts at the earlier of the local next midnight and its widget-timezone counterpart.
        var nextMidnightUTC: Long =
            today.coerceAtMost(dateIndex.timeInMillis)

        // the next update is the earliest upcoming start or end of an event
        for (info in mCalendarAppWidgetModel.eventInfos) {
            val startTimeTmp = info.beginTime
            val endTimeTmp = info.endTime

            // An event not yet started offers its begin time, and an event in progress offers its
            // end. Ended events are ignored. Example: at 10:00, an event from 09:00 to 11:00 moves
            // the alarm to 11:00.
            if (now < startTimeTmp) {
                nextMidnightUTC =
                    nextMidnightUTC.coerceAtMost(startTimeTmp)
            } else if (now < endTimeTmp) {
                nextMidnightUTC =
                    nextMidnightUTC.coerceAtMost(endTimeTmp)
            }
        }

        // If the chosen time is already past, the alarm is pushed to six hours from now instead.
        if (nextMidnightUTC < now) {
            // set it to next 6 hours
            nextMidnightUTC = now + 6 * AlarmManager.INTERVAL_HOUR
        }

        val alarmManager =
            widget.context
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val indexUpdate =
            Intent(
                "com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE",
            )

        indexUpdate.setDataAndType(
            CalendarContract.CONTENT_URI,
            "vnd.android.data/update",
        )

        indexUpdate
            .setClass(
                widget.context,
                Class.forName(widget.providerInfo),
            )

        // From Android 12 a mutability flag must be given. Android 14 and up get FLAG_IMMUTABLE,
        // and 12 to 13 get FLAG_MUTABLE.
        val flags =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ->
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_IMMUTABLE

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    PendingIntent.FLAG_UPDATE_CURRENT or
                            PendingIntent.FLAG_MUTABLE

                else -> PendingIntent.FLAG_UPDATE_CURRENT
            }

        // Request code 0 with the same action, data and class yields a matching PendingIntent on
        // every run. The cancel below therefore removes the alarm set by the previous update.
        val pendingUpdate =
            PendingIntent
                .getBroadcast(
                    widget.context,
                    0,
                    indexUpdate,
                    flags,
                )

        alarmManager.cancel(pendingUpdate) // cancel any previous

        // RTC does not wake the device. The broadcast goes out once the device is awake at or
        // after the chosen time.
        alarmManager.set(
            AlarmManager.RTC,
            nextMidnightUTC,
            pendingUpdate,
        )

        widget.skipNextChange = true

        // CacheResetJob switches to Main itself as well, so the list refresh runs on the main
        // thread either way.
        withContext(Dispatchers.Main) {
            CacheResetJob(
                widget,
            ).reset()
        }
    }
}
