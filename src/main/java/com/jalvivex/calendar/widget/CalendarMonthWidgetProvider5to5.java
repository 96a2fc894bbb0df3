package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;

/**
 * Provider for the 5-by-5 widget. The service, base intent and component all name this class.
 */
public class CalendarMonthWidgetProvider5to5 extends CalendarMonthWidgetProvider {

  public static class UpdateService extends CalendarMonthWidgetBaseService {

    @Override
    protected ComponentName getProviderComponent() {
      return new ComponentName(this, CalendarMonthWidgetProvider5to5.class);
    }

    @Override
    protected RemoteViews buildRemoteViews(int widgetId) {
      // The key is per widget, such as "appwidget3_type". A missing key (-1), 4 or an unknown
      // value uses the month layout; 0 to 3 use the 1- to 4-week layouts.
      String widgetTypeKey = String.format("appwidget%d_type", widgetId);
      int widgetType = prefs.getInt(widgetTypeKey, -1);
      switch (widgetType) {
        case 4:
          return new RemoteViews(this.getPackageName(), R.layout.calendar_month_widget);

        case 0:
          return new RemoteViews(this.getPackageName(), R.layout.calendar_1_week_widget);

        case 1:
          return new RemoteViews(this.getPackageName(), R.layout.calendar_2_week_widget);

        case 2:
          return new RemoteViews(this.getPackageName(), R.layout.calendar_3_week_widget);

        case 3:
          return new RemoteViews(this.getPackageName(), R.layout.calendar_4_week_widget);

        default:
          return new RemoteViews(this.getPackageName(), R.layout.calendar_month_widget);
      }
    }

    @Override
    Intent createBaseIntent() {
      return new Intent(this, CalendarMonthWidgetProvider5to5.class);
    }

    @Override
    protected int getDefaultWidth() {
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      // Width spans at most five cells, or fewer on a narrower grid: 4 cells with rowIndex 270
      // gives 1080. There is no older-device shrink here.
      int cellCount = (getCellCountX() < 5) ? getCellCountX() : 5;

      this.spanX = this.rowIndex * cellCount;

      if (this.isTablet) {
        this.spanX = (int) (spanX * 0.75);
      }

      return this.spanX;
    }

    @Override
    protected int getDefaultHeight() {
      // Height is always 1.23 times the width, even on tablets where the width is already scaled.
      // A tablet width of 810 gives 810 * 1.23 = 996.3, truncated to 996.
      return (int) (getDefaultWidth() * 1.23);
    }
  }

  @Override
  public Intent getServiceIntent(Context context) {
    return new Intent(context, CalendarMonthWidgetProvider5to5.UpdateService.class);
  }

  @Override
  ComponentName getProviderComponent(Context context) {
    return new ComponentName(context, CalendarMonthWidgetProvider5to5.class);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

}
