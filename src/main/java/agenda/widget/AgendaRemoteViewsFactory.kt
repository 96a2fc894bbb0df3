/*
 * Builds the rows of a calendar agenda list widget by turning a loaded CalendarAppWidgetModel into
 * RemoteViews for day headers, empty-day markers and events, each row carrying a click fill-in
 * intent. onCreate and onDataSetChanged launch UpdateRunner.runUpdate on an IO coroutine scope and
 * return at once, so rows are built on whatever agendaData holds when the host asks for them.
 * While agendaData is null, getCount reports one row and getViewAt returns a loading view. Theme
 * values read through widgetConfig pick the layouts, text colors, sizes and padding. onDestroy and
 * release both cancel the scope.
 */
package agenda.widget

import android.content.ContentUris
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Attendees
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import app.calendar.ListThemeVO
import app.calendar.list.WidgetThemeLoader
import app.calendar.model.AgendaItem
import app.calendar.model.CalendarAppWidgetModel
import app.calendar.model.EventInfo
import app.calendar.CalendarEventsProvider
import app.color.ColorUtils
import app.calendar.CalendarUtils
import app.data.EventRepository
import app.data.TimeZoneSource
import util.DisplayUtils
import factory.WidgetViewFactory
import com.jalvivex.core.shared.R as SharedR
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.list.service.ListWidgetService
import java.util.Calendar
import java.util.HashMap
import kotlin.LazyThreadSafetyMode
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

/**
 * context is the hosting ListWidgetService and supplies resources and the package name;
 * appWidgetId selects which widget's theme WidgetThemeLoader reads from preferences.
 */
