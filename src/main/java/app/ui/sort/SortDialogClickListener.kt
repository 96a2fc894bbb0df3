package app.ui.sort

import android.content.DialogInterface

import sorting.SortDirection

/** Handles the OK and default buttons of the sort options dialog. */
class SortDialogClickListener(private val mDialog: SortOptionsDialogFragment,
                              private val type: Int) :
    DialogInterface.OnClickListener {

    /**
     * Type 0 is the OK button; any other type, used for the default button, sends null.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            // Encodes every row as key|criteria|direction, with 0 for ascending and 1 otherwise,
            // all joined by "|". Two rows give "k1|0|0|k2|2|1".
            0 -> {
                (mDialog.listener)?.onSortOptionsSelected(mDialog.adapter.items
                        .joinToString("|") {
                                "${it.key}|${it.criteria}|" +
                                    "${if (it.direction == SortDirection.ASCENDING) 0 else 1}"
                        })
            }
            else -> {
                (mDialog.listener)?.onSortOptionsSelected(null)
            }
        }
    }
}
