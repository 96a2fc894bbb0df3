/*
 * Looks up a row's calendar name, account name and color swatch views once per inflated row, so
 * binding reuses them.
 */
package app.actions

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvivex.selectcalendars.R

class CalendarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val calendarView: TextView = itemView.findViewById(R.id.calendar)
    val accountView: TextView = itemView.findViewById(R.id.account)
    val colorView: View = itemView.findViewById(R.id.color)
}
