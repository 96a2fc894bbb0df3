// Stand-in for the AOSP colour picker dialog (com.android.colorpicker is not served): a dialog
// fragment that reads its title, columns and swatch size from its arguments ("title_id",
// "columns", "size"). Subclasses build the dialog around the palette view.
package com.android.colorpicker;

import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorPickerDialog extends DialogFragment
    implements ColorPickerSwatch.OnColorSelectedListener {
  public static final int SIZE_LARGE = 1;
  public static final int SIZE_SMALL = 2;

  protected AlertDialog mAlertDialog;
  protected int mTitleResId;
  protected int mColumns;
  protected int mSize;
  protected ColorPickerPalette mPalette;
  protected ProgressBar mProgress;
  protected ColorPickerSwatch.OnColorSelectedListener mListener;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mTitleResId = getArguments().getInt("title_id");
      mColumns = getArguments().getInt("columns");
      mSize = getArguments().getInt("size");
    }
  }

  @Override
  public void onColorSelected(int color) {
    if (mListener != null) {
      mListener.onColorSelected(color);
    }
    dismiss();
  }
}
