/*
 * Flips a holiday's checked flag when its row is tapped, shows it on the checkbox, and stores a
 * copy in the adapter's item list.
 */
package app.holidays.filter

import android.view.View
import app.calendar.Holiday

class CheckClickListener(
	private val item: Holiday,
	private val holder: HolidayViewHolder,
	private val adapter: HolidayAdapter,
	private val position: Int
) : View.OnClickListener {

	override fun onClick(v: View) {
		item.isChecked = !item.isChecked
		holder.checkBox.isChecked = item.isChecked
		adapter.items[position] =
			adapter.items[position].copy(isChecked = item.isChecked)
	}
}
