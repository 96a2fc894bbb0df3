package app.data

import androidx.recyclerview.widget.DiffUtil
import app.calendar.Holiday

/**
 * Rows of the holiday filter list: one per submitted holiday, so each newly loaded list (another
 * calendar's holidays too) is bound afresh and the row listeners take its items and positions.
 */
class ItemDiffCallback : DiffUtil.ItemCallback<Holiday>() {
    override fun areItemsTheSame(oldItem: Holiday, newItem: Holiday): Boolean = oldItem === newItem

    override fun areContentsTheSame(oldItem: Holiday, newItem: Holiday): Boolean = oldItem == newItem
}
