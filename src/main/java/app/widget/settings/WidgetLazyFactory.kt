package app.widget.settings

import android.appwidget.AppWidgetManager
import com.jalvivex.vera.calendarwidgets.activities.InfoActivity
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import com.jalvivex.widgets.presentation.dayandweek.providers.DayAndWeekWidgetProviderBase
import com.jalvivex.widgets.presentation.monthbyweek.providers.MonthByWeekWidgetProviderBase
import app.preferences.SettingsFragment
import app.ads.BillingManager
import app.ads.PremiumManager
import app.calendar.WeekDayCalculator
import app.locale.LocaleNames
import app.calendar.model.CalendarAppWidgetModel
import java.util.ArrayList
import java.util.Calendar
import java.util.Formatter
import java.util.Locale
import `j$`.util.DesugarCollections

class WidgetLazyFactory(val owner: Any, val kind: Int) :
    () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            0 -> PremiumManager(owner as InfoActivity, owner)
            1 -> {
                val array = (owner as SettingsFragment).dayOfWeekValuesLazy.value
                val strings = array.map {
                    LocaleNames.dayOfWeekLabel(it.toInt())
                }
                strings.toTypedArray()
            }
            2 -> (owner as WidgetSizeTrackActivity)
                .intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            3 -> Formatter(
                (owner as DayAndWeekWidgetProviderBase).builderLazy.value,
                Locale.getDefault()
            )
            4 -> Formatter(
                (owner as CalendarAppWidgetModel).builderLazy.value,
                Locale.getDefault()
            )
            5 -> Formatter(
                (owner as MonthByWeekWidgetProviderBase).builderLazy.value,
                Locale.getDefault()
            )
            6 -> {
                val calculator = (owner as WeekDayCalculator)
                var weekday = calculator.settings.firstDayOfWeek
                val result = mutableListOf<Int>()
                for (i in 0..6) {
                    when {
                        (calculator.settings.includeSaturday || weekday != Calendar.SATURDAY)
                                && (calculator.settings.includeSunday || weekday != Calendar.SUNDAY) -> {
                            result.add(weekday)
                        }
                    }
                    // Progress to the next weekday.
                    weekday = if (weekday == Calendar.SATURDAY) {
                        Calendar.SUNDAY
                    } else {
                        weekday + 1
                    }
                }
                result
            }
            else -> {
                val skuList: MutableList<String> = ArrayList()
                skuList.add((owner as BillingManager).productIdLazy.value)
                DesugarCollections.unmodifiableList(skuList)
            }
        }
    }
}
