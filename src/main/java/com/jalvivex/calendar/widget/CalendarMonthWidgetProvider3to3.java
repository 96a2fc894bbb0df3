package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;

/**
 * Variant whose width is three base cells. Its service and component name point back to this
 * class, so its ids stay separate from the other variants.
 */
public class CalendarMonthWidgetProvider3to3 extends
		CalendarMonthWidgetProvider {

	@Override
	public Intent createServiceIntent(Context context) {
		Intent i = new Intent(context,
				CalendarMonthWidgetProvider3to3.UpdateService.class);
		return i;
	}

	@Override
	ComponentName getComponentName(Context context) {
		return new ComponentName(context, CalendarMonthWidgetProvider3to3.class);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	public static class UpdateService extends CalendarMonthWidgetBaseService {

		@Override
		protected ComponentName getProviderComponent() {
			return new ComponentName(this,
					CalendarMonthWidgetProvider3to3.class);
		}

		@Override
		protected RemoteViews getRemoteViews(int widgetId) {
			// The layout comes from the per-widget preference appwidget<id>_type. Values 0 to 3
			// pick the one- to four-week layouts; 4, unset (-1) or any other value fall back to
			// the month layout.
			String appWidgetType = String
					.format("appwidget%d_type", widgetId);
			int type = preferences.getInt(appWidgetType, -1);

			if (type != -1) {
				switch (type) {
				case 0:
					return new RemoteViews(getPackageName(),
							R.layout.calendar_1_week_widget);

				case 1:
					return new RemoteViews(getPackageName(),
							R.layout.calendar_2_week_widget);

				case 2:
					return new RemoteViews(getPackageName(),
							R.layout.calendar_3_week_widget);

				case 3:
					return new RemoteViews(getPackageName(),
							R.layout.calendar_4_week_widget);

				case 4: {
					return new RemoteViews(getPackageName(),
							R.layout.calendar_month_widget);
				}

				}
			}
			return new RemoteViews(getPackageName(),
					R.layout.calendar_month_widget);
		}

		@Override
		Intent createProviderIntent() {
			return new Intent(this, CalendarMonthWidgetProvider3to3.class);
		}

		@Override
		protected int getCellWidth() {
			if ((baseCellSize == -1)) {
				// baseCellSize is computed once as screen width divided by column count, then
				// reused.
				baseCellSize = getScreenWidth() / getColumnCount();
			}
			// For example, base 120 gives 360, or 270 when compact.
			cellWidth = baseCellSize * 3;

			if (compact) {
				cellWidth = (int) (cellWidth * 0.75);
			}
			return cellWidth;
		}

		@Override
		protected int getCellHeight() {
			// Height follows the returned width: 360 gives 442, and compact 270 gives 202.
			if (compact) {
				return (int) (getCellWidth() * 0.75);
			} else {
				return (int) (getCellWidth() * 1.23);
			}
		}

	}

}
