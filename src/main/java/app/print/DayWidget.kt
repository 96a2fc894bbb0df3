/*
 * Holds one widget's rendering state, built once from a WidgetUpdateState. Construction reads the
 * id and time range, loads the theme and size from the default preferences, derives the content
 * height and sets up a WeekView renderer. update hands off to WidgetRefresher, which loads events
 * and the blurred background and then refreshes the widget on the main thread. launchCalendarEvent
 * opens the calendar at selectedTime. The companion map cacheTimes is shared by all instances and
 * is read and written by BitmapLoader.
 */
package app.print

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import app.config.AdConfigProvider
import app.calendar.CalendarEvent
import app.calendar.EventSource2
import app.calendar.DayAndWeekTheme
import app.calendar.list.WidgetThemeLoader
import app.calendar.data.CalendarRepository
import app.store.DataStore
import app.locator.ServiceLocator
import util.DisplayUtils
import widgetsize.WidgetColorUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class DayWidget(
    val context: Context,
    val dayAndWeekWidgetVO: WidgetUpdateState,
    val repository: CalendarRepository,

) : AdConfigProvider {

    companion object {
        /**
         * Maps each appWidgetId to the time in ms of its last background load.
         */
        val cacheTimes = HashMap<Int, Long>()
    }

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others. Work runs on the
     * IO dispatcher unless it switches.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO
    )

    /**
     * Created on first use, which happens in init when the theme and size are loaded. Synchronized
     * mode gives every thread the same instance.
     */
    val prefs by lazy(
        mode = LazyThreadSafetyMode.SYNCHRONIZED
    ) {
        WidgetThemeLoader.getDefaultPreferences(
            context
        )
    }

    val eventSource by lazy(
        mode = LazyThreadSafetyMode.SYNCHRONIZED
    ) {
        getAdConfig().get<EventSource2>()
    }

    /**
     * It is turned off in init when a specific time was selected.
     */
    var showCurrentTime = true

    val selectedTime: Long

    val appWidgetId: Int
    val rangeStart: Long
    val rangeEnd: Long

    val theme: DayAndWeekTheme

    var events: ArrayList<CalendarEvent>? = null
    val width: Int
    val height: Int

    // Whether the theme uses the taller header.
    val large: Boolean

    val contentHeight: Int

    val renderer: WeekView

    init {
        selectedTime = dayAndWeekWidgetVO.selectedTime

        // A selectedTime of -1 means no time was picked.
        if( selectedTime != -1L ) {
            showCurrentTime = false
        }

        appWidgetId = dayAndWeekWidgetVO.appWidgetId
        rangeStart = dayAndWeekWidgetVO.rangeStart
        rangeEnd = dayAndWeekWidgetVO.rangeEnd

        theme = WidgetThemeLoader.loadMonthTheme(
            context,
            prefs,
            appWidgetId
        )

        width = WidgetColorUtils.getWidgetWidth(
            context,
            prefs,
            appWidgetId
        )

        height = WidgetColorUtils.getWidgetHeight(
            context,
            prefs,
            appWidgetId
        )

        large = theme.useDoubleLineHeader

        // Vertical space reserved around the content: 48 dp for the double-line header and 32 dp
        // otherwise. At density 2 with the large header this is 96 px, so a height of 400 gives a
        // contentHeight of 304.
        val borderPadding = DisplayUtils.dpToPx(
            context,
            if (large) 48 else 32
        )

        contentHeight = height - borderPadding

        renderer = WeekView(
            context,
            theme,
            0,
            0,
            dayAndWeekWidgetVO.timezone
        )

        // The renderer takes its settings before it gets the date range from the state.
        renderer.syncSettings()
        renderer.setDateRange( dayAndWeekWidgetVO.startAndEndTime )
    }

    /** Loads the events and background, then updates the widget or handles the tapped day. */
    suspend fun update() = WidgetRefresher(this).refresh()

    fun openDay() = launchCalendarEvent()

    fun launchCalendarEvent() {

        // An intent supplied in the state is reused, but its action and flags are overwritten.
        val intent = dayAndWeekWidgetVO.intent ?: Intent()

        intent.action = "android.intent.action.VIEW"
        // Starting an activity from a context that isn't an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        val start = selectedTime
        intent.putExtra("selectedTime", start)
        intent.putExtra("launchedFromWidget", true)

        // Builds CalendarContract.CONTENT_URI/time/<selectedTime>. When no time was selected, -1
        // goes into both the extra and the URI.
        val builder = CalendarContract.CONTENT_URI.buildUpon()
        builder.appendPath("time")
        ContentUris.appendId(builder, start)

        intent.setDataAndType(builder.build(), "vnd.android.cursor.item/event")

        // Any exception from startActivity, such as when no activity handles the intent, is
        // dropped and the call returns normally.
        try {
            context.startActivity(intent)
        }catch ( e: Exception ) {

        }
    }

    /**
     * The eventSource lazy property reads from the data store returned here.
     */
    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

}
