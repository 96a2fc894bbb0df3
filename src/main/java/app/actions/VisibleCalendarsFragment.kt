package app.actions

import android.app.Dialog
import android.os.Bundle
import android.provider.CalendarContract.Calendars
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R

/**
 * The visible-calendars dialog of a widget's settings: the device's calendars with a check each.
 * [selectedCalendars] holds the checked ids joined by "," (null or empty: every visible calendar);
 * OK hands the new selection to [listener] (null when every calendar is checked).
 */
class VisibleCalendarsFragment : DialogFragment() {
    var selectedCalendars: String? = null
    var listener: ((String?) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ids = ArrayList<Long>()
        val names = ArrayList<String>()
        requireContext().contentResolver.query(
            Calendars.CONTENT_URI, arrayOf(Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME),
            "${Calendars.VISIBLE}=1", null, "${Calendars._ID} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                ids += c.getLong(0)
                names += c.getString(1) ?: ""
            }
        }
        val chosen = selectedCalendars?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val checked = BooleanArray(ids.size) { chosen.isEmpty() || ids[it].toString() in chosen }
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.select_visible_calendars_title)
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val selection = ids.filterIndexed { i, _ -> checked[i] }
                listener?.invoke(if (selection.size == ids.size) null else selection.joinToString(","))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}
