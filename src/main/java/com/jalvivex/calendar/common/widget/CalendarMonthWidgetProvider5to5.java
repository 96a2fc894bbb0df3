/*
 * A month-widget provider variant that keeps the base class's layout selection and overrides only
 * how it identifies itself: its component name, its default widget type, and the class its update
 * and per-cell broadcasts are addressed to. Each PendingIntent names this class explicitly, so
 * taps and refreshes are delivered back to this provider.
 */
package com.jalvivex.calendar.common.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.jalvivex.calendar.common.utils.CalendarUtils;
import com.jalvivex.calendar.common.utils.EventCursorUtils;

import java.util.Calendar;

public class CalendarMonthWidgetProvider5to5 extends
    CalendarMonthWidgetProviderBase {
  @Override
  protected int getDefaultWidgetType() {
    return 6;
  }

  @Override
  protected ComponentName getComponentName(Context context) {
    return new ComponentName(context, CalendarMonthWidgetProvider5to5.class);
  }

  @Override
  protected PendingIntent createUpdatePendingIntent(Context context) {
    Intent intent = new Intent(CalendarUtils.getWidgetUpdateAction(context));
    intent.setDataAndType(EventCursorUtils.getUpdateDataUri(),
        "vnd.android.data/update");
    intent.setClass(context, CalendarMonthWidgetProvider5to5.class);

    // The update broadcast always uses request code 0, so all instances of this provider share one
    // update PendingIntent.
    return getBroadcastIntent(context, 0, intent);
  }

  @Override
  protected PendingIntent createCellIntent(Context context, String action,
                                           int row, int col, Calendar date, int step, int appWidgetId) {
    Intent intent = new Intent();
    intent.setClass(context, CalendarMonthWidgetProvider5to5.class);
    intent.setAction(action);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    // The cell extras carry the tapped date in epoch milliseconds, the step value under "id", and
    // the grid row and column. The widget id is used as the request code, so each widget instance
    // gets its own PendingIntent.
    intent.putExtra("date", date.getTimeInMillis());
    intent.putExtra("id", step);
    intent.putExtra("row", row);
    intent.putExtra("column", col);
    return getBroadcastIntent(context, appWidgetId, intent);
  }
}
