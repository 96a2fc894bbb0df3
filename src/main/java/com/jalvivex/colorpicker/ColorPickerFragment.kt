package com.jalvivex.colorpicker

import afzkl.development.colorpickerview.view.ColorPanelView
import afzkl.development.colorpickerview.view.ColorPickerView
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.DisplayUtils

/**
 * The colour picker dialog of the widget settings screens: a hue / saturation picker
 * ([colorPicker]) starting at the colour of argument "color", over a grid of colour swatches that
 * set it. OK runs [onColorChangedListener], Cancel [onDismissListener], and the neutral button,
 * shown when [text] is set, [buttonOnClickListener]. The list and day-and-week screens name this
 * dialog `colorpicker.ColorPickerDialogFragment` and `app.colorpicker.ColorPickerFragment`, and
 * its members by the second names below.
 */
class ColorPickerFragment : DialogFragment() {
    var title = 0
    var text: String? = null
    var onColorChangedListener: DialogInterface.OnClickListener? = null
    var onDismissListener: DialogInterface.OnClickListener? = null
    var buttonOnClickListener: DialogInterface.OnClickListener? = null
    lateinit var colorPicker: ColorPickerView

    /** The colour the dialog returns: the picker's. */
    var selectedColor: Int
        get() = colorPicker.color
        set(value) { colorPicker.color = value }

    var titleResId by this::title
    var neutralButtonText by this::text
    var defaultLabel by this::text
    var positiveListener by this::onColorChangedListener
    var onColorSelectedListener by this::onColorChangedListener
    var negativeListener by this::onDismissListener
    var neutralListener by this::buttonOnClickListener
    var onResetListener by this::buttonOnClickListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val size = DisplayUtils.dpToPx(context, 40)
        colorPicker = ColorPickerView(context)
        colorPicker.color = requireArguments().getInt("color")
        val grid = GridLayout(context).apply { columnCount = 6 }
        for (color in SWATCHES) {
            val panel = ColorPanelView(context)
            panel.color = color
            panel.setOnClickListener { colorPicker.color = color }
            grid.addView(panel, GridLayout.LayoutParams().apply { width = size; height = size; setMargins(4, 4, 4, 4) })
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(size / 2, size / 2, size / 2, 0)
            addView(colorPicker)
            addView(grid)
        }
        val builder = MaterialAlertDialogBuilder(context)
            .setView(content)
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
