/*
 * Renders calendar events as list rows and turns their location text into tappable links. getView
 * inflates a row or reuses the one passed in, then fills the title, location, colour strip and a
 * formatted time range, and attaches a context-menu click handler. The adapter must also be a
 * ListPopupMenuAdapter, because getView reads the dark-theme flag and display time zone from it.
 * Per-row values live in shared mutable fields that each getView call overwrites, so they only
 * hold the most recently bound row. linkifyPhoneNumbers adds web, e-mail, map and tel links, and
 * falls back to a single geo search link.
 */
package app.calendar.list

import app.actions.ClickHandler
import app.calendar.CalendarEvent
import app.color.ColorUtils
import app.menu.ListPopupMenuAdapter
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.jalvivex.core.presentation.designsystem.R
import com.jalvivex.widgets.presentation.R as WidgetsR

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.format.Time
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView

import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Base adapter that shows events with their title, color, time range and location.
 *
 * @param context The hosting [android.content.Context].
 * @param iEvents The [List] with the events needing display; may be null.
 */
abstract class EventAdapter(
    resource: Int,
    context: Context,
    iEvents: List<CalendarEvent>?,
) :
    ArrayAdapter<CalendarEvent>(context, resource, iEvents) {

    /** The list of events to display. */
    val events = iEvents

    /** StringBuilder for formatting the event duration. */
    val dateBuilder: StringBuilder = StringBuilder(50)

    /** Formatter for formatting the event duration. */
    val dateFormatter: Formatter = Formatter(dateBuilder, Locale.getDefault())

    /** Inflater used to load new event cells. */
    val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * These scratch fields are reassigned on every getView call and describe only the last bound
     * row, not any particular position.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    var timeZoneId: String? = null
    var allDay: Boolean = false
    /**
     * Only read for timed events, where it picks between 24-hour and 12-hour time formatting.
     */
    var use24Hour: Boolean = false
    /**
     * Passed, along with the event colour and the theme flag, to ColorUtils.getVariant to choose
     * the strip colour.
     */
    var displayMode: Int = 1
    var event: CalendarEvent? = null
    var titleView: TextView? = null
    var whenView: TextView? = null
    var whereView: TextView? = null
    var colorView: View? = null

    /**
     * A null event list counts as empty, so no rows are requested.
     */
    final override fun getCount(): Int = events?.size ?: 0

    final override fun getItem(position: Int): CalendarEvent? =
        if (events != null) events[position] else null

    /**
     * The id is just the position, so an id follows the slot rather than the event when the list
     * changes.
     */
    final override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Only subclasses of ListPopupMenuAdapter work here. Any other subclass throws
     * ClassCastException at the cast below, because theme and time zone are read from it.
     */
    final override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // the concrete adapter supplies the theme and time zone settings
        val adapter = this as ListPopupMenuAdapter
        val isDarkTheme = adapter.isDarkTheme
        var view = convertView
        if (view == null) {
            // Inflation happens only when no recycled view was supplied, and no parent is passed
            // to the inflater.
            view = inflater.inflate(R.layout.common_event_layout, null)
        }
        // The child views are looked up again on every call, including for recycled rows.
        titleView = view.findViewById<View>(R.id.title) as TextView
        colorView = view.findViewById(R.id.color)
        whenView = view.findViewById<View>(R.id.`when`) as TextView
        whereView = view.findViewById<View>(R.id.where) as TextView
        val button = view.findViewById<View>(R.id.context_menu) as ImageButton?

        if (events != null && events.size > position) {
            val data = events[position]
            event = data
            if (data != null) {
                titleView?.text = data.title
                // A null or empty title is replaced by the localized no-title label.
                if (TextUtils.isEmpty(event?.title)) {
                    titleView?.text = context.getString(WidgetsR.string.no_title_label)
                }

                // The location row appears only for non-empty text; otherwise it is GONE and takes
                // no space.
                if (!TextUtils.isEmpty(event?.location)) {
                    whereView?.apply {
                        visibility = View.VISIBLE
                        // Clearing autoLinkMask stops TextView from auto-linkifying when the text
                        // is set, so only the spans added by linkifyPhoneNumbers apply.
                        autoLinkMask = 0
                        text = event?.location
                        try {
                            whereView?.let { linkifyPhoneNumbers(it) }
                        } catch (e: Exception) {
                            // the location stays as plain text
                        }
                        // This listener returns false and consumes nothing, so touches still reach
                        // the view's own handling and its movement method.
                        setOnTouchListener { _, _ -> false }
                    }
                } else {
                    whereView?.visibility = View.GONE
                }

                colorView?.setBackgroundColor(
                    ColorUtils.getVariant(
                        displayMode = displayMode,
                        color = event!!.color,
                        dark = isDarkTheme,
                    )
                )
                startTime = event!!.startMillis
                endTime = event!!.endMillis
                val tzid = event!!.timeZoneId
                allDay = event!!.isAllDay
                // The display zone comes from the adapter's style, not from the event.
                timeZoneId = adapter.style.getTimeZone()
                val formatFlags: Int

                // All-day ranges are formatted in UTC with no time flags, so only dates show and
                // the local offset cannot shift them onto a neighbouring day.
                if (allDay) {
                    formatFlags = 0
                    timeZoneId = Time.TIMEZONE_UTC
                } else {
                    formatFlags = if (use24Hour) DateUtils.FORMAT_SHOW_TIME or
                            DateUtils.FORMAT_24HOUR else DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_12HOUR
                }

                // formatDateRange appends to dateFormatter, which writes into dateBuilder, so the
                // buffer is cleared first or the previous row's text would lead this one.
                dateBuilder.setLength(0)
                // The result is copied into a fresh builder so a zone suffix can be appended.
                val whenStringBuilder = StringBuilder(
                    DateUtils.formatDateRange(
                        context,
                        dateFormatter,
                        startTime,
                        endTime,
                        formatFlags,
                        timeZoneId,
                    ).toString(),
                )
                if (!allDay) {
                    // A suffix appears only when the display zone differs from the event's zone,
                    // for example "… (PST)". The DST offset at the start time decides whether the
                    // daylight-time short name is used.
                    if (!TextUtils.equals(timeZoneId, tzid)) {
                        // TimeZone.getTimeZone returns GMT for unknown ids, so the GMT check below
                        // catches those and appends the raw id instead.
                        val aTZ = TimeZone.getTimeZone(timeZoneId)
                        val atTimeCalendar = Calendar.getInstance(aTZ)
                        atTimeCalendar.timeInMillis = startTime
                        whenStringBuilder.append(" (")
                        if (aTZ != null && !aTZ.id.equals("GMT")) {
                            whenStringBuilder.append(
                                aTZ.getDisplayName(
                                    atTimeCalendar.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT
                                )
                            )
                        } else {
                            whenStringBuilder.append(timeZoneId)
                        }
                        whenStringBuilder.append(")")
                    }
                }
                whenView?.text = whenStringBuilder.toString()
            }
        }
        val contextMenuButton = view.findViewById<View>(WidgetsR.id.context_menu) as ImageButton
        // Each click hands the adapter and this row's position to ClickHandler.
        contextMenuButton.setOnClickListener(ClickHandler(adapter, position, 1))

        if (colorView != null) {
            if (events != null && events.size > position) {
                val data = events[position]
                event = data
                colorView!!.setBackgroundColor(
                    ColorUtils.getVariant(
                        displayMode = displayMode,
                        color = event!!.color,
                        dark = isDarkTheme,
                    )
                )
            }
        }
        return view
    }

    companion object {
        @JvmField
        val MATCH_ALL: Pattern =
            Pattern.compile("^.*\$")

        /**
         * Adds web, e-mail and map links to the given TextView and links each phone number
         * that does not overlap an existing URL span. When nothing was linked, the whole text
         * becomes a geo link.
         *
         * @param view A TextView whose text is to be linkified.
         */
        @JvmStatic
        fun linkifyPhoneNumbers(view: TextView) {
            // This is true when Linkify added any web, e-mail or map link.
            var hasLinks = Linkify.addLinks(
                view, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.MAP_ADDRESSES
            )
            // The region used to parse numbers written without a country code, defaulting to "US"
            // when the property is unset.
            val defaultRegion = System.getProperty("user.region", "US")
            // shared phone number util, created on first use
            val phoneUtil = PhoneNumberUtil.getInstance()
            view.text.let {
                val spannable: SpannableString

                // An existing SpannableString is changed in place; any other text is copied and
                // written back to the view only if a phone link is added.
                spannable = if (it is SpannableString) {
                    it
                } else {
                    SpannableString.valueOf(it)
                }

                // URL spans are collected once before the loop, so tel spans added inside it are
                // never checked against each other.
                val urlSpanList =
                    spannable.getSpans(0, spannable.length, URLSpan::class.java)
                var numLinks = 0
                val phoneMatcherIterator = phoneUtil.findNumbers(it, defaultRegion).iterator()
                matches@ while (phoneMatcherIterator.hasNext()) {
                    val phoneMatch = phoneMatcherIterator.next()
                    val start = phoneMatch.start()
                    val end = phoneMatch.rawString().length + phoneMatch.start()
                    // Overlap means the start lies in [spanStart, spanEnd) or the end lies in
                    // (spanStart, spanEnd]. For example, with a URL span at 5..15, a number at
                    // 10..20 is skipped.
                    if (start != end) {
                        // the phone number should not overlap with any pre-existing URL spans
                        for (urlSpan in urlSpanList) {
                            val spanStart = spannable.getSpanStart(urlSpan)
                            val spanEnd = spannable.getSpanEnd(urlSpan)
                            if (start in spanStart until spanEnd || end > spanStart && end <= spanEnd) {
                                Log.isLoggable("CalUtils", Log.VERBOSE)
                                continue@matches
                            }
                        }
                    }

                    // construct a phone number that only contains digits and +, in that order
                    val n = StringBuilder()
                    // Keeps only digits and plus signs, so "+1 (555) 010-0199" becomes
                    // "+15550100199".
                    for (i in start until end) {
                        val c = spannable[i]
                        if (c == '+' || Character.isDigit(c)) n.append(c)
                    }
                    val spanStart = n.toString()
                    spannable.setSpan(URLSpan("tel:$spanStart"), start, end, Spanned.SPAN_POINT_MARK)

                    numLinks++
                }
                // The copied text is set back and LinkMovementMethod is installed only when a
                // phone link was added and the view allows clickable links.
                if (numLinks != 0) {
                    hasLinks = true
                    if (spannable !== it) {
                        view.text = spannable
                    }
                    val existingMovementMethod = view.movementMethod
                    if (existingMovementMethod !is LinkMovementMethod
                        && view.linksClickable
                    ) {
                        view.movementMethod = LinkMovementMethod.getInstance()
                    }
                }

            }

            // With no link of any kind, the whole text becomes one geo query link for a map
            // search.
            if (!hasLinks) {
                Log.isLoggable("CalUtils", Log.VERBOSE)
                /* use geo to search for addresses */
                Linkify.addLinks(view, MATCH_ALL, "geo:0,0?q=")
            }
        }
    }
}
