package app.colorpicker

import afzkl.development.colorpickerview.view.ColorPanelView
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import app.color.PaletteUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.DisplayUtils

/**
 * The settings screens' colour dialog: a grid of colours over the chosen one ([colorPicker],
 * starting at the "color" argument). OK reports to [onColorSelectedListener], the [defaultLabel]
 * button to [onResetListener].
 */
class ColorPickerFragment : DialogFragment() {
    var defaultLabel: String? = null
    var onColorSelectedListener: DialogInterface.OnClickListener? = null
    var onResetListener: DialogInterface.OnClickListener? = null
    var titleResId = 0
    lateinit var colorPicker: ColorPanelView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val size = DisplayUtils.dpToPx(context, 40)
        val margin = DisplayUtils.dpToPx(context, 4)
        colorPicker = ColorPanelView(context).apply {
            color = arguments?.getInt("color") ?: 0
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size)
        }
        val grid = GridLayout(context).apply { columnCount = 6 }
        for (color in PaletteUtils.paletteColors.take(24)) {
            grid.addView(ColorPanelView(context).apply {
                this.color = color
                setOnClickListener { colorPicker.color = color }
                layoutParams = GridLayout.LayoutParams().apply {
                    width = size
                    height = size
                    setMargins(margin, margin, margin, margin)
                }
            })
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(size / 2, size / 2, size / 2, 0)
            addView(colorPicker)
            addView(grid)
        }
        val builder = MaterialAlertDialogBuilder(context)
            .setView(content)
            .setPositiveButton(android.R.string.ok, onColorSelectedListener)
            .setNegativeButton(android.R.string.cancel, null)
        if (titleResId != 0) builder.setTitle(titleResId)
        if (defaultLabel != null) builder.setNeutralButton(defaultLabel, onResetListener)
        return builder.create()
    }
}
