/*
 * Disables the positive button of an AlertDialog as soon as the dialog is shown. Both kind
 * branches do the same thing, and a DialogInterface that is not an AlertDialog fails the cast.
 */
package app.widget.settings2

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class DisableButtonOnShowListener(val kind: Int) :
    DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        when (kind) {
            0 -> {
                val button = (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                button.setEnabled(false)
            }
            else -> {
                val button = (di as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                button.setEnabled(false)
            }
        }
    }
}
