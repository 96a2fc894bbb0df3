package app.actions

import android.app.Activity
import android.view.View
import android.widget.BaseAdapter
import android.widget.PopupMenu
import app.calendar.NewEventParams
import app.calendar.menu.EventMenuListener
import app.menu.ListPopupMenuAdapter
import com.jalvivex.widgets.presentation.R as PresentationR
import settings.AppPreferences
// Imports of the parked branch 0 below:
// import android.os.Bundle
// import androidx.lifecycle.lifecycleScope
// import com.jalvivex.selectcalendars.R
// import kotlinx.coroutines.launch

/**
 * Click listener for adapter rows; [kind] selects between the color picker and the event overflow menu.
 */
class ClickHandler(
    val adapter: BaseAdapter?,
    val position: Int,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val pos = position
        val source = adapter
        when (kind) {
            // Parked until the calendar colour picker joins the build: ColorPickerHost
            // and PrintHost are not compiled yet.
            /*
            0 -> {
                val colorDialog = source as ColorPickerHost
                // Rows whose color can't change ignore the click.
                if (!colorDialog.canChangeColor(pos)) return
                val dialog = colorDialog.colorPickerDialog
                // The picker is created once and reused. Later clicks only retarget it to the
                // tapped row's calendar.
                if (dialog == null) {
                    val calendarId = colorDialog.calendars!![pos].id
                    val picker = PrintHost()
                    val titleId = R.string.calendar_color_picker_dialog_title
                    // Compact layouts use size 1, others size 2.
                    val size = if (!colorDialog.isCompact) 2 else 1
                    val bundle = Bundle()
                    bundle.putInt("title_id", titleId)
                    bundle.putInt("columns", 4)
                    bundle.putInt("size", size)
                    picker.arguments = bundle
                    // Colors reload only when the calendar changes, and never for id -1.
                    if (calendarId != picker.calendarId) {
                        picker.calendarId = calendarId
                        if (calendarId != -1L) {
                            picker.lifecycleScope.launch { picker.loadColors() }
                        }
                    }
                    colorDialog.colorPickerDialog = picker
                } else {
                    val calendarId = colorDialog.calendars!![pos].id
                    if (calendarId != dialog.calendarId) {
                        dialog.calendarId = calendarId
                        if (calendarId != -1L) {
                            dialog.lifecycleScope.launch { dialog.loadColors() }
                        }
                    }
                }
                val fragmentManager = colorDialog.fragmentManager!!
                fragmentManager.C()
                // The picker is shown only if it isn't already added, so a repeated tap doesn't
                // add it again.
                if (!colorDialog.colorPickerDialog!!.isAdded) {
                    colorDialog.colorPickerDialog!!.show(fragmentManager, "ColorPickerDialog")
                }
            }
            */
            else -> {
                val pop = source as ListPopupMenuAdapter
                // A null view does nothing.
                view?.let {
                    val item = pop.events!![pos]
                    val popupMenu = EventMenuListener()
                    val templateStartTime =
                        (pop.context as Activity).intent.getLongExtra("selectedTime", 0)
                    // Each widget has its own key: maxItems 7 gives "appwidget7_event_duration".
                    // The duration defaults to 60 when the key is unset.
                    val durationKey = String.format(
                        "appwidget%d_event_duration",
                        pop.maxItems
                    )
                    val duration =
                        AppPreferences.getPreferences(pop.context).getInt(durationKey, 60)
                    val timezone = pop.style.getTimeZone()
                    val newEventParams = NewEventParams(
                        templateStartTime,
                        duration,
                        timezone
                    )
                    popupMenu.context = pop.context
                    popupMenu.eventData = item
                    popupMenu.template = newEventParams
                    // The listener is set and the menu inflated before show, so the edit item can
                    // be removed first.
                    PopupMenu(pop.context, it).run {
                        setOnMenuItemClickListener(popupMenu)
                        inflate(PresentationR.menu.overflow_menu)
                        // Editing is offered only with access level 500 or higher and a matching owner account.
                        val ownerAccount = item.ownerAccount
                        if (item.accessLevel < 500 || ownerAccount == null ||
                                !ownerAccount.equals(item.organizer, ignoreCase = true)
                        ) {
                            menu.removeItem(PresentationR.id.action_edit)
                        }
                        show()
                    }
                }
            }
        }
    }
}
