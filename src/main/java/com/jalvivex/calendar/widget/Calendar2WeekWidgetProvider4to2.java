package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.utils.WeekUtils;

public class Calendar2WeekWidgetProvider4to2 extends CalendarMonthWidgetProvider {

    @Override
    public Intent getServiceIntent(Context context) {
        return new Intent(context, UpdateService.class);
    }

    @Override
    ComponentName getComponentName(Context context) {
        return new ComponentName(context, Calendar2WeekWidgetProvider4to2.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static class UpdateService extends CalendarMonthWidgetBaseService {
        @Override
        protected ComponentName getProviderComponent() {
            return new ComponentName(this, Calendar2WeekWidgetProvider4to2.class);
        }

        @Override
        Intent createBaseIntent() {
            return new Intent(this, Calendar2WeekWidgetProvider4to2.class);
        }

        @Override
        protected RemoteViews buildRemoteViews(int appWidgetId) {
            return new RemoteViews(getPackageName(), R.layout.calendar_2_week_widget);
        }

        @Override
        protected long computeDayMillis(long currentTimeMillis, int startDay, int cellCountY) {
            // cellCountY plays no part; the start depends only on the time, startDay and timezone.
            long millis = WeekUtils.previousWeekday(currentTimeMillis, startDay, timezone);
            return millis;
        }

        @Override
        protected int getDefaultWidth() {
            if (rowIndex == -1) {
                // Filled in only while rowIndex is -1, then kept, so screen width changes after
                // that are not seen. Integer division: width 1081 over 4 cells gives 270.
                rowIndex = getScreenWidth() / getCellCountX();
            }
            // Rebuilt from rowIndex on every call, so repeated calls do not shrink it by 0.75
            // again: 270 * 4 = 1080, or 810 on a tablet.
            spanX = rowIndex * 4;
            if (isTablet) {
                spanX = (int) (spanX * 0.75);
            }
            return spanX;
        }

        @Override
        protected int getDefaultHeight() {
            // One truncation after all factors: 1080 * 1.23 * 0.5 = 664.2 gives 664; on a tablet,
            // 810 * 0.75 * 0.5 = 303.75 gives 303.
            return isTablet? (int) (getDefaultWidth() * 0.75 * 0.5) :
                    (int) (getDefaultWidth() * 1.23 * 0.5);
        }

        @Override
        public int getDefaultViewType() {
            return 2;
        }
    }
}
