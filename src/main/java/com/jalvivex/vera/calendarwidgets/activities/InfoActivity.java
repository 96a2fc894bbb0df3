/*
 * Shows the about page. onCreate reads the tablet flag, sets up the support action bar, and puts a
 * new InfoFragment into content_frame. The Home item finishes the screen. onStart and onStop wrap
 * the visible period in CalendarUtils' startup and shutdown calls.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.preferences.InfoFragment;
import app.preferences.SettingsFragment;
import com.android.calendar.CalendarUtils;
import com.jalvivex.vera.calendarwidgets.R;

public class InfoActivity extends AppCompatActivity {

  /**
   * This is static, so all instances share it and it holds the value from the latest onCreate.
   */
  private static boolean tabletConfig;
  protected Fragment contentFragment;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if ((tabletConfig) && (contentFragment instanceof SettingsFragment)) {
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A boolean resource, so it resolves per configuration (for example by screen size) each time
    // onCreate runs.
    tabletConfig = CalendarUtils.getBooleanRes(this, R.bool.tablet_config);

    getSupportActionBar().setDisplayOptions(14);

    // content_frame has to be in the view tree so that the replace below can find its container.
    this.setContentView(R.layout.content_frame);
    // Change the title
    this.getSupportActionBar().setTitle(
        this.getResources().getString(R.string.preferences_about_title));

    // A new InfoFragment always replaces the content, even when one was saved under "mContent".
    contentFragment = new InfoFragment();

    // commit() is asynchronous, so the fragment attaches after onCreate returns, not on this line.
    this.getSupportFragmentManager().beginTransaction()
        .replace(R.id.content_frame, contentFragment).commit();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning true shows the menu, although this screen adds no items of its own.
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
    // The home button closes this screen.
    case android.R.id.home:
      this.finish();
      handled = true;
      break;

    default:
      // Any item other than Home gets the default handling, and its result is returned unchanged.
      handled = super.onOptionsItemSelected(item);
      break;
    }

    return handled;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    if (contentFragment != null) {
      // Saves a reference to the shown fragment in the instance state under "mContent".
      getSupportFragmentManager().putFragment(outState, "mContent", contentFragment);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // This is paired with onShutdown in onStop.
    CalendarUtils.onStartup(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    CalendarUtils.onShutdown(this);
  }
}
