/*
 * Switch preference that swaps in a Material 3 switch widget layout; every constructor sets the
 * widget layout id after calling super, so it replaces whatever id the superclass constructor
 * stored, including one taken from XML attributes.
 */
package com.jalvivex.core.presentation.designsystem.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import com.jalvivex.core.presentation.designsystem.R$layout;

public class Material3SwitchCompat extends SwitchPreferenceCompat {
   public Material3SwitchCompat(Context context) {
      // Passing null attrs makes this equivalent to the two-argument form with no XML attributes.
      super(context, null);
      this.mWidgetLayoutResId = R$layout.preference_widget_material3_switch;
   }

   public Material3SwitchCompat(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.mWidgetLayoutResId = R$layout.preference_widget_material3_switch;
   }

   public Material3SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.mWidgetLayoutResId = R$layout.preference_widget_material3_switch;
   }

   public Material3SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);
      this.mWidgetLayoutResId = R$layout.preference_widget_material3_switch;
   }
}
