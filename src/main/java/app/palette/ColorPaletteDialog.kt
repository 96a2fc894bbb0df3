/*
 * Shows a dialog of theme swatches on the color picker layout, where each theme is three colors
 * drawn as one ColorPalettePickerSwatch. Callers set themeColors, colorValues, selectedPalette and
 * listener before the dialog is shown. onCreateDialog then turns themeColors into table rows of
 * the palette. After recreation, onCreate rebuilds themeColors from the flat colorValues array
 * that onSaveInstanceState stored, together with the selected index. The neutral button's clicks
 * go to a ButtonClickHandler built with this dialog.
 */
package app.palette

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableRow
import app.dialog.listeners.ButtonClickHandler
import chips.ChipGroupHolder
import com.android.colorpicker.ColorPickerDialog
import com.android.colorpicker.ColorPickerPalette
import com.android.colorpicker.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.colorpicker.ColorPalettePickerSwatch

/**
 * Dialog of theme swatches. Picking one goes through selectTheme, which reports the theme to
 * listener and then closes the dialog.
 */
class ColorPaletteDialog : ColorPickerDialog() {
    /**
     * One three-int array per theme, in display order. The swatch table is built only when this is
     * non-null; otherwise the inflated palette is left as it is.
     */
    var themeColors: ArrayList<IntArray>? = null
    /**
     * Flat copy of the theme colors, three ints per theme. Only this array is saved to the bundle,
     * so themeColors can be rebuilt after recreation only if this was set too.
     */
    var colorValues: IntArray? = null
    /**
     * Index into themeColors of the swatch shown checked. It is kept across recreation and updated
     * by selectTheme.
     */
    var selectedPalette = 0

    /**
     * Receives the chosen theme index from selectTheme. When this is null, a pick only closes the
     * dialog.
     */
    var listener: ChipGroupHolder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring runs only on recreation. themeColors is replaced only when a saved color array
        // exists.
        savedInstanceState?.let { bundle ->
            colorValues = bundle.getIntArray("palette_colors")
            colorValues?.let { colors ->
                themeColors = ArrayList()
                // the colors are stored flat, three per theme
                var i = 0
                // For example, [a,b,c,d,e,f] becomes [[a,b,c],[d,e,f]], and i steps 0 then 3.
                while (i < colors.size) {
                    themeColors?.add(intArrayOf(colors[i], colors[i + 1], colors[i + 2]))
                    i += 3
                }
            }
            // If the key is missing, getInt returns 0, so the first theme is checked.
            selectedPalette = bundle.getInt("selected_palette")
        }
    }

    /**
     * The dialog view is inflated here, so the palette is rebuilt from themeColors every time the
     * dialog is created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = getActivity()
        val view = LayoutInflater.from(activity).inflate(R.layout.color_picker_dialog, null)
        mProgress = view.findViewById(android.R.id.progress)
        mPalette = view.findViewById(R.id.color_picker)
        themeColors?.let { colors ->
            val palette = mPalette
            // init is called before the loop because the loop reads the palette's mSwatchLength,
            // mMarginSize and mNumColumns.
            palette.init(mSize, mColumns, this)

            if (mProgress != null && mPalette != null) {
                mProgress.visibility = View.GONE

                // lay the theme swatches out in rows of palette.mNumColumns cells
                val table = mPalette
                // Clearing first stops rows from an earlier build from staying next to the new
                // ones.
                table.removeAllViews()
                var row = table.createTableRow()
                var rowNumber = 0
                var theme = 0
                var cellsInRow = 0
                // With 5 themes and 3 columns, row 0 takes themes 0 to 2 and is added when
                // cellsInRow reaches 3. Row 1 takes themes 3 and 4 and is finished by the
                // placeholder block below.
                while (theme < colors.size) {
                    // Only the swatch whose index equals selectedPalette is created checked.
                    val swatch = ColorPalettePickerSwatch(table.context, theme == selectedPalette, this)
                    swatch.setTheme(theme)
                    swatch.setColors(colors[theme])
                    val params = TableRow.LayoutParams(table.mSwatchLength, table.mSwatchLength)
                    params.setMargins(table.mMarginSize, table.mMarginSize, table.mMarginSize, table.mMarginSize)
                    swatch.layoutParams = params
                    // Passes the row, the theme index, the cell position and the checked state so
                    // the palette can set this swatch's description.
                    table.setSwatchDescription(rowNumber, theme, cellsInRow, theme == selectedPalette, swatch)
                    ColorPickerPalette.addSwatchToRow(row, swatch, rowNumber)
                    cellsInRow++
                    if (cellsInRow == table.mNumColumns) {
                        table.addView(row)
                        row = table.createTableRow()
                        rowNumber++
                        cellsInRow = 0
                    }
                    theme++
                }
                // fill the rest of the last row with empty cells
                if (cellsInRow > 0) {
                    // Placeholders keep the last row's cells lined up with the columns above.
                    // When the count divides evenly, cellsInRow is 0 and the spare row from
                    // table.createTableRow() is never added.
                    while (cellsInRow != table.mNumColumns) {
                        val placeholder = ImageView(table.context)
                        val params = TableRow.LayoutParams(table.mSwatchLength, table.mSwatchLength)
                        params.setMargins(table.mMarginSize, table.mMarginSize, table.mMarginSize, table.mMarginSize)
                        placeholder.layoutParams = params
                        ColorPickerPalette.addSwatchToRow(row, placeholder, rowNumber)
                        cellsInRow++
                    }
                    table.addView(row)
                }
                // The palette is made visible only after all rows are attached, in place of the
                // hidden progress view.
                mPalette.visibility = View.VISIBLE
            }
        }

        val ab = MaterialAlertDialogBuilder(activity!!)
        ab.setTitle(mTitleResId)
        ab.setView(view)

        mAlertDialog = ab.create()

        // Label for the neutral button. Despite the variable's name, it is not a positive button.
        val okText = getString(R.string.set_to_default_palette_colors)

        mAlertDialog?.let { alertDialog ->
            alertDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                okText,
                ButtonClickHandler(this, 4)
            )
        }

        // mAlertDialog was just assigned from ab.create(), so the !! does not fail here.
        return mAlertDialog!!
    }

    /**
     * themeColors itself is not written; onCreate rebuilds it from palette_colors.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putIntArray("palette_colors", colorValues)
        outState.putInt("selected_palette", selectedPalette)
    }

    /**
     * The listener is called before selectedPalette changes, so a listener that reads
     * selectedPalette still sees the previous index.
     */
    fun selectTheme(theme: Int) {
        listener?.onThemeSelected(theme)

        selectedPalette = theme
        dismiss()
    }
}
