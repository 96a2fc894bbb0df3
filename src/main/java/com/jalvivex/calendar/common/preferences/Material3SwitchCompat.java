/*
 * A SwitchPreferenceCompat whose four constructors each call the superclass constructor first and
 * then setWidgetLayout, which passes the preference_widget_material3_switch layout to x0. The same
 * call follows whether it is built in code or from XML attributes.
 */
package com.jalvivex.calendar.common.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreferenceCompat;

import com.jalvivex.calendar.common.R;

public class Material3SwitchCompat extends SwitchPreferenceCompat {
  public Material3SwitchCompat(Context context) {
    super(context);
    setWidgetLayout();
  }

  private void setWidgetLayout() {
    x0(R.layout.preference_widget_material3_switch);
  }

  public Material3SwitchCompat(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWidgetLayout();
  }

  public Material3SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWidgetLayout();
  }

  public Material3SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setWidgetLayout();
  }
}
