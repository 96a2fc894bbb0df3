package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.utils.WeekUtils;

public class Calendar3WeekWidgetProvider4to3 extends CalendarMonthWidgetProvider {

    @Override
    public Intent getServiceIntent(Context context) {
        return new Intent(context, UpdateService.class);
    }

    @Override
    ComponentName getComponentName(Context context) {
        return new ComponentName(context, Calendar3WeekWidgetProvider4to3.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static class UpdateService extends CalendarMonthWidgetBaseService {
        @Override
        protected ComponentName getProviderComponent() {
            return new ComponentName(this, Calendar3WeekWidgetProvider4to3.class);
        }

        @Override
        Intent createBaseIntent() {
            return new Intent(this, Calendar3WeekWidgetProvider4to3.class);
        }

        @Override
        protected RemoteViews buildRemoteViews(int appWidgetId) {
            return new RemoteViews(getPackageName(), R.layout.calendar_3_week_widget);
        }

        @Override
        protected long computeDayMillis(long currentTimeMillis, int startDay, int cellCountY) {
            // cellCountY is not used; the start comes from the time, startDay and timezone alone.
            long millis = WeekUtils.previousWeekday(currentTimeMillis, startDay, timezone);
            return millis;
        }

        @Override
        protected int getDefaultWidth() {
            if (rowIndex == -1) {
                // Computed only while rowIndex is -1 and cached, so later screen width changes are
                // ignored. Integer division: width 1081 over 4 cells gives 270.
                rowIndex = getScreenWidth() / getCellCountX();
            }
            // Rebuilt from rowIndex on every call, so the 0.75 tablet factor never compounds: 270
            // * 4 = 1080, or 810 on a tablet.
            spanX = rowIndex * 4;
            if (isTablet) {
                spanX = (int) (spanX * 0.75);
            }
            return spanX;
        }

        @Override
        protected int getDefaultHeight() {
            // Truncated once, after all factors: 1080 * 1.23 * 0.75 = 996.3 gives 996; on a
            // tablet, 810 * 0.75 * 0.75 = 455.625 gives 455.
            return isTablet? (int) (getDefaultWidth() * 0.75 * 0.75) :
                    (int) (getDefaultWidth() * 1.23 * 0.75);
        }

        @Override
        public int getDefaultViewType() {
            return 3;
        }
    }
}
