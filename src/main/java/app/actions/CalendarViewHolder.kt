package app.actions

import android.view.View
import android.widget.TextView
import com.jalvivex.selectcalendars.R
import y0.n0_2

/**
 * Caches the three child views once so that binding a row does not search the layout again.
 */
class CalendarViewHolder(itemView: View) : n0_2(itemView) {
    val calendarView: TextView = itemView.findViewById(R.id.calendar)
    val accountView: TextView = itemView.findViewById(R.id.account)
    val colorView: View = itemView.findViewById(R.id.color)
}
