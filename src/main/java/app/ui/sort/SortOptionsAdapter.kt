/*
 * Backs the sort dialog's rows with a mutable list of SortItem, which the dialog's click listener
 * reads back when a button is pressed. Binding shows each item's label and sets its spinner,
 * position 0 for ascending and 1 for descending. Picking a spinner entry writes a copy with the
 * new direction into that same shared list.
 */
package app.ui.sort

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.recyclerview.widget.RecyclerView

import com.jalvivex.core.presentation.ui.R

import app.sort.SortDirection
import app.sort.SortItem

/** Rows of the sort options dialog: each criterion's label and a spinner of its direction. */
class SortOptionsAdapter(val items: MutableList<SortItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SortOrderViewHolder
        val sortItem = items[position]
        vh.criteriaText.text = sortItem.label
        val selection = if (sortItem.direction == SortDirection.ASCENDING) 0 else 1
        vh.orderSpinner.setSelection(selection)
        // The listener is replaced on every bind and reads the row from bindingAdapterPosition
        // when a choice is made rather than capturing position, so rows moved by dragging still
        // update the right item.
        vh.orderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, selected: Int, id: Long) {
                val row = vh.bindingAdapterPosition
                // With no current adapter position the choice has no item to update, so it is
                // dropped.
                if (row == RecyclerView.NO_POSITION) return
                // The row's item is replaced, since an item's direction is fixed.
                items[row] = items[row].copy(
                    direction = if (selected == 0) SortDirection.ASCENDING else SortDirection.DESCENDING
                )
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.sort_order_item_layout, parent, false)
        return SortOrderViewHolder(view)
    }
}
