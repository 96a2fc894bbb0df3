package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;

/**
 * Provider for the 4-by-4 widget. Its UpdateService and both component helpers name this class, so
 * updates go only to widgets of this size.
 */
public class CalendarMonthWidgetProvider4to4 extends CalendarMonthWidgetProvider {

  public static class UpdateService extends CalendarMonthWidgetBaseService {

    @Override
    protected ComponentName getProviderComponent() {
      return new ComponentName(this, CalendarMonthWidgetProvider4to4.class);
    }

    @Override
    protected RemoteViews buildRemoteViews(int widgetId) {
      // The preference key is per widget, so id 42 reads "appwidget42_type". A missing key yields
      // -1, which falls to the month layout.
      String widgetTypeKey = String.format("appwidget%d_type", widgetId);
      int widgetType = prefs.getInt(widgetTypeKey, -1);
      // Types 0 to 3 pick the 1- to 4-week layouts. Type 4 and any unknown value pick the month
      // layout.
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
      return new Intent(this, CalendarMonthWidgetProvider4to4.class);
    }

    @Override
    protected int getDefaultWidth() {
      // rowIndex is computed once per service instance by integer division, so getCellCountX must
      // be nonzero. Later calls reuse it.
      if (this.rowIndex == -1) {
        this.rowIndex = getScreenWidth() / getCellCountX();
      }

      // Example: a 1080 px screen with 5 cells gives rowIndex 216 and spanX 864. On a tablet that
      // becomes 864 * 0.75 = 648.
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
      // This calls getDefaultWidth, which rewrites spanX. Phone: 864 * 1.23 = 1062.72, truncated
      // to 1062. Tablet: 648 * 0.75 = 486.
      return this.isTablet ? (int) (getDefaultWidth() * 0.75) : (int) (getDefaultWidth() * 1.23);
    }

    @Override
    public void onStart(Intent intent, int startId) {
      super.onStart(intent, startId);
    }
  }

  @Override
  public Intent getServiceIntent(Context context) {
    return new Intent(context, CalendarMonthWidgetProvider4to4.UpdateService.class);
  }

  @Override
  ComponentName getProviderComponent(Context context) {
    return new ComponentName(context, CalendarMonthWidgetProvider4to4.class);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
  }

}
