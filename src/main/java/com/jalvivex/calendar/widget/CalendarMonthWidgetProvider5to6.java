package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;

/**
 * Provider for the 5-by-6 widget. The service, base intent and component all name this class.
 */
public class CalendarMonthWidgetProvider5to6 extends CalendarMonthWidgetProvider {

  public static class UpdateService extends CalendarMonthWidgetBaseService {

    @Override
    protected ComponentName getProviderComponent() {
      return new ComponentName(this, CalendarMonthWidgetProvider5to6.class);
    }

    @Override
    protected RemoteViews buildRemoteViews(int widgetId) {
      // The key is per widget, such as "appwidget9_type". An unset key (-1), 4 or an unknown value
      // uses the month layout; 0 to 3 use the 1- to 4-week layouts.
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
      return new Intent(this, CalendarMonthWidgetProvider5to6.class);
    }

    @Override
    protected int getDefaultWidth() {
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      // Width is capped at five cells. A grid narrower than five uses its own count.
      int cellCount = (getCellCountX() < 5) ? getCellCountX() : 5;

      this.spanX = this.rowIndex * cellCount;

      if (this.isTablet) {
        this.spanX = (int) (spanX * 0.75);
      }

      return this.spanX;
    }

    @Override
    protected int getDefaultHeight() {
      // Both size methods initialise rowIndex, so either may run first.
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      // Height is capped at six cells, bounded by the horizontal count. With 5 cells and rowIndex
      // 216: 5 * 216 * 1.23 = 1328.4, truncated to 1328, and 996 on a tablet.
      int cellCount = (getCellCountX() < 6) ? getCellCountX() : 6;

      this.spanY = (int) (cellCount * rowIndex * 1.23);
      if (this.isTablet) {
        this.spanY = (int) (spanY * 0.75);
      }

      return this.spanY;
    }
  }

  @Override
  public Intent getServiceIntent(Context context) {
    return new Intent(context, CalendarMonthWidgetProvider5to6.UpdateService.class);
  }

  @Override
  ComponentName getProviderComponent(Context context) {
    return new ComponentName(context, CalendarMonthWidgetProvider5to6.class);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

}
