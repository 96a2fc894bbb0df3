// Stand-in for the AOSP colour picker's palette (com.android.colorpicker is not served): a table
// of swatches, mNumColumns to a row. The app's palette dialog lays its own swatches out, so the
// layout members it uses are public here.
package com.android.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerPalette extends TableLayout {
  public ColorPickerSwatch.OnColorSelectedListener mOnColorSelectedListener;
  public String mDescription;
  public String mDescriptionSelected;
  public int mSwatchLength;
  public int mMarginSize;
  public int mNumColumns;

  public ColorPickerPalette(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ColorPickerPalette(Context context) {
    super(context);
  }

  /** Size 1 (ColorPickerDialog.SIZE_LARGE) gives large swatches, any other size small ones. */
  public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
    mNumColumns = columns;
    Resources res = getResources();
    if (size == ColorPickerDialog.SIZE_LARGE) {
      mSwatchLength = res.getDimensionPixelSize(R.dimen.color_swatch_large);
      mMarginSize = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
    } else {
      mSwatchLength = res.getDimensionPixelSize(R.dimen.color_swatch_small);
      mMarginSize = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
    }
    mOnColorSelectedListener = listener;
    mDescription = res.getString(R.string.color_swatch_description);
    mDescriptionSelected = res.getString(R.string.color_swatch_description_selected);
  }

  public TableRow createTableRow() {
    TableRow row = new TableRow(getContext());
    row.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  /** Odd rows fill from the right, so the swatches snake through the table. */
  public static void addSwatchToRow(TableRow row, View swatch, int rowNumber) {
    if (rowNumber % 2 == 0) {
      row.addView(swatch);
    } else {
      row.addView(swatch, 0);
    }
  }

  /** Describes the swatch by its 1-based place in reading order, and whether it is selected. */
  public void setSwatchDescription(int rowNumber, int index, int rowElements, boolean selected,
      View swatch) {
    int accessibilityIndex;
    if (rowNumber % 2 == 0) {
      accessibilityIndex = index + 1;
    } else {
      int rowMax = (rowNumber + 1) * mNumColumns;
      accessibilityIndex = rowMax - rowElements;
    }
    String description = selected
        ? String.format(mDescriptionSelected, accessibilityIndex)
        : String.format(mDescription, accessibilityIndex);
    swatch.setContentDescription(description);
  }
}
