package com.jalvivex.colorpicker

import afzkl.development.colorpickerview.view.ColorPanelView
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.GridLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.DisplayUtils

/**
 * The colour picker dialog of the widget settings screens: a grid of colour swatches with the
 * colour of argument "color" first. A tapped swatch becomes [selectedColor]; OK runs
 * [onColorChangedListener], Cancel [onDismissListener], and the neutral button, shown when [text]
 * is set, [buttonOnClickListener].
 */
class ColorPickerFragment : DialogFragment() {
    var title = 0
    var text: String? = null
    var selectedColor = 0
    var onColorChangedListener: DialogInterface.OnClickListener? = null
    var onDismissListener: DialogInterface.OnClickListener? = null
    var buttonOnClickListener: DialogInterface.OnClickListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        selectedColor = requireArguments().getInt("color")
        val size = DisplayUtils.dpToPx(context, 40)
        val grid = GridLayout(context).apply { columnCount = 6 }
        val panels = ArrayList<ColorPanelView>()
        for (color in intArrayOf(selectedColor) + SWATCHES) {
            val panel = ColorPanelView(context)
            panel.color = color
            panel.alpha = if (color == selectedColor) 1f else 0.6f
            panel.setOnClickListener {
                selectedColor = color
                panels.forEach { it.alpha = if (it === panel) 1f else 0.6f }
            }
            panels += panel
            grid.addView(panel, GridLayout.LayoutParams().apply { width = size; height = size; setMargins(4, 4, 4, 4) })
        }
        val builder = MaterialAlertDialogBuilder(context)
            .setView(grid)
            .setPositiveButton(android.R.string.ok, onColorChangedListener)
            .setNegativeButton(android.R.string.cancel, onDismissListener)
        if (title != 0) builder.setTitle(title)
        text?.let { builder.setNeutralButton(it, buttonOnClickListener) }
        return builder.create()
    }

    companion object {
        private val SWATCHES = intArrayOf(
            -0xbbcca, -0x16e19d, -0x63d850, -0x98c549, -0xc0ae4b, -0xde690d, -0xfc560c, -0xff432c,
            -0xff6978, -0xb350b0, -0x743cb6, -0x3223c7, -0x14c5, -0x3ef9, -0x6800, -0xa8de,
            -0x86aab8, -0x616162, -0x9f8275, -0x1, -0x1000000,
        )
    }
}
