package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;

/**
 * Provider for the 4-by-5 widget. The service, base intent and component all point at this class.
 */
public class CalendarMonthWidgetProvider4to5 extends CalendarMonthWidgetProvider {

  public static class UpdateService extends CalendarMonthWidgetBaseService {

    @Override
    protected ComponentName getProviderComponent() {
      return new ComponentName(this, CalendarMonthWidgetProvider4to5.class);
    }

    @Override
    protected RemoteViews buildRemoteViews(int widgetId) {
      // The key is per widget, such as "appwidget7_type". An absent key reads -1 and uses the
      // month layout, as do 4 and unknown values. Types 0 to 3 pick the 1- to 4-week layouts.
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
      return new Intent(this, CalendarMonthWidgetProvider4to5.class);
    }

    @Override
    protected int getDefaultWidth() {
      // rowIndex is cached on first use. Width stays at four cells, shrunk by 0.875 on API level
      // 10 and below and by 0.75 on tablets, with each step truncating.
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      this.spanX = this.rowIndex * 4;

      // for older devices, make it look smaller
      if (Build.VERSION.SDK_INT <= 10) {
        this.spanX = (int) (spanX * 0.875);
      }

      if (this.isTablet) {
        this.spanX = (int) (spanX * 0.75);
      }

      return this.spanX;
    }

    @Override
    protected int getDefaultHeight() {
      if (this.isTablet) {
        // Tablet height ignores the vertical cell count. With rowIndex 216 it is 216 * 5 * 0.75 =
        // 810.
        return (int) (this.rowIndex * 5 * 0.75);
      } else {
        // Phone height uses at most five vertical cells. With 4 cells and rowIndex 216, 4 * 265.68
        // = 1062.72, truncated to 1062.
        int cellCount = (getCellCountY() < 5) ? getCellCountY() : 5;
        Log.d("cellCount=", String.valueOf(cellCount));
        this.spanY = (int) (cellCount * (rowIndex * 1.23));
        return this.spanY;
      }
    }

    @Override
    public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);
    }
  }

  @Override
  public Intent getServiceIntent(Context context) {
    return new Intent(context, CalendarMonthWidgetProvider4to5.UpdateService.class);
  }

  @Override
  ComponentName getProviderComponent(Context context) {
    return new ComponentName(context, CalendarMonthWidgetProvider4to5.class);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

}
