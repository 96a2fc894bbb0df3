/*
 * Base activity that gives subclasses a fullscreen layout with a shared toolbar. onCreate prepares
 * the window, sets the common layout, looks up the app bar and toolbar, colors the title with the
 * theme's colorOnSurface and makes the toolbar the support action bar. It then applies the
 * SURFACE_2 app bar color and window insets through protected methods that subclasses can
 * override.
 */
package com.jalvivex.core.presentation.designsystem.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.elevation.SurfaceColors;
import com.jalvivex.core.presentation.designsystem.R;

import utils.CalendarUtils;
import utils.ColorUtils;

/**
 * Base activity that shows its content in a fullscreen layout with a common toolbar.
 */
public class ImmersiveActivityCommon extends AppCompatActivity {
  protected Toolbar toolbar;
  protected AppBarLayout appBarLayout;

  protected void applyImmersiveInsets() {
    ViewGroup mainView = findViewById(R.id.main_frame);
    CalendarUtils.applyWindowInsets(this, appBarLayout, mainView);
  }

  protected int getOnSurfaceColor() {
    return ColorUtils.getThemeColor(this, com.google.android.material.R.attr.colorOnSurface);
  }

  protected void applyDefaultAppBarColor() {
    applyAppBarColor(SurfaceColors.SURFACE_2.getColor(this));
  }

  protected void applyAppBarColor(int color) {
    CalendarUtils.setAppBarColor(this, appBarLayout, color);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CalendarUtils.setupWindow(this);
    setContentView(R.layout.fullscreen_with_common_toolbar);

    // These lookups must follow setContentView, and the color and inset calls below need
    // appBarLayout to be assigned already.
    appBarLayout = findViewById(R.id.appbar);

    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(getOnSurfaceColor());
    setSupportActionBar(toolbar);

    applyDefaultAppBarColor();
    applyImmersiveInsets();
  }
}
