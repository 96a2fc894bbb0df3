/*
 * Shows holidays as checkbox rows and keeps items, a copied mutable list indexed like the
 * displayed list, which the row listeners update by position.
 */
package app.holidays.filter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import app.calendar.Holiday
import app.data.ItemDiffCallback
import com.jalvivex.core.presentation.ui.holidaysfilter.R

class HolidayAdapter : ListAdapter<Holiday, HolidayViewHolder>(ItemDiffCallback()) {

	var items = mutableListOf<Holiday>() // local mutable copy

	override fun getItemCount() = currentList.size

	override fun onBindViewHolder(holder: HolidayViewHolder, position: Int) {
		val item = getItem(position)
		holder.title.text = item.title

		// A recycled holder still carries the previous row's listeners; removing them first stops
		// the isChecked assignment below from writing into another position.
		holder.root.setOnClickListener(null)
		holder.checkBox.setOnCheckedChangeListener(null)

		holder.checkBox.isChecked = item.isChecked

		holder.root.setOnClickListener(CheckClickListener(item, holder, this, position))
		holder.checkBox.setOnCheckedChangeListener(
			HolidayCheckedChangeListener(
				item,
				this,
				position
			)
		)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
		HolidayViewHolder(
			LayoutInflater.from(parent.context)
				.inflate(R.layout.holidays_filter_item, parent, false)
		)

	override fun submitList(list: List<Holiday>?) {
		// A null list gives an empty items list; super still gets the list as passed, not the
		// copies.
		val newList = list?.map { it.copy() }.orEmpty()
		items = newList.toMutableList() // keep local copy

		super.submitList(list)
	}
}
