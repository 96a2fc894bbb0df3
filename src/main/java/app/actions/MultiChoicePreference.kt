/*
 * Builds a checkable list of the device's calendars from the calendar provider. onCreateDialog
 * parses selectedCalendars, reads the provider into Items and wraps them in a Host adapter, which
 * it also stores in host; a row tap flips that Item's selected flag and redraws the list. The OK
 * button hands this fragment, with kind 1, to ButtonClickHandler, and host holds the Items'
 * checked states at that moment. selectedCalendars must be set before the dialog is created to
 * take effect.
 */
package app.actions

import android.app.Dialog
import android.os.Bundle
import android.provider.CalendarContract.Calendars
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.dialog.listeners.ButtonClickHandler
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R

/**
 * The visible-calendars dialog of the widget settings screens: the device's calendars, each with a
 * check box, in rows of [rowLayout]. It opens with [selectedCalendars] checked (all when none are
 * set); OK tells [callback] the checked ones (ButtonClickHandler kind 1).
 */
class MultiChoicePreference(private val rowLayout: Int) : DialogFragment() {
    /** One calendar: [label] is its id, as the widgets store it. */
    class Item(val label: String, val name: String, val account: String?, val color: Int, var selected: Boolean)

    /** The rows of the dialog's list. */
    inner class Host(val items: List<Item>) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the list offers one; every field is set below, so nothing
            // from the previous calendar stays.
            val view = convertView ?: layoutInflater.inflate(rowLayout, parent, false)
            val item = items[position]
            // mutate() gives this row its own drawable state, so tinting one row does not tint
            // others sharing the same background.
            view.findViewById<View>(R.id.color).background.mutate().setTint(item.color)
            view.findViewById<TextView>(R.id.calendar).text = item.name
            // A calendar without an account name leaves this text empty.
            view.findViewById<TextView>(R.id.status).text = item.account
            view.findViewById<CheckBox>(R.id.visible_check_box).isChecked = item.selected
            return view
        }
    }

    var selectedCalendars: String? = null
    var callback: SettingsCallback? = null
    /**
     * Delegates to callback's property, so setting either name sets the same value.
     */
    var listener: SettingsCallback? by ::callback
    var host: Host? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // E.g. " 3, 7,," becomes [3, 7]; blanks are dropped and null stays null.
        val selected = selectedCalendars?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        val items = ArrayList<Item>()
        val projection = arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.CALENDAR_COLOR)
        // A null cursor leaves items empty; use closes the cursor even if reading throws.
        requireContext().contentResolver.query(Calendars.CONTENT_URI, projection, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0).toString()
                // Ids are compared as strings. With no selection every calendar starts checked;
                // with [3, 7], calendar 3 is checked and 5 is not.
                items += Item(id, c.getString(1).orEmpty(), c.getString(2), c.getInt(3), selected.isNullOrEmpty() || id in selected)
            }
        }
        val adapter = Host(items)
        host = adapter
        val list = ListView(requireContext())
        list.adapter = adapter
        // Items is shared with the adapter, so notifyDataSetChanged redraws the toggled check box.
        list.setOnItemClickListener { _, _, position, _ ->
            items[position].selected = !items[position].selected
            adapter.notifyDataSetChanged()
        }
        // Cancel has no listener, so it only dismisses and nothing is reported.
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.select_visible_calendars_title)
            .setView(list)
            .setPositiveButton(android.R.string.ok, ButtonClickHandler(this, 1))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
