/*
 * Base service that supplies per-widget list factories for calendar widgets and holds the event
 * column projection they share. The system calls onGetViewFactory, which reads the widget id from
 * the intent and delegates to the subclass's createViewFactory. Each start of the service, by
 * either start callback, runs refreshFromIntent, which releases any factory registered for that
 * widget id in the shared static map.
 */
package com.jalvivex.calendar.common.widget.service;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.CalendarContract.Instances;
import android.widget.RemoteViewsService;

import factory.WidgetViewFactory;

import java.util.HashMap;

import utils.FeatureFlags;

public abstract class CalendarAppWidgetServiceBase extends RemoteViewsService {

  /**
   * Query projection for instances; index 8 holds the colour column, which the static block below
   * may swap.
   */
  static final String[] eventColumns = {
      Instances.ALL_DAY,
      Instances.BEGIN,
      Instances.END,
      Instances.TITLE,
      Instances.EVENT_LOCATION,
      Instances.EVENT_ID,
      Instances.START_DAY,
      Instances.END_DAY,
      Instances.DISPLAY_COLOR,
      Instances.SELF_ATTENDEE_STATUS};

  static {
    // With the feature flag off, slot 8 reads the calendar's colour rather than the per-event
    // display colour, so readers of index 8 get whichever was chosen at class load.
    if (!FeatureFlags.isFeatureEnabled()) {
      eventColumns[8] = Instances.CALENDAR_COLOR;
    }
  }

  /**
   * Raw map keyed by widget id; lookups pass an int that autoboxes to Integer, so keys must be
   * Integer for a match.
   */
  public static HashMap viewFactories = new HashMap();
  private SharedPreferences preferences = null;

  protected void refreshFromIntent(Intent intent) {
    if (intent == null) return;

    // A missing id extra falls back to 0, which only matches a factory stored under key 0.
    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    WidgetViewFactory wvf = (WidgetViewFactory) viewFactories.get(widgetId);
    if (wvf != null) wvf.release();
  }

  public abstract WidgetViewFactory createViewFactory(int widgetId);

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    // Missing id extra yields 0, passed through unchecked.
    int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

    return createViewFactory(widgetId);
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    refreshFromIntent(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    refreshFromIntent(intent);
    return super.onStartCommand(intent, flags, startId);
  }
}
