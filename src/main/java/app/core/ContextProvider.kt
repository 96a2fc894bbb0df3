package app.core

import android.content.ComponentName
import android.content.Context
import app.R
import widgetmodel.WidgetComponent

/**
 * Settings state shared by the preference screens: the app's widget providers. It is registered by
 * ModuleRegistrar's `single { ContextProvider() }`; app/koin/ModuleDefinitions.kt gives the same
 * list as its kind-18 object (analytics.AnalyticsConstants) and reads it through kind 19
 * (theme.ThemeConstants.widgetRepository).
 */
open class ContextProvider {
    /**
     * The app's widget providers with their labels, in the order the widgets-to-use dialog lists
     * them. The components are named by class name, so a provider need not be loaded to be named.
     */
    fun getWidgetComponents(context: Context): ArrayList<WidgetComponent> =
        widgetProviders.mapTo(ArrayList()) { (className, label) ->
            WidgetComponent(ComponentName(context.packageName, className), context.getString(label))
        }

    /** The providers' components alone, as the calendar-change job updates them. */
    fun getWidgetProviders(context: Context): List<ComponentName> = getWidgetComponents(context).map { it.componentName }

    private val widgetProviders = listOf(
        "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider3to3" to R.string.widget_label_month_3x3,
        "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider4to4" to R.string.widget_label_month_4x4,
        "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider4to5" to R.string.widget_label_month_4x5,
        "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to5" to R.string.widget_label_month_5x5,
        "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider5to6" to R.string.widget_label_month_5x6,
        "com.jalvivex.calendar.widget.CalendarMonthWidgetProvider6to4" to R.string.widget_label_month_6x4,
        "com.jalvivex.calendar.widget.Calendar1WeekWidgetProvider4to1" to R.string.widget_label_week1_4x1,
        "com.jalvivex.calendar.widget.Calendar1WeekWidgetProvider4to4" to R.string.widget_label_week1_4x4,
        "com.jalvivex.calendar.widget.Calendar2WeekWidgetProvider4to2" to R.string.widget_label_week2_4x2,
        "com.jalvivex.calendar.widget.Calendar2WeekWidgetProvider4to4" to R.string.widget_label_week2_4x4,
        "com.jalvivex.calendar.widget.Calendar3WeekWidgetProvider4to3" to R.string.widget_label_week3_4x3,
        "com.jalvivex.calendar.widget.Calendar3WeekWidgetProvider4to4" to R.string.widget_label_week3_4x4,
        "com.jalvivex.calendar.widget.DayAndWeekWidgetProvider4to4" to R.string.widget_label_day_and_week,
        "com.jalvivex.calendar.widget.CalendarAppWidgetProvider" to R.string.widget_label_list,
        "com.jalvivex.calendar.widget.CalendarTodayWidgetProvider" to R.string.widget_label_today,
    )
}
