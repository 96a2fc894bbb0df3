/*
 * Writes a checkbox's new state to the bound holiday and to the copy at the same position in the
 * adapter's items list.
 */
package app.holidays.filter

import android.widget.CompoundButton
import app.calendar.Holiday

class HolidayCheckedChangeListener(
	private val item: Holiday,
	private val adapter: HolidayAdapter,
	private val position: Int
) : CompoundButton.OnCheckedChangeListener {

	override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
		item.isChecked = isChecked
		adapter.items[position] = adapter.items[position].copy(isChecked = isChecked)
	}
}
