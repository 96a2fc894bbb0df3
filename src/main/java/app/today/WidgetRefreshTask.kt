/*
 * Refreshes every instance of the configured widget provider with a freshly drawn today icon, then
 * schedules the next refresh broadcast. refresh loads the pending events on the IO dispatcher and
 * stores them on the shared TodayWidgetState. It then switches to the main dispatcher, where each
 * widget ID gets its own drawing, built with that widget's stored scale, bubble, offset and alpha
 * settings. The alarm time is the earliest of the next midnight, the next event start and the end
 * of any running event.
 */
package app.today

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.view.View
import android.widget.RemoteViews
import app.calendar.CalendarUtils
import com.jalvivex.widgets.presentation.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import widgetsize.WidgetColorUtils

internal class WidgetRefreshTask(private val widgetConfig: TodayWidgetState) {
    suspend fun refresh() {
        // Loading happens off the main thread. Views and alarms are handled only after the switch
        // to Main below.
        val pendingEvents = withContext(Dispatchers.IO) {
            TodayEventsLoader(widgetConfig).load()
        }
        widgetConfig.pendingEvents = pendingEvents

        // Reads the list back from the shared state, so events is whatever pendingEvents holds
        // after the assignment.
        val events = widgetConfig.pendingEvents

        withContext(Dispatchers.Main) {
            val context = widgetConfig.settings
            // widgetProvider holds a class name. Class.forName throws if that class cannot be
            // found.
            val name = ComponentName(context, Class.forName(widgetConfig.widgetProvider))
            val manager = AppWidgetManager.getInstance(context)
            val widgetIds = manager.getAppWidgetIds(name)

            val firstEvent = null
            val timeZone = widgetConfig.timeZoneData.getTimeZoneId(firstEvent)

            // A null list counts as zero events, so no bubble is drawn.
            val eventCount = events?.size ?: 0

            widgetIds.forEach { appWidgetId ->
                val view = RemoteViews(context.packageName, R.layout.calendar_today_widget_advanced)
                view.setViewVisibility(R.id.loading, View.GONE)

                // The clock is read once per widget and used both for the day number and for the
                // event comparisons below.
                val now = System.currentTimeMillis()
                var calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
                calendar.timeInMillis = now

                val todayIconDrawer = TodayIconDrawer()
                // Each setting is stored under a key holding the widget ID, so every instance
                // keeps its own values. The defaults match TodayIconDrawer's own.
                val keyScale = "appwidget%d_today_scale".format(appWidgetId)
                val keyBubbleScale = "appwidget%d_today_bubble_scale".format(appWidgetId)
                val keyYOffset = "appwidget%d_today_y_offset".format(appWidgetId)
                val keyWidgetAlpha = "appwidget%d_today_widget_alpha".format(appWidgetId)

                todayIconDrawer.scalePercent =
                    widgetConfig.sharedPreferences.getInt(keyScale, 80)

                todayIconDrawer.bubbleScalePercent =
                    widgetConfig.sharedPreferences.getInt(keyBubbleScale, 80)

                todayIconDrawer.offsetY =
                    widgetConfig.sharedPreferences.getInt(keyYOffset, 0)

                var alpha = widgetConfig.sharedPreferences.getInt(keyWidgetAlpha, 0)
                // The stored value is a transparency, so 0 gives a fully opaque 255 and 100 gives
                // 155.
                alpha = 255 - alpha

                val width = WidgetColorUtils.getWidgetWidth(context, null, appWidgetId)
                val height = WidgetColorUtils.getWidgetHeight(context, null, appWidgetId)

                val bitmap = Bitmap.createBitmap(
                    width,
                    height, Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.TRANSPARENT)
                todayIconDrawer.draw(
                    context,
                    canvas,
                    width,
                    height,
                    eventCount,
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                view.setImageViewBitmap(R.id.calendar, bitmap)
                // Calls the image view's setAlpha(int) with the 0 to 255 value.
                view.setInt(R.id.calendar, "setAlpha", alpha)
                view.setOnClickPendingIntent(
                    R.id.calendar, widgetConfig.launchCalendarIntent
                )

                manager.updateAppWidget(appWidgetId, view)

                // set midnight update
                run {
                    // Takes the next midnight in the device zone and in the widget's zone, and
                    // keeps the earlier one.
                    calendar = Calendar.getInstance()
                    CalendarUtils.toStartOfDay(calendar)
                    CalendarUtils.addDay(calendar)
                    var nextUpdate = calendar.timeInMillis
                    calendar =
                        Calendar.getInstance(TimeZone.getTimeZone(timeZone))
                    CalendarUtils.toStartOfDay(calendar)
                    CalendarUtils.addDay(calendar)

                    val nextMidnight = calendar.timeInMillis
                    nextUpdate = min(nextUpdate.toDouble(), nextMidnight.toDouble()).toLong()

                    // Only future starts and the ends of events already running are candidates.
                    // Example: at 22:00, an event starting at 23:30 moves the update to 23:30, and
                    // one running until 22:30 moves it to 22:30.
                    if (!events.isNullOrEmpty()) {
                        for (event in events) {
                            val currentEventStart = event.start
                            val currentEventEnd = event.end

                            if (now < currentEventStart) {
                                nextUpdate =
                                    min(nextUpdate.toDouble(), currentEventStart.toDouble()).toLong()
                            } else if (now < currentEventEnd) {
                                nextUpdate =
                                    min(nextUpdate.toDouble(), currentEventEnd.toDouble()).toLong()
                            }
                        }
                    }

                    // If the time is already past, the next refresh falls back to six hours from
                    // now.
                    if (nextUpdate < System.currentTimeMillis()) {
                        nextUpdate = now + DateUtils.HOUR_IN_MILLIS * 6
                    }
                    val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    val nextMidnightIntent =
                        Intent("com.exampledev.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")

                    nextMidnightIntent.setDataAndType(
                        CalendarContract.CONTENT_URI,
                        "vnd.android.data/update"
                    )

                    // From Android 8, implicit broadcasts do not reach manifest-declared
                    // receivers, so the intent is aimed at the provider class.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        nextMidnightIntent.setClass(
                            context,
                            Class.forName(widgetConfig.widgetProvider)
                        )
                    }

                    // From Android 12, a PendingIntent must declare whether it is mutable.
                    // FLAG_UPDATE_CURRENT keeps one PendingIntent and updates its extras.
                    val flag = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        }
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        }
                        else -> {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    }
                    // The request code and intent are the same for every widget ID, so all widgets
                    // share one PendingIntent. Each pass through the loop replaces the alarm the
                    // previous pass set.
                    val midnightPendingIntent = PendingIntent.getBroadcast(
                        context, 0, nextMidnightIntent, flag
                    )
                    mgr.cancel(midnightPendingIntent)
                    // RTC_WAKEUP uses wall-clock time and can wake the device for the broadcast.
                    mgr.set(AlarmManager.RTC_WAKEUP, nextUpdate, midnightPendingIntent)
                }
            }
        }
    }
}
