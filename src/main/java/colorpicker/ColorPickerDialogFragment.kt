package colorpicker

import afzkl.development.colorpickerview.view.ColorPickerView
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The colour picker dialog of the widget settings screens. It starts from the "color" argument;
 * the screen sets the title, the three buttons' listeners and the neutral ("default") button's
 * text before showing it, and reads [colorPicker] when a button is pressed.
 */
class ColorPickerDialogFragment : DialogFragment() {
    var titleResId = 0
    var positiveListener: DialogInterface.OnClickListener? = null
    var negativeListener: DialogInterface.OnClickListener? = null
    var neutralListener: DialogInterface.OnClickListener? = null
    var neutralButtonText: String = ""
    lateinit var colorPicker: ColorPickerView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        colorPicker = ColorPickerView(requireContext())
        colorPicker.setColor(requireArguments().getInt("color"))
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(titleResId)
            .setView(colorPicker)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, negativeListener)
            .setNeutralButton(neutralButtonText, neutralListener)
            .create()
    }
}
