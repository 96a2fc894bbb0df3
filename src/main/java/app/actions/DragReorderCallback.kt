/*
 * Lets rows be dragged up or down to reorder one of two lists, picked by the constructor: a
 * CalendarPriorityAdapter's items or the items of a SortOptionsDialogFragment's adapter. The mode
 * and target are fixed at construction, and onMove casts the target by mode. Each move changes the
 * backing list in place, then notifies the adapter so the row animation matches the data.
 */
package app.actions

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ui.sort.SortOptionsDialogFragment
import java.util.Collections

class DragReorderCallback : ItemTouchHelper.Callback {

    enum class Mode {
        CALENDAR_PRIORITY, MONTH_FILTER
    }

    private val mode: Mode
    /**
     * Held untyped; each constructor pairs it with the mode whose cast in onMove expects it.
     */
    private val target: Any

    constructor(adapter: CalendarPriorityAdapter) : super() {
        mode = Mode.CALENDAR_PRIORITY
        target = adapter
    }

    constructor(dialog: SortOptionsDialogFragment) : super() {
        mode = Mode.MONTH_FILTER
        target = dialog
    }

    // 196611 (0x30003): drag up and down allowed, no swipe
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int = when (mode) {
        Mode.CALENDAR_PRIORITY -> 196611
        Mode.MONTH_FILTER -> 196611
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        targetHolder: RecyclerView.ViewHolder
    ): Boolean {
        when(mode) {
            Mode.CALENDAR_PRIORITY -> {
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = targetHolder.bindingAdapterPosition
                val adapter = target as CalendarPriorityAdapter

                // Removing then reinserting gives the same order as a rotation: [A,B,C] from 2 to
                // 0 removes C to get [A,B], then inserts it at 0 to get [C,A,B].
                adapter.items.add(
                    toPosition,
                    adapter.items.removeAt(fromPosition)
                )
                adapter.notifyItemMoved(fromPosition, toPosition)
            }
            Mode.MONTH_FILTER -> {
                val fromPosition = viewHolder.bindingAdapterPosition
                val toPosition = targetHolder.bindingAdapterPosition
                val dialog = target as SortOptionsDialogFragment
                val adapter = dialog.adapter
                // Rotating the span between the two rows shifts the rows in between, so the other rows
                // keep their order. Example: moving [A,B,C,D] from 0 to 2 gives [B,C,A,D].
                if (fromPosition < toPosition) Collections.rotate(adapter.items.subList(fromPosition, toPosition + 1), -1)
                else Collections.rotate(adapter.items.subList(toPosition, fromPosition + 1), 1)
                adapter.notifyItemMoved(fromPosition, toPosition)
            }
        }
        // Returning true accepts each step, so the helper keeps calling onMove as the row passes
        // more neighbours.
        return true
    }

    /**
     * Not reached, as the movement flags allow no swipe.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
