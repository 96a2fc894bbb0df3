/*
 * Handles a dialog button for two screens, selected by kind. With kind 0 it resets a settings
 * color panel to Int.MIN_VALUE and writes the same sentinel into the matching theme field through
 * the view model. It then refreshes the preview part that shows that color. With any other kind it
 * takes the event at the clicked position from an event adapter and opens it with an ACTION_VIEW
 * intent.
 */
package app.widget.settings2

import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import androidx.appcompat.app.AppCompatActivity
import app.calendar.CalendarEvent
import app.calendar.list.EventAdapter
import app.calendar.menu.EventIntentRouter
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import afzkl.development.colorpickerview.view.ColorPanelView
import app.color.PaletteUtils
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

/**
 * Dialog button listener for the calendar widget screens.
 *
 * With [kind] == 0 the [target] is a color panel of the widget settings whose
 * color is reset to "no color"; with any other [kind] the [target] is the event
 * adapter and the chosen event is opened.
 */
class WidgetClickListener2(private val target: Any, private val activity: AppCompatActivity, private val kind: Int) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                val view = target as ColorPanelView
                val base = activity as CalendarListWidgetSettingsActivityBase
                // The panel is reset before it is matched, so even a panel not listed below ends
                // up showing no color.
                view.setColor(Int.MIN_VALUE)
                if (view == base.binding!!.headerColorPanel) {
                    base.viewModel
                        .setTheme(base.currentTheme.copy(headerColor = -2147483648))
                    // Header, day-of-week and date colors are drawn directly on preview views, so
                    // those views are updated here. The header falls back to the palette's primary
                    // color.
                    base.binding!!.preview.headerBg
                        .setColorFilter(PaletteUtils.getPrimaryColor(base))
                } else if (view == base.binding!!.dayOfWeekColorPanel) {
                    base.viewModel
                        .setTheme(base.currentTheme.copy(dayOfWeekColor = -2147483648))
                    // currentTheme is read again after setTheme to resolve the text color for the
                    // field that was just reset.
                    base.binding!!.preview.dayOfWeek
                        .setTextColor(base.resolveTextColor(base.currentTheme.theme, base.currentTheme.dayOfWeekColor))
                } else if (view == base.binding!!.dateColorPanel) {
                    base.viewModel
                        .setTheme(base.currentTheme.copy(dateColor = -2147483648))
                    base.binding!!.preview.date
                        .setTextColor(base.resolveTextColor(base.currentTheme.theme, base.currentTheme.dateColor))
                } else {
                    // Event text colors have no single preview view, so the events adapter is
                    // notified to redraw instead.
                    if (view == base.binding!!.eventTitleColorPanel) {
                        base.viewModel
                            .setTheme(base.currentTheme.copy(eventTitleColor = -2147483648))
                    } else if (view == base.binding!!.eventTimeColorPanel) {
                        base.viewModel
                            .setTheme(base.currentTheme.copy(eventTimeColor = -2147483648))
                    } else if (view == base.binding!!.eventLocationColorPanel) {
                        base.viewModel
                            .setTheme(base.currentTheme.copy(eventLocationColor = -2147483648))
                    } else {
                        // Panels not listed leave the theme unchanged and skip the adapter
                        // refresh.
                        return
                    }
                    base.eventsAdapter?.notifyDataSetChanged()
                }
            }
            else -> {
                val adapter = target as EventAdapter
                val base = activity as PopupEventListActivity
                val events = adapter.events
                // A null event list or a null entry opens nothing.
                val event = events?.get(which) as CalendarEvent?
                if (event != null) {
                    val router = base.eventListView.value as EventIntentRouter
                    val eventId = event.eventId
                    val startMillis = event.startMillis
                    val endMillis = event.endMillis
                    // The event's ID is appended to Events.CONTENT_URI, so event 42 gives the
                    // Events URI ending in /42. The beginTime and endTime extras are the
                    // CalendarContract keys for the instance's start and end.
                    val uri: Uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.putExtra("beginTime", startMillis)
                    intent.putExtra("endTime", endMillis)
                    base.startActivity(intent)
                }
            }
        }
    }
}
