/*
 * Settings screen for the month-by-week widget that lets the user choose visible calendars in a
 * dialog and then preview the widget. Once calendar permission is granted, it shows the selection
 * dialog under a fixed tag and reuses an existing instance found by that tag. Lifecycle callbacks
 * forward to an optional presenter, and each call is guarded because the presenter may be null.
 * Choosing preview hands the widget id to a size-tracking activity and closes this screen.
 */
package com.jalvivex.vera.calendarwidgets.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.android.vending.billing.util.InAppPurchaseHelper;
import com.jalvivex.calendar.common.widget.activities.MonthByWeekWidgetSettingsActivityBase;
import com.jalvivex.vera.calendarwidgets.R;

import fragments.CalendarSelectionFragment;
import listeners.CalendarListener;
import presenter.LifecyclePresenter;

import utils.CalendarUtils;

public class MonthByWeekWidgetSettingsActivity extends MonthByWeekWidgetSettingsActivityBase
    implements LifecyclePresenter.View, CalendarListener {

  protected LifecyclePresenter presenter;

  private CalendarSelectionFragment calendarFragment = null;

  @Override
  protected void requestPermissionIfNeeded() {
    // Without calendar permission nothing is shown, and no request is made here.
    if (CalendarUtils.hasCalendarPermission(this)) {
      FragmentManager fm = getSupportFragmentManager();
      calendarFragment =
          (CalendarSelectionFragment) fm.findFragmentByTag("visibleCalendarFragment");
      if (calendarFragment == null) {
        calendarFragment =
            new CalendarSelectionFragment(R.layout.select_calendar_adapter_layout, true);
      }

      // Flushing pending transactions makes isAdded reflect a show() still in the queue, so the
      // dialog is not added twice under the same tag.
      fm.executePendingTransactions();
      if (calendarFragment != null && !calendarFragment.isAdded()) {
        // Seeds the dialog with the calendars already saved in the widget settings.
        calendarFragment.setInitialSelection(widgetSettings.selectedCalendars);
        calendarFragment.show(fm, "visibleCalendarFragment");
      }
    }
  }

  @Override
  public void refreshCalendars() {
    if (presenter != null) {
      presenter.refresh();
    }
  }

  @Override
  public void onSelectionChanged(boolean includeAll) {

  }

  @Override
  public void onDataLoaded() {

  }

  @Override
  protected void onPreviewRequested() {
    Intent intent = new Intent(this, WidgetSizeTrackActivity.class);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    startActivity(intent);
    finish();
  }

  @Override
  public void reloadSettings(boolean doRequery) {
    // The doRequery flag is ignored; each reload just makes the preview visible.
    setPreviewVisible(true);
  }

  @Override
  protected void onUpgradeClicked() {
    if (presenter != null) {
      presenter.refresh();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registration happens before super.onCreate, so it is in place before the base class's
    // creation code runs.
    InAppPurchaseHelper.registerInAppPurchaseActivity(this);

    super.onCreate(savedInstanceState);

    // On recreation the system restores the tagged dialog; it is dismissed here, and
    // requestPermissionIfNeeded can show a fresh one later.
    if (savedInstanceState != null) {
      DialogFragment dialog =
          (DialogFragment) getSupportFragmentManager().findFragmentByTag("visibleCalendarFragment");
      if (dialog != null) {
        dialog.dismiss();
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Presenter teardown runs after the activity's own destruction.
    if (presenter != null) presenter.destroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    if (presenter != null) presenter.resume();
  }
}
