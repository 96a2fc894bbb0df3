/*
 * Works on the RemoteViews, intents, selection and timezone held in the controller's
 * dayAndWeekWidgetVO. When showCurrentTime is true, it sets colors, visible rows and background
 * layers, renders a bitmap through the renderer and pushes the views to AppWidgetManager.
 * Otherwise it decides whether the selected day has visible events and picks an action from the
 * widget's tap preferences. Both paths end by replacing the pending refresh alarm.
 */
package app.print

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import app.calendar.cache.AlarmCache
import app.calendar.CalendarUtils
import com.jalvivex.widgets.presentation.R
import kotlinx.coroutines.CoroutineScope
import app.calendar.theme.ThemeColors
import settings.AppPreferences
import java.util.Calendar
import java.util.TimeZone

// Hides the loading indicator, then either redraws the widget or handles a tap on the
// selected day, and finally schedules the next daily refresh alarm.
class WidgetUpdateCoroutine(val controller: DayWidget) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val state = controller.dayAndWeekWidgetVO
        val interactiveRemoteViews = state.interactiveRemoteViews
        val context = controller.context
        val preferences = AppPreferences.getPreferences(context)
        // Together with the else branch below, R.id.loader is hidden for every palette value,
        // including −1 when nothing is stored. Palettes 0–15 also hide their own numbered loader.
        val palette = preferences.getInt("preferences_app_palette_theme", -1)
        if (palette != -1) {
            interactiveRemoteViews.setViewVisibility(R.id.loader, View.GONE)
        }
        when (palette) {
            0 -> interactiveRemoteViews.setViewVisibility(R.id.loader0, View.GONE)
            1 -> interactiveRemoteViews.setViewVisibility(R.id.loader1, View.GONE)
            2 -> interactiveRemoteViews.setViewVisibility(R.id.loader2, View.GONE)
            3 -> interactiveRemoteViews.setViewVisibility(R.id.loader3, View.GONE)
            4 -> interactiveRemoteViews.setViewVisibility(R.id.loader4, View.GONE)
            5 -> interactiveRemoteViews.setViewVisibility(R.id.loader5, View.GONE)
            6 -> interactiveRemoteViews.setViewVisibility(R.id.loader6, View.GONE)
            7 -> interactiveRemoteViews.setViewVisibility(R.id.loader7, View.GONE)
            8 -> interactiveRemoteViews.setViewVisibility(R.id.loader8, View.GONE)
            9 -> interactiveRemoteViews.setViewVisibility(R.id.loader9, View.GONE)
            10 -> interactiveRemoteViews.setViewVisibility(R.id.loader10, View.GONE)
            11 -> interactiveRemoteViews.setViewVisibility(R.id.loader11, View.GONE)
            12 -> interactiveRemoteViews.setViewVisibility(R.id.loader12, View.GONE)
            13 -> interactiveRemoteViews.setViewVisibility(R.id.loader13, View.GONE)
            14 -> interactiveRemoteViews.setViewVisibility(R.id.loader14, View.GONE)
            15 -> interactiveRemoteViews.setViewVisibility(R.id.loader15, View.GONE)
            else -> interactiveRemoteViews.setViewVisibility(R.id.loader, View.GONE)
        }

        // The bitmap is cached per widget id. Only skins 5 and 6 below place it in R.id.bg.
        val background = AlarmCache.getBitmap(controller.appWidgetId)
        val redraw = controller.showCurrentTime
        val appWidgetId = controller.appWidgetId
        val theme = controller.theme
        val renderer = controller.renderer
        if (redraw) {
            val remoteViews = state.interactiveRemoteViews
            // The renderer's size is set before the bitmap is created and before renderer.draw.
            // Bitmap.createBitmap throws if either dimension is zero or negative.
            renderer.width = controller.width
            renderer.height = controller.contentHeight
            val bitmap = Bitmap.createBitmap(renderer.width, renderer.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(0)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val darkHeader = renderer.settings.scheme == 1
            val skin = theme.theme
            var textColor: Int
            // Skins 1 and 6 get white text and other non-zero skins get black. Skin 0 takes
            // textColors by theme.scheme, and any scheme of 2 or more falls back to index 1.
            if (skin != 0) {
                textColor = if (skin != 1 && skin != 6) Color.BLACK else Color.WHITE
            } else {
                val textColors = ThemeColors.textColors
                val scheme = theme.scheme
                textColor = if (scheme < 2) textColors[scheme] else textColors[1]
            }
            val headerColors = ThemeColors.headerColors
            var headerColor = if (darkHeader) headerColors[1] else headerColors[0]
            // Int.MIN_VALUE marks an unset custom color. A set headerColor replaces the
            // scheme-based header color, and a set headerTextColor replaces the color used for the
            // title and the four header buttons.
            if (theme.headerColor != Int.MIN_VALUE) {
                headerColor = theme.headerColor
            }
            if (theme.headerTextColor != Int.MIN_VALUE) {
                textColor = theme.headerTextColor
            }
            remoteViews.setTextColor(R.id.title, textColor)

            // With n days below 7, rows one through n−1 are shown and the rest up to six are
            // hidden; for example, 4 shows one, two and three. R.id.zero is left as it was. A
            // count of 0 or less changes nothing, and 7 or more shows all seven rows.
            val rowCount = theme.numOfDays
            if (rowCount < 7) {
                when (rowCount) {
                    1 -> {
                        remoteViews.setViewVisibility(R.id.one, View.GONE)
                        remoteViews.setViewVisibility(R.id.two, View.GONE)
                        remoteViews.setViewVisibility(R.id.three, View.GONE)
                        remoteViews.setViewVisibility(R.id.four, View.GONE)
                        remoteViews.setViewVisibility(R.id.five, View.GONE)
                        remoteViews.setViewVisibility(R.id.six, View.GONE)
                    }
                    2 -> {
                        remoteViews.setViewVisibility(R.id.one, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.two, View.GONE)
                        remoteViews.setViewVisibility(R.id.three, View.GONE)
                        remoteViews.setViewVisibility(R.id.four, View.GONE)
                        remoteViews.setViewVisibility(R.id.five, View.GONE)
                        remoteViews.setViewVisibility(R.id.six, View.GONE)
                    }
                    3 -> {
                        remoteViews.setViewVisibility(R.id.one, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.two, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.three, View.GONE)
                        remoteViews.setViewVisibility(R.id.four, View.GONE)
                        remoteViews.setViewVisibility(R.id.five, View.GONE)
                        remoteViews.setViewVisibility(R.id.six, View.GONE)
                    }
                    4 -> {
                        remoteViews.setViewVisibility(R.id.one, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.two, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.three, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.four, View.GONE)
                        remoteViews.setViewVisibility(R.id.five, View.GONE)
                        remoteViews.setViewVisibility(R.id.six, View.GONE)
                    }
                    5 -> {
                        remoteViews.setViewVisibility(R.id.one, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.two, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.three, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.four, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.five, View.GONE)
                        remoteViews.setViewVisibility(R.id.six, View.GONE)
                    }
                    6 -> {
                        remoteViews.setViewVisibility(R.id.one, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.two, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.three, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.four, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.five, View.VISIBLE)
                        remoteViews.setViewVisibility(R.id.six, View.GONE)
                    }
                    else -> {}
                }
            } else {
                remoteViews.setViewVisibility(R.id.zero, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.one, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.two, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.three, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.four, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.five, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.six, View.VISIBLE)
            }

            // theme.alpha is subtracted from full opacity, so 0 gives 255 (opaque) and 55 gives
            // 200.
            val alpha = 255 - theme.alpha
            remoteViews.setViewVisibility(R.id.prev, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.next, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.today, View.VISIBLE)
            remoteViews.setViewVisibility(R.id.setting, View.VISIBLE)
            remoteViews.setInt(R.id.prev, "setColorFilter", textColor)
            remoteViews.setInt(R.id.next, "setColorFilter", textColor)
            remoteViews.setInt(R.id.today, "setColorFilter", textColor)
            remoteViews.setInt(R.id.setting, "setColorFilter", textColor)
            // The header tint and alpha are set for every skin, but headerBg is shown only for
            // skin 0.
            remoteViews.setInt(R.id.headerBg, "setColorFilter", headerColor)
            remoteViews.setInt(R.id.headerBg, "setAlpha", alpha)
            // Skin 0 shows only the tinted header, skins 1–4 show a drawable background, and skins
            // 5 and up show the background plus an overlay. A negative skin matches no branch and
            // leaves every visibility unchanged.
            if (skin == 0) {
                remoteViews.setViewVisibility(R.id.headerBg, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.bg, View.GONE)
                remoteViews.setViewVisibility(R.id.skin, View.GONE)
            } else if (skin >= 1 && skin < 5) {
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE)
                remoteViews.setViewVisibility(R.id.skin, View.GONE)
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE)
                remoteViews.setInt(R.id.bg, "setAlpha", alpha)
            } else if (skin >= 5) {
                remoteViews.setViewVisibility(R.id.headerBg, View.GONE)
                remoteViews.setViewVisibility(R.id.bg, View.VISIBLE)
                remoteViews.setViewVisibility(R.id.skin, View.VISIBLE)
                remoteViews.setInt(R.id.bg, "setAlpha", alpha)
                remoteViews.setInt(R.id.skin, "setAlpha", alpha)
            }
            // large picks the double-line drawable. Skins 5 and 6 put the cached bitmap under the
            // overlay, and skins above 6 get no image here.
            val doubleLine = controller.large
            when (skin) {
                1 -> remoteViews.setImageViewResource(R.id.bg, if (doubleLine) R.drawable.darkness_double_line else R.drawable.darkness)
                2 -> remoteViews.setImageViewResource(R.id.bg, if (doubleLine) R.drawable.brightness_double_line else R.drawable.brightness)
                3 -> remoteViews.setImageViewResource(R.id.bg, if (doubleLine) R.drawable.modern_double_line else R.drawable.modern)
                4 -> remoteViews.setImageViewResource(R.id.bg, if (doubleLine) R.drawable.classic_double_line else R.drawable.classic)
                5 -> {
                    remoteViews.setImageViewBitmap(R.id.bg, background)
                    remoteViews.setImageViewResource(R.id.skin, if (doubleLine) R.drawable.translucent_double_line else R.drawable.translucent)
                }
                6 -> {
                    remoteViews.setImageViewBitmap(R.id.bg, background)
                    remoteViews.setImageViewResource(R.id.skin, if (doubleLine) R.drawable.translucent_dark_double_line else R.drawable.translucent_dark)
                }
                else -> {}
            }
            // The renderer draws only after all view settings are made. updateAppWidget then
            // pushes the whole RemoteViews, image included, for this widget id.
            renderer.draw(canvas)
            remoteViews.setImageViewBitmap(R.id.image, bitmap)
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        } else {
            // The selected time is read in the widget's timezone and turned into a Julian day,
            // which is compared with each event's startDay and endDay.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone(state.timezone))
            val selectedTime = controller.selectedTime
            calendar.timeInMillis = selectedTime
            val events = controller.events
            // A day counts as empty unless an event on it is visible within the theme's hour range.
            val isEmptyDay = run emptyCheck@{
                // Null events leave the day empty. Only events spanning the day are considered,
                // and an all-day event always makes the day non-empty.
                if (events != null) {
                    val julianDay = CalendarUtils.getJulianDay(calendar)
                    val eventCalendar = Calendar.getInstance(TimeZone.getTimeZone(state.timezone))
                    for (event in events) {
                        if (event.startDay <= julianDay && event.endDay >= julianDay) {
                            if (!event.isAllDay) {
                                // The hour filter applies when mode is 0 or any value other than 1
                                // and 2. It also applies when mode is 1 and the event lasts under
                                // 86,400,000 ms, or when mode is 2 and the event starts and ends
                                // on the same day. It further needs showVisibleHoursOnly and a
                                // start or end hour other than 0. Timed events failing this test
                                // count without an hour check.
                                val mode = theme.timedEventAsAlldayCondition
                                if ((mode == 0 || (if (mode != 1) mode != 2 || event.endDay - event.startDay <= 0 else event.endMillis - event.startMillis < 86400000L))
                                    && theme.showVisibleHoursOnly && (theme.startHour != 0 || theme.endHour != 0)
                                ) {
                                    // On its last day, an event is skipped if it ends before the
                                    // renderer's start hour, or exactly on it with minute 0. With
                                    // a start hour of 8, an event ending at 08:00 is skipped but
                                    // one ending at 08:15 counts.
                                    if (event.endDay == julianDay) {
                                        eventCalendar.timeInMillis = event.endMillis
                                        val endHour = CalendarUtils.endHourOf(eventCalendar, event.endMillis - event.startMillis)
                                        val startHour = renderer.settings.startHour
                                        if (endHour < startHour || endHour == startHour && CalendarUtils.getMinute(eventCalendar) == 0) {
                                            continue
                                        }
                                    }
                                    if (event.startDay == julianDay) {
                                        eventCalendar.timeInMillis = event.startMillis
                                        val rendererTheme = renderer.settings
                                        var endHour = rendererTheme.endHour
                                        // An end of 0:00 is treated as 24, so an event starting at
                                        // 23:00 still counts.
                                        if (endHour == 0 && rendererTheme.endMinute == 0) {
                                            endHour = 24
                                        }
                                        if (CalendarUtils.getHour(eventCalendar) >= endHour) {
                                            continue
                                        }
                                    }
                                }
                            }
                            // The first qualifying event marks the day as not empty and ends the
                            // check.
                            return@emptyCheck false
                        }
                    }
                }
                true
            }

            // Tap actions are stored per widget; for example, widget 12 reads
            // appwidget12_event_day_tap_action. Both actions default to 0.
            val eventTapKey = String.format("appwidget%d_event_day_tap_action", appWidgetId)
            val widgetPreferences = controller.prefs
            val eventTapAction = widgetPreferences.getInt(eventTapKey, 0)
            val emptyTapKey = String.format("appwidget%d_empty_day_tap_action", appWidgetId)
            val emptyTapAction = widgetPreferences.getInt(emptyTapKey, 0)
            // An event is inserted when the day has events and the event action is 2, or when the
            // day is empty and the empty action is 0. An empty day opens the day on action 1 and
            // does nothing on other actions. A day with events opens details on action 1, opens
            // the day on 0, and does nothing on any other action.
            if (!isEmptyDay && eventTapAction == 2 || isEmptyDay && emptyTapAction == 0) {
                // When state already holds an insert intent, it is changed in place, so the
                // action, flags and extras set here stay on it.
                val insertIntent = state.insertIntent ?: Intent()
                insertIntent.action = Intent.ACTION_INSERT
                insertIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val allDay = state.selection.isAllDay()
                // For an all-day selection, the start calendar is converted in place before any
                // time is read. beginTime, endTime and duration below therefore all use the
                // converted start, and endTime equals beginTime.
                if (allDay) {
                    val selectionCalendar = state.selection.eventStartCalendar
                    val startMillis = state.selection.getStartTimeInMillis()
                    val timeZoneId = state.selection.eventStartCalendar.timeZone.id
                    val converted = CalendarUtils.convertTime(selectionCalendar, startMillis, timeZoneId)
                    state.selection.eventStartCalendar.timeInMillis = converted
                }
                insertIntent.putExtra("beginTime", state.selection.getStartTimeInMillis())
                if (allDay) {
                    insertIntent.putExtra("endTime", state.selection.getStartTimeInMillis())
                } else {
                    insertIntent.putExtra("endTime", state.selection.getEndTimeInMillis())
                }
                insertIntent.putExtra("allDay", state.selection.isAllDay())
                insertIntent.putExtra("appWidgetId", appWidgetId)
                val duration = state.selection.getEndTimeInMillis() - state.selection.getStartTimeInMillis()
                insertIntent.putExtra("duration", duration)
                insertIntent.type = "vnd.android.cursor.item/event"
                insertIntent.putExtra("launchedFromWidget", true)
                // Any exception from starting the activity is caught and dropped, so the alarm
                // below is still set.
                try {
                    context.startActivity(insertIntent)
                } catch (e: Exception) {
                }
            } else if (isEmptyDay) {
                if (emptyTapAction == 1) {
                    controller.openDay()
                }
            } else if (eventTapAction != 0) {
                if (eventTapAction == 1) {
                    // The detail intent from state is changed in place, getting the widget id and
                    // the selected time.
                    val detailIntent = state.detailIntent
                    detailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    detailIntent.putExtra("appWidgetId", appWidgetId)
                    detailIntent.putExtra("selectedTime", selectedTime)
                    context.startActivity(detailIntent)
                }
            } else {
                controller.openDay()
            }
        }

        // This runs after either branch, so every invocation reschedules the refresh. The trigger
        // is built in the widget's timezone from the current time.
        val timezone = state.timezone
        val nextRefresh = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        nextRefresh.timeInMillis = System.currentTimeMillis()
        CalendarUtils.toStartOfDay(nextRefresh)
        CalendarUtils.addDay(nextRefresh)
        val triggerAtMillis = nextRefresh.timeInMillis
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling first drops any pending alarm for this PendingIntent before RTC_WAKEUP sets
        // it again on wall-clock time. alarmIntent must be non-null, since `!!` throws otherwise.
        alarmManager.cancel(state.alarmIntent)
        val alarmIntent = state.alarmIntent
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, alarmIntent!!)
    }
}
