/*
 * Reports a dialog button to the owner's selectionListener: kind 0 sends the rows' ids in current
 * order, e.g. "5,2,9", and any other kind sends null.
 */
package app.actions

import android.content.DialogInterface

class PriorityDialogClickListener(val owner: CalendarPriorityDialogFragment, val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> owner.selectionListener?.onSecondaryTextPicked(
                owner.adapter.items.joinToString(",", transform = { it.id.toString() })
            )
            else -> owner.selectionListener?.onSecondaryTextPicked(null)
        }
    }
}
