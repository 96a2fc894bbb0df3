package app.widget.settings2

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/**
 * Enables the dialog's positive button only while the text field holds something
 * besides whitespace. Both kinds behave alike.
 */
class PresetNameWatcher(
    private val holder: AlertDialog,
    val kind: Int,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Not used.
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Not used.
    }

    override fun afterTextChanged(s: Editable) {
        val button: View = holder.getButton(DialogInterface.BUTTON_POSITIVE)
        // Only enable the button when the field contains something
        // besides whitespace.
        val text: String = s.toString()
        // Any char with a code at or below space counts as whitespace, control characters
        // included.
        var length: Int = text.length - 1

        var st = 0
        var startFound = false
        // The loop advances st past leading whitespace, then pulls length back past trailing
        // whitespace.
        while (st <= length) {
            val currentChar: Char = text.get(if (!startFound) st else length)
            val is_space: Boolean = (currentChar.code <= ' '.code)
            if (!startFound) {
                if (is_space) {
                    ++st
                } else {
                    startFound = true
                }
            } else {
                if (is_space) {
                    --length
                } else {
                    break
                }
            }
        }

        // For "  ab ", st ends at 2 and length at 3, leaving "ab". An empty or all-whitespace
        // field gives an empty sequence and disables the button.
        button.setEnabled(!TextUtils.isEmpty(text.subSequence(st, length + 1).toString()))
    }
}
