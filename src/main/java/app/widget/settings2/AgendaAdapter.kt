/*
 * Supplies the rows of the calendar list widget preview as an ArrayAdapter whose count, IDs and
 * views all come from the settings activity's widgetState, not from the adapter's own item list.
 * getCount follows AgendaWidgetState.eventCount. A state with no agenda data, or with an empty
 * list, therefore still yields one row, which getView turns into a loading view or a no-events
 * view. In a filled list, each item's type picks a day header, an empty-day row or an event row,
 * and its index points into the headers or eventInfos array. Every override requires widgetState
 * to be non-null.
 */
package app.widget.settings2

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import app.color.ColorUtils
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Adapter for the agenda list inside the calendar widget preview.
 */
class AgendaAdapter(
        private val base: CalendarListWidgetSettingsActivityBase,
        context: CalendarListWidgetSettingsActivityBase
) : ArrayAdapter<Any>(context, android.R.layout.simple_list_item_1) {

    /**
     * Reports six view types. The widgetState!! line throws a NullPointerException when the state
     * is not set yet, before the count is returned.
     */
    override fun getViewTypeCount(): Int =
            with(base) {
                widgetState!!
                6
            }

    /**
     * Delegates to eventCount, which is never below 1, so the loading and no-events placeholders
     * each take one row.
     */
    override fun getCount(): Int =
            with(base) { (widgetState!!).eventCount }

    override fun getItemId(position: Int): Long =
            with(base) {
                val state = widgetState!!
                val data = state.agendaData
                // Placeholder rows and positions at or past eventCount get ID 0.
                if (data == null || data.listItems.isEmpty() || position >= state.eventCount) {
                    0L
                } else {
                    val item = data.listItems[position]
                    val index = item.index.toInt()
                    // Day headers (type 0) and empty days (type 2) use their index into their own
                    // arrays as the ID. Any other type is treated as an event.
                    if (item.type == 0 || item.type == 2) {
                        index.toLong()
                    } else {
                        // Folds the 64-bit begin time and event ID into one Long, in the manner of
                        // a hash code. For beginTime 1000 and id 5, both upper halves are 0, so
                        // the result is (1000 + 31) * 31 + 5 = 31966. The same event at the same
                        // start keeps its ID across refreshes.
                        val info = data.eventInfos[index]
                        val beginTime = info.beginTime
                        val id = info.id
                        ((beginTime xor (beginTime ushr 32)) + 31L) * 31L + (id xor (id ushr 32))
                    }
                }
            }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            with(base) {
                val state = widgetState!!
                // Positions outside 0 until eventCount are rejected with a NullPointerException
                // before any view is inflated.
                if (position < 0 || position >= state.eventCount) throw NullPointerException()
                val data = state.agendaData
                when {
                    // With no agenda data yet, the single row that eventCount reports shows the
                    // loading layout.
                    data == null ->
                        LayoutInflater.from(state.context).inflate(
                                R.layout.appwidget_loading, parent, false
                        )

                    // When data is loaded but the list is empty, the one row is the no-events
                    // layout.
                    data.listItems.isEmpty() ->
                        LayoutInflater.from(state.context).inflate(
                                R.layout.appwidget_no_events, parent, false
                        ).apply {
                            val noEvents = findViewById<TextView>(R.id.no_events)
                            // This placeholder takes its color from state.themeId, while the rows
                            // below use state.theme.theme.
                            noEvents.setTextColor(AgendaWidgetState.textColorForTheme(state.themeId))
                        }

                    else -> {
                        // Each row is inflated fresh; convertView is never reused.
                        val item = data.listItems[position]
                        val index = item.index.toInt()
                        // Type 0 is a day header, type 2 is an empty day with a new-event button,
                        // and every other type is an event row. The index selects from headers or
                        // eventInfos to match.
                        when (item.type.toInt()) {
                            0 -> {
                                // The ancien flag chooses between the two layout sets, here and
                                // for event rows.
                                val view = if (state.theme.ancien) {
                                    LayoutInflater.from(state.context).inflate(
                                            R.layout.appwidget_day_ancien, parent, false
                                    )
                                } else {
                                    LayoutInflater.from(state.context).inflate(
                                            R.layout.appwidget_day_preview, parent, false
                                    )
                                }
                                val header = data.headers[index]
                                val dayView = view.findViewById<TextView>(R.id.date)
                                val label = header.label
                                // 0 is View.VISIBLE.
                                dayView.visibility = 0
                                dayView.text = label
                                // Sizes are stored in sp and converted to pixels with the screen's
                                // display metrics, then set with COMPLEX_UNIT_PX so no second
                                // scaling happens. For example, dateSize 14 at a scaled density of
                                // 2 gives 28 px.
                                dayView.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_SP,
                                                state.theme.dateSize.toFloat(),
                                                state.context.resources.displayMetrics
                                        )
                                )
                                val baseTextColor =
                                        AgendaWidgetState.textColorForTheme(state.theme.theme)
                                // Non-ancien headers take the theme text color; ancien headers use
                                // the fixed value -1.
                                dayView.setTextColor(
                                        if (!state.theme.ancien) baseTextColor else -1
                                )
                                view
                            }

                            2 -> LayoutInflater.from(state.context).inflate(
                                    R.layout.appwidget_empty_day, parent, false
                            ).apply {
                                // The new-event button text follows the theme text color.
                                val newEventButton = findViewById<TextView>(R.id.new_event_button)
                                newEventButton.setTextColor(
                                        AgendaWidgetState.textColorForTheme(state.theme.theme)
                                )
                            }

                            else -> {
                                val view = if (state.theme.ancien) {
                                    LayoutInflater.from(state.context).inflate(
                                            R.layout.widget_item_ancien_preview, parent, false
                                    )
                                } else {
                                    LayoutInflater.from(state.context).inflate(
                                            R.layout.widget_item_preview, parent, false
                                    )
                                }
                                // The index points into eventInfos, not at the list position.
                                val info = data.eventInfos[index]
                                val title = view.findViewById<TextView>(R.id.title)
                                val time = view.findViewById<TextView>(R.id.time)
                                val where = view.findViewById<TextView>(R.id.where)
                                val colorBar = view.findViewById<ImageView>(R.id.agenda_item_color)
                                // The event color comes from ColorUtils.getVariant with the
                                // highlight option and the compact flag. It tints the color bar
                                // and, for invited events, all three texts.
                                val eventColor = ColorUtils.getVariant(
                                        state.theme.eventColorHighlightOption,
                                        info.color,
                                        state.compact
                                )
                                title.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_SP,
                                                state.theme.titleSize.toFloat(),
                                                state.context.resources.displayMetrics
                                        )
                                )
                                time.setTextSize(
                                        TypedValue.COMPLEX_UNIT_PX,
                                        TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_SP,
                                                state.theme.timeSize.toFloat(),
                                                state.context.resources.displayMetrics
                                        )
                                )
                                // The location text size is applied only when the location is
                                // visible (0). Title and time sizes are always set.
                                if (info.visibWhere == 0) {
                                    where.setTextSize(
                                            TypedValue.COMPLEX_UNIT_PX,
                                            TypedValue.applyDimension(
                                                    TypedValue.COMPLEX_UNIT_SP,
                                                    state.theme.locationSize.toFloat(),
                                                    state.context.resources.displayMetrics
                                            )
                                    )
                                }
                                // Visibility values come straight from the event info, and text is
                                // assigned only to views that are visible.
                                val whenVisibility = info.visibWhen
                                val whenText = info.whenText
                                time.visibility = whenVisibility
                                if (whenVisibility == 0) time.text = whenText
                                val whereVisibility = info.visibWhere
                                val whereText = info.whereText
                                where.visibility = whereVisibility
                                if (whereVisibility == 0) where.text = whereText
                                val titleVisibility = info.visibTitle
                                val titleText = info.titleText
                                title.visibility = titleVisibility
                                if (titleVisibility == 0) title.text = titleText
                                val defaultTextColor =
                                        AgendaWidgetState.textColorForTheme(state.theme.theme)
                                val isAncien = state.theme.ancien
                                // Event rows use the theme text color only in the ancien style and
                                // -1 otherwise, the reverse of the day header's choice.
                                val textColor = if (isAncien) defaultTextColor else -1
                                colorBar.visibility = 0
                                val selfAttendeeStatus = info.selfAttendeeStatus
                                // Status 2 counts as declined and, together with status 3, as
                                // invited. A declined event therefore gets the invited bar,
                                // event-colored text and a strikethrough. Status 3 gets the first
                                // two without the strikethrough.
                                val declined = selfAttendeeStatus == 2
                                val invited =
                                        info.selfAttendeeStatus == 3 || selfAttendeeStatus == 2
                                val ancien = state.theme.ancien
                                // Ancien uses rectangular bar drawables and other styles use round
                                // ones. Either one is then tinted by setColorFilter.
                                if (ancien) {
                                    if (invited) {
                                        colorBar.setImageResource(
                                                R.drawable.event_color_rect_agenda_widget_invited
                                        )
                                    } else {
                                        colorBar.setImageResource(
                                                R.drawable.event_color_rect_agenda_widget_normal
                                        )
                                    }
                                } else {
                                    if (invited) {
                                        colorBar.setImageResource(
                                                R.drawable.event_color_round_agenda_widget_invited
                                        )
                                    } else {
                                        colorBar.setImageResource(
                                                R.drawable.event_color_round_agenda_widget_normal
                                        )
                                    }
                                }
                                colorBar.setColorFilter(eventColor)
                                // Int.MIN_VALUE marks "no custom color" and falls back to
                                // textColor. The settings screen's reset writes this same value.
                                val customTitleColor = state.theme.eventTitleColor
                                val titleTextColor =
                                        if (customTitleColor != Int.MIN_VALUE) customTitleColor
                                        else textColor
                                // Invited texts ignore the custom colors and use the event color.
                                if (invited) {
                                    title.setTextColor(eventColor)
                                } else {
                                    title.setTextColor(titleTextColor)
                                }
                                // Passing declined both sets and clears the strikethrough flag.
                                AgendaWidgetState.setStrikethrough(title, declined)
                                val customTimeColor = state.theme.eventTimeColor
                                val timeTextColor =
                                        if (customTimeColor != Int.MIN_VALUE) customTimeColor
                                        else textColor
                                if (invited) {
                                    time.setTextColor(eventColor)
                                } else {
                                    time.setTextColor(timeTextColor)
                                }
                                AgendaWidgetState.setStrikethrough(time, declined)
                                val customLocationColor = state.theme.eventLocationColor
                                val locationTextColor =
                                        if (customLocationColor != Int.MIN_VALUE) customLocationColor
                                        else textColor
                                if (invited) {
                                    where.setTextColor(eventColor)
                                } else {
                                    where.setTextColor(locationTextColor)
                                }
                                AgendaWidgetState.setStrikethrough(where, declined)
                                view
                            }
                        }
                    }
                }
            }

    /**
     * Declares IDs stable, so the list can match rows by getItemId across updates. As in the other
     * overrides, widgetState must be set.
     */
    override fun hasStableIds(): Boolean =
            with(base) {
                widgetState!!
                true
            }
}
