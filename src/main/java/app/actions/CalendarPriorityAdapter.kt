/*
 * Shows calendar priority items as rows with the calendar name, account name and a tinted color
 * swatch. The items list is shared: the dialog's load callback refills it, the drag callback
 * reorders it in place and the OK listener reads its order, so each change needs a notify call.
 */
package app.actions

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.ViewGroup
import app.calendar.CalendarPriorityItem
import app.calendar.ColorPalette
import app.color.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.jalvivex.selectcalendars.R

class CalendarPriorityAdapter(
    val items: ArrayList<CalendarPriorityItem>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * First argument to getVariant for every swatch; it is read at bind time, so a change
         * shows only on rows bound afterwards.
         */
        var opacity = 1

        private val colorProvider: ColorPalette by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                ColorUtils
            }

        override fun getItemCount(): Int = items.size

        /**
         * The cast holds because onCreateViewHolder only makes CalendarViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (
                    holder as CalendarViewHolder
                    ).apply {
                calendarView.text = items[position].name
                accountView.text = items[position].accountName

                // A null background leaves the swatch untinted; SRC_ATOP keeps the drawable's
                // shape and replaces its color.
                colorView.background?.setColorFilter(
                    colorProvider.getVariant(
                        opacity,
                        items[position].color,
                        false
                    ),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.draggable_calendar_item,
                    parent,
                    false
                )
            return CalendarViewHolder(
                view
            )
        }
    }
