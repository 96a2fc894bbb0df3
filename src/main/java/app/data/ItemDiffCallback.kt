package app.data

import androidx.recyclerview.widget.DiffUtil
import app.calendar.Holiday

/** Rows of the holiday filter list: one per title, changed when its date or check changes. */
class ItemDiffCallback : DiffUtil.ItemCallback<Holiday>() {
    override fun areItemsTheSame(oldItem: Holiday, newItem: Holiday): Boolean = oldItem.title == newItem.title

    override fun areContentsTheSame(oldItem: Holiday, newItem: Holiday): Boolean = oldItem == newItem
}
