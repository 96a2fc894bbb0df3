package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.utils.WeekUtils;

public class Calendar1WeekWidgetProvider4to1 extends CalendarMonthWidgetProvider {
    @Override
    public Intent getServiceIntent(Context context) {
        return new Intent(context, UpdateService.class);
    }

    @Override
    ComponentName getComponentName(Context context) {
        return new ComponentName(context, Calendar1WeekWidgetProvider4to1.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static class UpdateService extends CalendarMonthWidgetBaseService {
        @Override
        protected ComponentName getProviderComponent() {
            return new ComponentName(this, Calendar1WeekWidgetProvider4to1.class);
        }

        @Override
        protected RemoteViews buildRemoteViews(int appWidgetId) {
            return new RemoteViews(getPackageName(), R.layout.calendar_1_week_widget);
        }

        @Override
        Intent createBaseIntent() {
            return new Intent(this, Calendar1WeekWidgetProvider4to1.class);
        }

        @Override
        protected long computeDayMillis(long currentTimeMillis, int startDay, int cellCountY) {
            // cellCountY is unused; the result depends only on the time, startDay and timezone.
            long millis = WeekUtils.previousWeekday(currentTimeMillis, startDay, timezone);
            return millis;
        }

        @Override
        protected int getDefaultWidth() {
            if (rowIndex == -1) {
                // Computed only while rowIndex is still -1 and then reused, so a later screen
                // width change is ignored. Integer division drops the remainder: width 1081 over 4
                // cells gives 270.
                rowIndex = getScreenWidth() / getCellCountX();
            }
            // Rebuilt from rowIndex on every call, so the tablet factor applies once and never
            // compounds: 270 * 4 = 1080, or 810 on a tablet.
            spanX = rowIndex * 4;
            if (isTablet) {
                spanX = (int) (spanX * 0.75);
            }
            return spanX;
        }

        @Override
        protected int getDefaultHeight() {
            // Truncated once, after both factors: 1080 * 1.23 * 0.25 = 332.1 gives 332; on a
            // tablet, 810 * 0.75 * 0.25 = 151.875 gives 151.
            return isTablet ? (int) (getDefaultWidth() * 0.75 * 0.25) :
                    (int) (getDefaultWidth() * 1.23 * 0.25);
        }

        @Override
        public int getDefaultViewType() {
            return 1;
        }
    }
}
