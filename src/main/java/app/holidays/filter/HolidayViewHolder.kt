/*
 * Looks up the title and checkbox views of one inflated holiday row once, and keeps the row view
 * for its click listener.
 */
package app.holidays.filter

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvivex.core.presentation.ui.holidaysfilter.R

class HolidayViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

	val title: TextView = itemView.findViewById(R.id.title)
	val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)
	val root: View = itemView
}