class AgendaRemoteViewsFactory(
    internal val context: ListWidgetService, internal val appWidgetId: Int
) : WidgetViewFactory, KoinComponent {

    /**
     * Read when building empty-day rows and all-day event rows. Nothing in this class assigns it,
     * so it must be set before those rows render, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var timezone: String
    /**
     * Null means not loaded yet. getCount, getItemId and getViewAt each copy it into a local
     * first, so a single call works on one model even if another thread replaces it. Volatile
     * makes a write from the update coroutine visible to the thread that reads it.
     */
    @Volatile
    internal var agendaData: CalendarAppWidgetModel? = null
    /**
     * One-shot suppression: when true, the next onDataSetChanged clears the flag and skips its
     * reload.
     */
    internal var skipNextChange = false

    /**
     * Resolved from Koin on first access, not at construction.
     */
    internal val dataSource by lazy { getKoin().get<TimeZoneSource>() }
    // The provider's class name
    internal val providerInfo by inject<String>(named("listWidgetProvider"))
    internal val eventRepository by inject<EventRepository>()
    internal val holidayFilter by inject<CalendarEventsProvider>()
    /**
     * The SYNCHRONIZED lazy resolves the instance under a lock, so threads that reach it at the
     * same time get the same object.
     */
    private val sharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<SharedPreferences>()
    }

    val preferences: SharedPreferences
        get() = sharedPreferences

    /**
     * SupervisorJob keeps the scope alive when one update fails, so later launches from
     * onDataSetChanged still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Resolved once at construction and reused by getTextColor for every theme that does not use
     * white.
     */
    private val standardTextColor = context.resources.getColor(R.color.appwidget_item_standard_color)

    // Themes 1, 2 and 6 use white text, all others the standard item color.
    private fun getTextColor(theme: Int): Int {
        return if (theme != 1 && theme != 2 && theme != 6) standardTextColor else Color.WHITE
    }

    /**
     * The getter reloads the theme from preferences on every access. getViewAt copies it once into
     * listTheme so one row uses one theme, but the no-events branch reads it directly.
     */
    val widgetConfig: ListThemeVO
        get() = WidgetThemeLoader.loadHeaderTheme(
                context,
                preferences,
                appWidgetId
        )

    /**
     * Always at least one row, so the loading or no-events view has a slot: 0 items gives 1 and 5
     * items gives 5.
     */
    override fun getCount(): Int {
        val agendaData = agendaData ?: return 1
        return max(1.0, agendaData.listItems.size.toDouble()).toInt()
    }

    /**
     * Returns 0 when data is missing, the list is empty or position is past count.
     */
    override fun getItemId(position: Int): Long {
        val agendaData = agendaData ?: return 0
        if (agendaData.listItems.isEmpty() || position >= count) {
            return 0
        }

        // Assumes every list element is an AgendaItem; any other element makes this cast throw.
        val item: AgendaItem = agendaData.listItems[position] as AgendaItem
        val type: Int = item.type
        val index: Int = item.index

        // Day headers (0) and empty days (2) use their index, events a hash of id and begin time
        return if (type != 0 && type != 2) {
            // Each event id is built from the event's id and begin time, so repeats of one event
            // at different times get different ids. Example: id 5 and begin 100 each fold to
            // themselves, giving (5 + 31) * 31 + 100 = 1216.
            val event: EventInfo = agendaData.eventInfos[index] as EventInfo
            val id: Long = event.id
            val begin: Long = event.beginTime
            ((id xor (id ushr 32)).toInt() + 31L) * 31L + (begin xor (begin ushr 32)).toInt()
        } else {
            index.toLong()
        }
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, R.layout.appwidget_loading)
    }

    /**
     * Out-of-range positions return null. Each branch below also returns null when the item's
     * index is past the array it points into, rather than throwing.
     */
    override fun getViewAt(position: Int): RemoteViews? {
        if (position < 0 || position >= count) {
            return null
        }
        // Data not loaded yet: show the loading view.
        val agendaData = agendaData ?: run {
            // Id 0 makes createEventIntent point at the bare events URI, so tapping the loading
            // row opens the calendar without naming an event.
            val views = RemoteViews(context.packageName, R.layout.appwidget_loading)
            val i = createEventIntent(0, 0, 0, false)
            views.setOnClickFillInIntent(R.id.appwidget_loading, i)
            return views
        }

        val eventInfos = agendaData!!.eventInfos
        val listItems = agendaData!!.listItems

        // No items: show the "no events" view
        if (listItems.isEmpty()) {
            val views = RemoteViews(context.packageName, R.layout.appwidget_no_events)
            val i = createEventIntent(0, 0, 0, false)
            views.setOnClickFillInIntent(R.id.appwidget_no_events, i)

            // Apply theme color for no events message
            views.setTextColor(R.id.no_events, getTextColor(widgetConfig.theme))

            return views
        }

        // One theme snapshot for the rest of this row.
        val listTheme = widgetConfig

        if (position >= listItems.size) {
            return null
        }
        val item = listItems[position] as AgendaItem
        val type = item.type
        val theme = listTheme.theme
        // ancien picks the alternative layouts, and it flips which text uses white: white for
        // headers here, but theme color for event text.
        val ancien = listTheme.ancien
        val index = item.index

        // 0 is a day header and 2 is an empty day; every other type value is treated as an event.
        when (type) {
            // Day header
            0 -> {
                if (agendaData!!.headers.size <= index) {
                    return null
                }
                val views: RemoteViews = if (ancien) {
                    RemoteViews(context.packageName, R.layout.appwidget_day_ancien)
                } else {
                    RemoteViews(context.packageName, R.layout.appwidget_day)
                }
                val header = agendaData!!.headers[index]
                setTextOrHide(views, R.id.date, View.VISIBLE, header.label)
                // ancien headers always use white text; other headers follow the theme's text
                // color.
                if (!ancien) {
                    views.setTextColor(R.id.date, getTextColor(theme))
                } else {
                    views.setTextColor(R.id.date, Color.WHITE)
                }

                // Goes through TextView.setTextSize(float), so the theme value is taken as sp.
                views.setFloat(R.id.date, "setTextSize", listTheme.dateSize.toFloat())
                return views
            }

            // Empty day
            2 -> {
                if (agendaData!!.emptyMarkers.size <= index) {
                    return null
                }
                val views = RemoteViews(context.packageName, R.layout.appwidget_empty_day)
                val m = agendaData!!.emptyMarkers[index]
                val c = Calendar.getInstance()
                // Sets c from the marker's Julian day in the widget timezone, and its millis
                // become the tap target.
                CalendarUtils.setJulianDay(c, m.day, timezone)
                val millis = c.timeInMillis
                val i = Intent()
                i.action = Intent.ACTION_VIEW
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Builds the calendar content URI with a time segment followed by the millis. For
                // example, millis 1000 gives a path ending in time/1000, because appendId runs
                // after appendPath.
                val b = CalendarContract.CONTENT_URI.buildUpon()
                b.appendPath("time")
                i.putExtra("selectedTime", millis)
                i.putExtra("listWidgetEmptyDayTap", true)
                ContentUris.appendId(b, millis)
                i.data = b.build()
                views.setOnClickFillInIntent(R.id.new_event_button, i)
                views.setTextColor(R.id.new_event_button, getTextColor(theme))

                return views
            }

            // Event
            else -> {
                if (eventInfos.size <= index) {
                    return null
                }

                val event: EventInfo = eventInfos[index] as EventInfo
                val views: RemoteViews = if (ancien) {
                    RemoteViews(context.packageName, R.layout.widget_item_ancien)
                } else {
                    RemoteViews(context.packageName, R.layout.widget_item)
                }
                // The resource boolean tells ColorUtils whether to pick the dark-mode variant of
                // the event color.
                val isDarkTheme = context.resources.getBoolean(SharedR.bool.dark)
                val eventItemColor = ColorUtils.getVariant(listTheme.eventColorHighlightOption, event.color, isDarkTheme)
                // Each field's visibility comes from EventInfo, and its text is set only when that
                // field is visible.
                setTextOrHide(views, R.id.time, event.visibWhen, event.whenText)
                setTextOrHide(views, R.id.where, event.visibWhere, event.whereText)
                setTextOrHide(views, R.id.title, event.visibTitle, event.titleText)
                views.setFloat(R.id.title, "setTextSize", listTheme.titleSize.toFloat())
                views.setFloat(R.id.time, "setTextSize", listTheme.timeSize.toFloat())
                views.setFloat(R.id.where, "setTextSize", listTheme.locationSize.toFloat())
                if (!ancien) {
                    // Theme padding in dp, converted to pixels, applies only to the non-ancien
                    // layout.
                    val padding = DisplayUtils.dpToPx(context, listTheme.leftRightPadding)
                    val paddingv = DisplayUtils.dpToPx(context, listTheme.topBottomPadding)
                    views.setViewPadding(R.id.container, padding, paddingv, padding, paddingv)
                }
                if (event.visibWhere == View.VISIBLE) {
                    views.setViewVisibility(R.id.where_container, View.VISIBLE)
                } else {
                    views.setViewVisibility(R.id.where_container, View.GONE)
                }
                val selfAttendeeStatus = event.selfAttendeeStatus
                // A declined event also counts as invited, so it gets the invited drawable and
                // event-colored text, plus visible strike-through lines.
                val declined = selfAttendeeStatus == Attendees.ATTENDEE_STATUS_DECLINED
                val invited = selfAttendeeStatus == Attendees.ATTENDEE_STATUS_INVITED || declined

                // Fallback text color for fields that have no custom theme color.
                val color = if (ancien) getTextColor(theme) else Color.WHITE

                // ancien uses rectangular color markers and the other layout uses round ones. Each
                // comes in an invited or a normal drawable.
                if (ancien) {
                    if (invited) {
                        views.setInt(
                                R.id.agenda_item_color,
                                "setImageResource",
                                R.drawable.event_color_rect_agenda_widget_invited
                        )
                    } else {
                        views.setInt(
                                R.id.agenda_item_color,
                                "setImageResource",
                                R.drawable.event_color_rect_agenda_widget_normal
                        )
                    }
                } else {
                    if (invited) {
                        views.setInt(
                                R.id.agenda_item_color,
                                "setImageResource",
                                R.drawable.event_color_round_agenda_widget_invited
                        )
                    } else {
                        views.setInt(
                                R.id.agenda_item_color,
                                "setImageResource",
                                R.drawable.event_color_round_agenda_widget_normal
                        )
                    }
                }
                // Tints whichever marker drawable was chosen with the event's variant color.
                views.setInt(R.id.agenda_item_color, "setColorFilter", eventItemColor)

                // Set the event title. Int.MIN_VALUE marks an unset custom color.

                if (invited) {
                    views.setTextColor(R.id.title, eventItemColor)
                } else {
                    // A custom title color wins unless it is the Int.MIN_VALUE sentinel, in which
                    // case the fallback color applies.
                    views.setTextColor(R.id.title, listTheme.eventTitleColor.takeIf { it != Int.MIN_VALUE } ?: color)
                }
                // The strike line shows, in the event color, only for declined events.
                setStrikeThrough(views, R.id.title_strike_thru, declined, eventItemColor)

                // Set the event time.

                if (invited) {
                    views.setTextColor(R.id.time, eventItemColor)
                } else {
                    views.setTextColor(R.id.time, listTheme.eventTimeColor.takeIf { it != Int.MIN_VALUE } ?: color)
                }
                setStrikeThrough(views, R.id.when_strike_thru, declined, eventItemColor)

                // Set the event location.

                if (invited) {
                    views.setTextColor(R.id.where, eventItemColor)
                } else {
                    views.setTextColor(R.id.where, listTheme.eventLocationColor.takeIf { it != Int.MIN_VALUE } ?: color)
                }
                setStrikeThrough(views, R.id.where_strike_thru, declined, eventItemColor)

                // Set up the intent for clicking on the "go to event" button of the
                // widget
                var start = event.beginTime
                var end = event.endTime
                // All-day begin and end are converted before the intent is built, so the intent
                // carries local times.
                if (event.allDay) {
                    // All-day times are converted using the widget's timezone.
                    val tz = timezone
                    val cal = Calendar.getInstance()
                    start = CalendarUtils.convertAllDayToLocal(cal, start, tz)
                    end = CalendarUtils.convertAllDayToLocal(cal, end, tz)
                }

                val i = createEventIntent(event.id, start, end, event.allDay)

                // The fill-in intent merges with the host's pending template when item_button is
                // tapped.
                views.setOnClickFillInIntent(R.id.item_button, i)

                return views
            }
        }
    }

    override fun getViewTypeCount(): Int {
        return 6
    }

    /**
     * With stable ids, the host can match rows across reloads by getItemId, so those ids must stay
     * the same for the same item.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        scope.launch {
            UpdateRunner(this@AgendaRemoteViewsFactory).runUpdate()
        }
    }

    /**
     * Returns before the reload finishes. The host gets whatever agendaData holds when it next
     * asks for views.
     */
    override fun onDataSetChanged() {
        if (skipNextChange) {
            skipNextChange = false
            return
        }

        scope.launch {
            withContext(Dispatchers.IO) {
                UpdateRunner(this@AgendaRemoteViewsFactory).runUpdate()
            }
        }
    }

    /**
     * After cancel, updates still running are cancelled and later launches on this scope do not
     * start.
     */
    override fun onDestroy() {
        scope.cancel()
    }

    override fun release() = onDestroy()

    companion object {
        // Lives in the companion object, so every factory instance shares this map.
        internal val cache = HashMap<Int, Long>()

        private fun setStrikeThrough(
            views: RemoteViews, viewId: Int, strikeThrough: Boolean, textColor: Int
        ) {
            // Hidden lines are also made transparent, so nothing shows even if visibility is
            // changed later.
            if (!strikeThrough) { // makes the strike through line invisible
                views.setViewVisibility(viewId, View.GONE)
                views.setInt(viewId, "setColorFilter", Color.TRANSPARENT)
            } else { // makes the strike through line visible
                views.setViewVisibility(viewId, View.VISIBLE)
                views.setInt(viewId, "setColorFilter", textColor)
            }
        }

        /**
         * Sets the view's visibility and, if it is visible, its text.
         */
        fun setTextOrHide(
            views: RemoteViews, viewId: Int, visibility: Int, text: String?
        ) {
            // Visibility is always applied, but text only when visible; a hidden view gets no text
            // from this call.
            views.setViewVisibility(viewId, visibility)
            if (visibility == View.VISIBLE) {
                views.setTextViewText(viewId, text)
            }
        }

        // Id 0 gives the bare events URI, while any other id adds it as a path segment. The
        // loading and no-events rows rely on the 0 case.
        private fun createEventIntent(
            id: Long, beginTime: Long, endTime: Long, allDay: Boolean
        ): Intent {
            val i = Intent()
            val baseUri = CalendarContract.Events.CONTENT_URI

            // NEW_TASK is needed because the start comes from outside an activity. CLEAR_TASK
            // replaces any existing task, and TASK_ON_HOME returns to the home screen on back.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_TASK_ON_HOME

            // To launch event detail view
            i.data = Uri.parse(if (id != 0L) "$baseUri/$id" else baseUri.toString())
            i.putExtra("id", id)
            i.putExtra("beginTime", beginTime)
            i.putExtra("endTime", endTime)
            i.putExtra("allDay", allDay)
            // selectedTime repeats beginTime under the key the empty-day rows also set.
            i.putExtra("selectedTime", beginTime)

            return i
        }
    }
}
