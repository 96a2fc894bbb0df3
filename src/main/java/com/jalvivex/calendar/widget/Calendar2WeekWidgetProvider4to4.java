package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.utils.WeekUtils;

public class Calendar2WeekWidgetProvider4to4 extends CalendarMonthWidgetProvider {

    @Override
    public Intent getServiceIntent(Context context) {
        return new Intent(context, UpdateService.class);
    }

    @Override
    ComponentName getComponentName(Context context) {
        return new ComponentName(context, Calendar2WeekWidgetProvider4to4.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static class UpdateService extends CalendarMonthWidgetBaseService {
        @Override
        protected ComponentName getProviderComponent() {
            return new ComponentName(this, Calendar2WeekWidgetProvider4to4.class);
        }

        @Override
        Intent createBaseIntent() {
            return new Intent(this, Calendar2WeekWidgetProvider4to4.class);
        }

        @Override
        protected RemoteViews buildRemoteViews(int appWidgetId) {
            return new RemoteViews(getPackageName(), R.layout.calendar_2_week_widget);
        }

        @Override
        protected long computeDayMillis(long currentTimeMillis, int startDay, int cellCountY) {
            // cellCountY is unused; only the time, startDay and timezone decide the result.
            long millis = WeekUtils.previousWeekday(currentTimeMillis, startDay, timezone);
            return millis;
        }

        @Override
        protected int getDefaultWidth() {
            if (rowIndex == -1) {
                // Set once while rowIndex is -1 and reused afterwards, so a changed screen width
                // is not picked up. Integer division: width 1081 over 4 cells gives 270.
                rowIndex = getScreenWidth() / getCellCountX();
            }
            // Recomputed from rowIndex each time, so the tablet factor is applied once per call:
            // 270 * 4 = 1080, or 810 on a tablet.
            spanX = rowIndex * 4;
            if (isTablet) {
                spanX = (int) (spanX * 0.75);
            }
            return spanX;
        }

        @Override
        protected int getDefaultHeight() {
            // Goes through getDefaultWidth, which also rewrites spanX. Phone: 1080 * 1.23 = 1328.4
            // gives 1328; tablet: 810 * 0.75 = 607.5 gives 607.
            return isTablet? (int) (getDefaultWidth() * 0.75) :
                    (int) (getDefaultWidth() * 1.23);
        }

        @Override
        public int getDefaultViewType() {
            return 2;
        }
    }
}
