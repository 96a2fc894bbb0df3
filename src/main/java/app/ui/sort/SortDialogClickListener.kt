package app.ui.sort

import android.content.DialogInterface


/** Handles the OK and default buttons of the sort options dialog. */
class SortDialogClickListener(private val mDialog: SortOptionsDialogFragment,
                              private val type: Int) :
    DialogInterface.OnClickListener {

    /**
     * Type 0 is the OK button; any other type, used for the default button, sends null.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            // Encodes every row as criteria:DIRECTION, joined by "|", as SortOptionsParser reads
            // it back. Two rows give "0:ASCENDING|2:DESCENDING".
            0 -> {
                (mDialog.listener)?.invoke(mDialog.adapter.items
                        .joinToString("|") { "${it.criteria}:${it.direction.name}" })
            }
            else -> {
                (mDialog.listener)?.invoke(null)
            }
        }
    }
}
