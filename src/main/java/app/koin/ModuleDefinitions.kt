/*
 * Builds dependency values by number: the kind fixed at construction picks one branch of invoke,
 * so each instance serves as one factory function. No branch reads params. Branches that need
 * other objects get them from scope, either the context through CompatHelpers or typed lookups.
 * The values range from new repositories to plain strings, class names and shared objects.
 */
package app.koin

import analytics.AnalyticsConstants
import android.content.Context
import billing.BillingService
import app.calendar.EventSource
import com.jalvivex.calendar.widget.CalendarAppWidgetProvider
import com.jalvivex.calendar.widget.CalendarTodayWidgetProvider
import com.jalvivex.vera.calendarwidgets.activities.CalendarListWidgetSettingsActivityImpl
import com.jalvivex.vera.calendarwidgets.activities.DayAndWeekWidgetSettingsActivityImpl
import com.jalvivex.vera.calendarwidgets.activities.MonthByWeekWidgetSettingsActivityImpl
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
import app.compat.CompatHelpers
import data.ColorSettings
import data.DefaultValues
import data.EventRepository
import data.EventRepository2
import data.PrintState
import data.ThemeSettings
import data.WidgetDataSource
import data.WidgetUpdater
import app.calendar.menu.EventIntentRouter
import app.calendar.menu.PremiumKeys
import repository.CalendarRepository
import app.calendar.data.SortOptionsParser
import theme.ThemeConstants
import app.calendar.viewmodel.CalendarViewModel
import I4.b

// Dependency definitions; [kind] selects which value is built.
class ModuleDefinitions(@JvmField val kind: Int) : Function2<I4.a_2, F4.a_2, Any> {

    override fun invoke(scope: I4.a_2, params: F4.a_2): Any = when (kind) {
        // Kinds 0 and 20 to 23 build a new object around the resolved context on every call.
        0 -> CalendarRepository(CompatHelpers.resolveContext(scope))

        1 -> CalendarViewModel()

        2 -> "com.example.vera.calendarpluswidgets.preferences"

        3 -> "com.example.vera.calwidgets.premium_upgrade"

        4 -> "premium_upgrade_purchased"

        5 -> ""

        6 -> ""

        7 -> ""

        8 -> ""

        // Kinds 9, 10 and 12 to 15 return the fully qualified class name as a String, not the
        // class itself.
        9 -> CalendarAppWidgetProvider::class.java.name

        10 -> CalendarTodayWidgetProvider::class.java.name

        // Opens, in private mode, the preferences file named by the same literal that kind 2
        // returns.
        11 -> CompatHelpers.resolveContext(scope)
            .getSharedPreferences("com.example.vera.calendarpluswidgets.preferences", Context.MODE_PRIVATE)

        12 -> MonthByWeekWidgetSettingsActivityImpl::class.java.name

        13 -> DayAndWeekWidgetSettingsActivityImpl::class.java.name

        14 -> CalendarListWidgetSettingsActivityImpl::class.java.name

        15 -> PopupEventListActivity::class.java.name

        // Kinds 16 to 19 and 25 to 27 return the same object on every call instead of building
        // one.
        16 -> EventIntentRouter

        17 -> PremiumKeys

        18 -> AnalyticsConstants

        19 -> ThemeConstants

        20 -> PrintState(CompatHelpers.resolveContext(scope))

        21 -> EventRepository(CompatHelpers.resolveContext(scope))

        22 -> EventRepository2(CompatHelpers.resolveContext(scope))

        23 -> WidgetDataSource(CompatHelpers.resolveContext(scope))

        // Both arguments come from typed lookups on scope, and a result of another type makes its
        // cast throw.
        24 -> SortOptionsParser(
            scope.b(null, null, BillingService::class) as BillingService,
            scope.b(null, null, EventSource::class) as EventSource
        )

        25 -> ThemeSettings

        26 -> DefaultValues

        27 -> ColorSettings

        28 -> WidgetUpdater()

        else -> "interstitial_interval"
    }
}
