/*
 * Swatch that shows a ColorPalette disc and a checkmark instead of a single colour, and reports
 * its theme to a ColorPaletteDialog when tapped. The constructor inflates the layout into this
 * view, finds both children and registers itself as the click listener.
 */
package com.jalvivex.colorpicker;

import app.palette.ColorPaletteDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.android.colorpicker.ColorPickerSwatch;
import com.android.colorpicker.R;

public class ColorPalettePickerSwatch extends ColorPickerSwatch {
   public int theme;
   public final ColorPaletteDialog listener;
   public final ColorPalette palette;
   public final ImageView checkmark;

   public ColorPalettePickerSwatch(Context context, boolean selected, ColorPaletteDialog listener) {
      super(context, -1, selected, null);
      this.listener = listener;
      LayoutInflater.from(context).inflate(R.layout.color_palette_picker_swatch, this);
      this.palette = (ColorPalette)this.findViewById(R.id.color_palette);
      this.checkmark = (ImageView)this.findViewById(R.id.color_palette_picker_checkmark);
      // setColor is overridden to do nothing, so this call and any other single-colour update
      // leave the swatch unchanged.
      this.setColor(-1);
      this.setChecked(selected);
      this.setOnClickListener(this);
   }

   private void setChecked(boolean checked) {
      if (checked) {
         // 0 is View.VISIBLE and 8 is View.GONE, so an unchecked swatch gives the mark no space.
         this.checkmark.setVisibility(0);
      } else {
         this.checkmark.setVisibility(8);
      }
   }

   public void setColors(int[] colors) {
      if (this.palette != null) {
         this.palette.setColors(colors);
      }
   }

   public void setTheme(int theme) {
      this.theme = theme;
   }

   @Override
   public final void onClick(View view) {
      ColorPaletteDialog currentListener = this.listener;
      if (currentListener != null) {
         // theme is 0 unless setTheme was called before the tap.
         currentListener.selectTheme(this.theme);
      }
   }

   @Override
   public void setColor(int color) {
      // do nothing
   }
}
