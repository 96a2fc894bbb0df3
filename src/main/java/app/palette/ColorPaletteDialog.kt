package app.palette

import alertdialog.AlertDialogBuilder
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TableRow
import app.dialog.listeners.ButtonClickHandler
import chips.ChipGroupHolder
import com.android.colorpicker.ColorPickerPalette
import com.android.colorpicker.R
import com.jalvivex.colorpicker.ColorPalettePickerSwatch
import dialogs.BaseDialogFragment

/**
 * Dialog of theme swatches. Picking one goes through selectPalette, which reports the theme to
 * listener and then closes the dialog.
 */
class ColorPaletteDialog : BaseDialogFragment() {
    private var themeColors: ArrayList<IntArray>? = null
    private var savedPaletteColors: IntArray? = null
    private var selectedPalette = 0

    var listener: ChipGroupHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let { bundle ->
            savedPaletteColors = bundle.getIntArray("palette_colors")
            savedPaletteColors?.let { colors ->
                themeColors = ArrayList()
                // the colors are stored flat, three per theme
                var i = 0
                // The array length must be a multiple of three, or the last group would index past
                // the end. For example, nine ints give three themes.
                while (i < colors.size) {
                    themeColors?.add(intArrayOf(colors[i], colors[i + 1], colors[i + 2]))
                    i += 3
                }
            }
            // Falls back to 0 when the key is absent.
            selectedPalette = bundle.getInt("selected_palette")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = getActivity()
        val view = contentView()
        // With no theme colors, the dialog shows the content view without any swatches.
        themeColors?.let { colors ->
            val palette = paletteView()
            val size = mSize
            palette.w = mColumns
            val res = palette.resources
            // A size of 1 picks the large swatch dimensions; any other value picks the small ones.
            if (size == 1) {
                palette.u = res.getDimensionPixelSize(R.dimen.color_swatch_large)
                palette.v = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large)
            } else {
                palette.u = res.getDimensionPixelSize(R.dimen.color_swatch_small)
                palette.v = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small)
            }
            palette.e = this
            palette.s = res.getString(R.string.color_swatch_description)
            palette.t = res.getString(R.string.color_swatch_description_selected)

            if (mProgress != null && paletteView() != null) {
                mProgress.visibility = View.GONE
                paletteView().setThemeColors(colors)
                paletteView().setCurrentTheme(selectedPalette)

                // lay the theme swatches out in rows of palette.w cells
                val table = paletteView()
                if (table.y != null) {
                    table.removeAllViews()
                    var row = table.b()
                    var rowNumber = 0
                    var theme = 0
                    var cellsInRow = 0
                    while (theme < table.y.size) {
                        // Only the swatch whose index equals table.x is created checked.
                        val swatch = ColorPalettePickerSwatch(table.context, theme == table.x, table.e)
                        swatch.setTheme(theme)
                        swatch.setColors(table.y[theme] as IntArray)
                        val params = TableRow.LayoutParams(table.u, table.u)
                        params.setMargins(table.v, table.v, table.v, table.v)
                        swatch.layoutParams = params
                        table.e(rowNumber, theme, cellsInRow, theme == 0, swatch)
                        ColorPickerPalette.a(row, swatch, rowNumber)
                        cellsInRow++
                        if (cellsInRow == table.w) {
                            table.addView(row)
                            row = table.b()
                            rowNumber++
                            cellsInRow = 0
                        }
                        theme++
                    }
                    // fill the rest of the last row with empty cells
                    if (cellsInRow > 0) {
                        // Placeholders keep the last row's cells lined up with the columns above.
                        // When the count divides evenly, cellsInRow is 0 and the spare row from
                        // table.b() is never added.
                        while (cellsInRow != table.w) {
                            val placeholder = ImageView(table.context)
                            val params = TableRow.LayoutParams(table.u, table.u)
                            params.setMargins(table.v, table.v, table.v, table.v)
                            placeholder.layoutParams = params
                            ColorPickerPalette.a(row, placeholder, rowNumber)
                            cellsInRow++
                        }
                        table.addView(row)
                    }
                }
                paletteView().visibility = View.VISIBLE
            }
        }

        // Throws if the fragment is not attached to an activity.
        val ab = AlertDialogBuilder(activity!!)
        ab.setTitle(mTitleResId)
        ab.params.view = view

        mAlertDialog = ab.create()

        val okText = getString(R.string.set_to_default_palette_colors)

        mAlertDialog?.let { alertDialog ->
            alertDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                okText,
                ButtonClickHandler(this, 4)
            )
        }

        return mAlertDialog!!
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flat array is saved as it was read, so a restore rebuilds the same themes.
        outState.putIntArray("palette_colors", savedPaletteColors)
        outState.putInt("selected_palette", selectedPalette)
    }

    fun selectPalette(theme: Int) {
        // The listener hears the theme before selectedPalette changes. A null listener is skipped,
        // but the dialog still closes.
        listener?.onThemeSelected(theme)

        selectedPalette = theme
        dismiss()
    }
}
