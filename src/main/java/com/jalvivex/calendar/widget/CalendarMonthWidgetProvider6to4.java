package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;

/**
 * Provider for the 6-by-4 widget. The service, base intent and component all name this class.
 */
public class CalendarMonthWidgetProvider6to4 extends CalendarMonthWidgetProvider {

  public static class UpdateService extends CalendarMonthWidgetBaseService {

    @Override
    protected ComponentName getProviderComponent() {
      return new ComponentName(this, CalendarMonthWidgetProvider6to4.class);
    }

    @Override
    protected RemoteViews buildRemoteViews(int widgetId) {
      // The key is per widget, such as "appwidget5_type". An unset key reads -1 and, like 4 or
      // unknown values, uses the month layout; 0 to 3 pick the 1- to 4-week layouts.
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
      return new Intent(this, CalendarMonthWidgetProvider6to4.class);
    }

    @Override
    protected int getDefaultWidth() {
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      // Width is capped at six cells, or fewer on a narrower grid. 5 cells with rowIndex 216 gives
      // 1080, or 810 on a tablet.
      int cellCount = (getCellCountX() < 6) ? getCellCountX() : 6;

      this.spanX = this.rowIndex * cellCount;

      if (this.isTablet) {
        this.spanX = (int) (spanX * 0.75);
      }

      return this.spanX;
    }

    @Override
    protected int getDefaultHeight() {
      // rowIndex is also set here, so height does not depend on getDefaultWidth running first.
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      // Height uses at most four cells, bounded by the horizontal count: 4 * 216 * 1.23 = 1062.72,
      // truncated to 1062, or 796 on a tablet.
      int cellCount = (getCellCountX() < 4) ? getCellCountX() : 4;

      this.spanY = (int) (cellCount * rowIndex * 1.23);
      if (this.isTablet) {
        this.spanY = (int) (spanY * 0.75);
      }

      return this.spanY;
    }
  }

  @Override
  public Intent getServiceIntent(Context context) {
    return new Intent(context, CalendarMonthWidgetProvider6to4.UpdateService.class);
  }

  @Override
  ComponentName getProviderComponent(Context context) {
    return new ComponentName(context, CalendarMonthWidgetProvider6to4.class);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

}
