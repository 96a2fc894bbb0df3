// Stand-in for the AOSP colour picker's swatch (com.android.colorpicker is not served): a square
// of one colour that reports its colour when clicked. Only what the app's palette swatch uses.
package com.android.colorpicker;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {
  public interface OnColorSelectedListener {
    void onColorSelected(int color);
  }

  private int mColor;
  private final OnColorSelectedListener mOnColorSelectedListener;

  public ColorPickerSwatch(Context context, int color, boolean checked,
      OnColorSelectedListener listener) {
    super(context);
    mColor = color;
    mOnColorSelectedListener = listener;
    setColor(color);
    setOnClickListener(this);
  }

  protected void setColor(int color) {
    mColor = color;
    setBackgroundColor(color);
  }

  @Override
  public void onClick(View v) {
    if (mOnColorSelectedListener != null) {
      mOnColorSelectedListener.onColorSelected(mColor);
    }
  }
}
