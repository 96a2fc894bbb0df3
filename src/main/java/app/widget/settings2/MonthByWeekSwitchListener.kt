package app.widget.settings2

import android.view.View
import android.widget.CompoundButton
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Listener for the switches of [MonthByWeekWidgetSettingsActivityBase].
 * @param activity The settings screen whose widget settings are updated.
 * @param switchId Selects which switch this listener handles: its position in the switch list of
 * setupViews (general tab 0-7, theme tab 8-22, advanced tab 23-27).
 */
class MonthByWeekSwitchListener(
    val activity: MonthByWeekWidgetSettingsActivityBase,
    val switchId: Int
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val vo = activity.getThemeVO()
        val newSettings = when (switchId) {
            0 -> vo.copy(showSaturday = isChecked)
            1 -> vo.copy(showSunday = isChecked)
            2 -> vo.copy(showWeekNumber = isChecked)
            3 -> vo.copy(hideDeclinedEvents = isChecked)
            4 -> vo.copy(filterHolidays = isChecked)
            5 -> vo.copy(showLocation = isChecked)
            6 -> vo.copy(filterDuplicateEvents = isChecked)
            7 -> vo.copy(showEventStartHour = if (isChecked) 1 else 0)
            8 -> vo.copy(adjustAlldayTextColor = isChecked)
            9 -> vo.copy(dimPastEvents = isChecked)
            10 -> vo.copy(drawNonAlldayEventsWithRects = isChecked)
            11 -> vo.copy(drawWithRoundedRects = isChecked)
            12 -> vo.copy(fadeSideMonths = isChecked)
            13 -> vo.copy(highlightHolidays = isChecked)
            14 -> vo.copy(highlightMultiWeekEvents = isChecked)
            15 -> vo.copy(highlightSaturdays = isChecked)
            16 -> vo.copy(highlightSundays = isChecked)
            17 -> vo.copy(highlightTodayDayOfWeek = isChecked)
            18 -> vo.copy(showVerticalLine = isChecked)
            19 -> vo.copy(useArrowEdge = isChecked)
            20 -> vo.copy(useCustomBackground = isChecked)
            21 -> vo.copy(useDoubleLineHeader = isChecked)
            22 -> vo.copy(useSystemFontScaling = isChecked)
            23 -> vo.copy(autoAdvancingAtMidnight = isChecked)
            24 -> vo.copy(showLunarDate = isChecked)
            25 -> vo.copy(showVisibleHoursOnly = isChecked)
            26 -> vo.copy(useLtrArrows = isChecked)
            else -> vo.copy(useLtr = isChecked)
        }
        activity.getThemeViewModel().setTheme(newSettings)
        when (switchId) {
            // Calendars, declined events and holidays change which events are loaded.
            3, 4, 6 -> activity.scheduleAlarm()
            // The arrow edge can be changed only with rounded rectangles and multi-week
            // highlighting on.
            11, 14 -> activity.updateSwitchEnabled(newSettings)
            20 -> activity.updateSaturationVisibility(newSettings.theme)
            21 -> activity.updateHeaderLayout(isChecked, false)
            25 -> {
                // The hour labels are enabled only while the visible hours are limited.
                activity.binding!!.advanced.startHourTextview.isEnabled = isChecked
                activity.binding!!.advanced.endHourTextview.isEnabled = isChecked
            }
            27 -> activity.binding!!.preview.rootView.layoutDirection =
                if (isChecked) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_LOCALE
        }
        // The premium-only switches keep their value, marked, and offer the upgrade.
        val premiumOnly = (switchId == 0 || switchId == 1) && !isChecked ||
            (switchId == 7 || switchId == 10 || switchId == 14) && isChecked
        if (premiumOnly && !activity.isRewardUnlocked) {
            activity.onActivityReady(activity)
        }
        if (switchId == 2) activity.updateVisibility()
        activity.refreshWidget()
    }
}
