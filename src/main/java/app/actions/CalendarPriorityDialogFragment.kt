/*
 * Shows a dialog in which the user drags calendars into a priority order and confirms it.
 * onCreateDialog makes an empty adapter, starts an asynchronous load whose ResultCallback fills
 * that adapter, and inflates the content view; onCreateView then finds the RecyclerView in that
 * view, and onActivityCreated attaches the adapter, a linear layout and the drag helper. OK
 * reports the comma-joined id order to selectionListener, the neutral button reports null, and
 * Cancel reports nothing.
 */
package app.actions

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.ItemTouchHelper
import app.calendar.viewmodel.CalendarViewModel
import app.widget.settings2.MonthByWeekPickerCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.core.shared.R.bool
import com.jalvivex.selectcalendars.R
import kotlinx.coroutines.launch

class CalendarPriorityDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {
    var recyclerView: RecyclerView? = null
    lateinit var adapter: CalendarPriorityAdapter
    var dialogView: View? = null
    /**
     * Key passed to loadPriorities; it is read in onCreateDialog, so it must be set before the
     * dialog is created.
     */
    var calendarKey: String? = null
    /**
     * Gets the button result; when it is null, OK and neutral clicks have no effect.
     */
    var selectionListener: MonthByWeekPickerCallback? = null
    /**
     * Copied into adapter.opacity when the dialog is created, so set it beforehand.
     */
    var defaultPriority = -1
    private lateinit var calendarViewModel: CalendarViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Needs onCreateView to have set recyclerView first.
        recyclerView!!.adapter = adapter
        recyclerView!!.layoutManager = LinearLayoutManager(requireActivity())
        ItemTouchHelper(DragReorderCallback(adapter)).attachToRecyclerView(recyclerView)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.calendar_priority_title)
        adapter = CalendarPriorityAdapter(
            arrayListOf()
        )
        adapter.opacity = defaultPriority

        // Scoped to this fragment, so its viewModelScope is cancelled when the fragment is finally
        // destroyed.
        calendarViewModel = ViewModelProvider(this)[CalendarViewModel::class.java]
        // Captured before launching so the load uses the key as it was at creation.
        val key = calendarKey
        val callback = ResultCallback(this@CalendarPriorityDialogFragment, 0)
        calendarViewModel.let {
            it.viewModelScope.launch {
                it.loadPriorities(
                    callback,
                    key
                )
            }
        }

        dialogView = layoutInflater.inflate(R.layout.select_calendars_priority_dialog, null)
        // Custom content view of the dialog
        builder.setView(dialogView)
        builder.setPositiveButton(
            android.R.string.ok,
            PriorityDialogClickListener(this, 0)
        )
        builder.setNegativeButton(android.R.string.cancel, null)

        builder.setNeutralButton(R.string.default_label, PriorityDialogClickListener(this, 1))

        return builder.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // dialogView exists here because DialogFragment builds the dialog, through onCreateDialog,
        // before it calls onCreateView.
        recyclerView = dialogView!!.findViewById<View>(R.id.recyclerView) as RecyclerView
        if (activity != null) {
            val res = requireActivity()
                .resources
            val isTabletConfig = res.getBoolean(bool.tablet_config)
        }

        return dialogView
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val cnt = adapter.items.size
    }
}
