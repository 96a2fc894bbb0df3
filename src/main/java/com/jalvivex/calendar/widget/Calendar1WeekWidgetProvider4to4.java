package com.jalvivex.calendar.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.jalvivex.vera.calendarwidgets.R;
import com.jalvivex.vera.utils.WeekUtils;

public class Calendar1WeekWidgetProvider4to4 extends CalendarMonthWidgetProvider {
    @Override
    public Intent getServiceIntent(Context context) {
        return new Intent(context, UpdateService.class);
    }

    @Override
    ComponentName getComponentName(Context context) {
        return new ComponentName(context, Calendar1WeekWidgetProvider4to4.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    public static class UpdateService extends CalendarMonthWidgetBaseService {
        @Override
        protected ComponentName getProviderComponent() {
            return new ComponentName(this, Calendar1WeekWidgetProvider4to4.class);
        }

        @Override
        protected RemoteViews buildRemoteViews(int appWidgetId) {
            return new RemoteViews(getPackageName(), R.layout.calendar_1_week_widget);
        }

        @Override
        Intent createBaseIntent() {
            return new Intent(this, Calendar1WeekWidgetProvider4to4.class);
        }

        @Override
        protected long computeDayMillis(long currentTimeMillis, int startDay, int cellCountY) {
            // cellCountY is ignored; only the time, startDay and timezone matter.
            long millis = WeekUtils.previousWeekday(currentTimeMillis, startDay, timezone);
            return millis;
        }

        @Override
        protected int getDefaultWidth() {
            if (rowIndex == -1) {
                // Cached once while rowIndex is -1; later calls reuse it even if the screen width
                // changes. Integer division: width 1081 over 4 cells gives 270.
                rowIndex = getScreenWidth() / getCellCountX();
            }
            // Recomputed from rowIndex each call, so the 0.75 tablet factor never stacks across
            // calls: 270 * 4 = 1080, or 810 on a tablet.
            spanX = rowIndex * 4;
            if (isTablet) {
                spanX = (int) (spanX * 0.75);
            }
            return spanX;
        }

        @Override
        protected int getDefaultHeight() {
            // Calls getDefaultWidth, which also resets spanX. Phone: 1080 * 1.23 = 1328.4 gives
            // 1328; tablet: 810 * 0.75 = 607.5 gives 607.
            return isTablet? (int) (getDefaultWidth() * 0.75)
                    : (int) (getDefaultWidth() * 1.23);
        }

        @Override
        public int getDefaultViewType() {
            return 1;
        }
    }
}
