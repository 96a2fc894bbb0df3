package app.ui.sort

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.t0_2

import com.jalvivex.core.presentation.ui.R

import sorting.SortDirection
import sorting.SortItem

import recycler.RecyclerAdapter
import recycler.RecyclerHolder

class SortOptionsAdapter(val items: List<SortItem>) : RecyclerAdapter() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerHolder, position: Int) {
        // Safe because onCreateViewHolder only creates SortOrderViewHolder.
        val vh = holder as SortOrderViewHolder
        val sortItem = items[position]
        vh.criteriaText.text = sortItem.label
        // Spinner position 0 means ascending and 1 means any other direction, the same mapping the
        // OK click encodes.
        val selection = if (sortItem.direction == SortDirection.ASCENDING) 0 else 1
        vh.orderSpinner.setSelection(selection)
        // Rebound on every bind because recycled holders would otherwise keep the old item's
        // listener.
        vh.orderSpinner.onItemSelectedListener = t0_2(sortItem, 4)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the view itself.
        val view = inflater.inflate(R.layout.sort_order_item_layout, parent, false)
        return SortOrderViewHolder(view)
    }
}
