/*
 * Reads and writes a calendar widget's settings in SharedPreferences, converting between stored
 * values and three settings objects: loadWeekTheme builds a WidgetSettingsFactory, loadHeaderTheme
 * builds a ListThemeVO and loadMonthTheme builds a DayAndWeekTheme, while saveWeekTheme and
 * saveMonthTheme write the matching values back. Apart from one app-wide first-day-of-week key,
 * every key is made by formatting the widget id into an "appwidget%d_..." pattern. One preferences
 * file can therefore hold many widgets' settings side by side. The three loaders share keys such
 * as theme, type, alpha, blur and title_size but give them different defaults, so a missing value
 * depends on which loader reads it. When a caller passes no preferences, each load and save method
 * uses one lazily created instance obtained through ServiceLocator's DataStore. Each save stages
 * all its writes in a single Editor and ends with apply().
 */
package app.calendar.list

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.format.DateFormat
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.store.DataStore
import app.calendar.DayAndWeekTheme
import app.calendar.ListThemeVO
import app.calendar.WidgetSettingsFactory
import app.color.PaletteUtils
import settings.AppPreferences
import com.jalvivex.core.presentation.designsystem.R
import kotlin.LazyThreadSafetyMode

/**
 * Holds no state of its own besides the cached default preferences: each method reads or writes
 * straight through SharedPreferences and keeps nothing between calls. Two callers working on the
 * same widget id therefore see each other's applied saves. Implementing AdConfigProvider is what
 * supplies the DataStore from which the default preferences are taken.
 */
object WidgetThemeLoader : AdConfigProvider {

    /**
     * Resolved once, on first access, under a lock, so concurrent first callers all get the same
     * instance and later reads skip the lookup. If the DataStore lookup throws, nothing is cached
     * and the next access tries again. The load and save methods use this only when their caller
     * passes null preferences.
     */
    private val defaultPreferences: SharedPreferences by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getAdConfig().get<SharedPreferences>()
    }

    /**
     * Returns ServiceLocator's DataStore afresh on every call and stores nothing here. The lazy
     * default preferences above therefore depend on ServiceLocator being ready by the time the
     * first load or save runs with null preferences.
     */
    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    /**
     * Returns the one cached instance whatever argument is given, so a caller that passes a
     * Context gets the same file as one that passes none.
     */
    fun getDefaultPreferences(context: Context? = null): SharedPreferences {
        return defaultPreferences
    }

    /**
     * Reads every week-widget setting for appWidgetId, one key per value, and packs the results
     * into a WidgetSettingsFactory. A missing key falls back to a default. Some colour keys use
     * Integer.MIN_VALUE as a not-set marker: for the weekday, Saturday, Sunday and holiday colours
     * the marker is turned into a concrete colour here, while the event, border and highlight
     * colours pass the marker on unchanged. saveWeekTheme writes these same keys back.
     */
    fun loadWeekTheme(
        context: Context,
        p: SharedPreferences?,
        appWidgetId: Int
    ): WidgetSettingsFactory {

        // A null argument selects the shared default preferences. A passed instance is used as
        // given, which lets the same code read settings from a file other than the default one.
        val prefs = p ?: getDefaultPreferences()

        // The tablet flag changes only the defaults of date_size and title_size below. A value
        // already stored under those keys is returned as is on any device.
        val tabletConfig = context.resources.getBoolean(R.bool.tablet_config)

        // Keys take the form appwidget<id>_<name>; for appWidgetId 42 this line reads
        // appwidget42_show_saturday. A missing key gives true, so a widget with nothing saved
        // shows both Saturday and Sunday.
        val showSaturday = prefs.getBoolean(
            String.format(
                "appwidget%d_show_saturday",
                appWidgetId,
            ),
            true,
        )
        val showSunday = prefs.getBoolean(
            String.format(
                "appwidget%d_show_sunday",
                appWidgetId,
            ),
            true,
        )
        // use_ltr defaults to false, and so does the next key; saveWeekTheme writes themeVO.useLtr
        // back here.
        val useLeftToRightStyle = prefs.getBoolean(
            String.format(
                "appwidget%d_use_ltr",
                appWidgetId,
            ),
            false,
        )
        // The value stored under use_ltr_arrows is the one passed on as useVerticalLayout.
        // saveWeekTheme writes themeVO.useLtrArrows to this same key, so the two names refer to
        // one stored setting.
        val useVerticalLayout = prefs.getBoolean(
            String.format(
                "appwidget%d_use_ltr_arrows",
                appWidgetId,
            ),
            false,
        )
        // theme and scheme are read before the colours because several colour defaults below are
        // computed from them. Both default to 0 when nothing is saved.
        val theme = prefs.getInt(
            String.format(
                "appwidget%d_theme",
                appWidgetId,
            ),
            0
        )
        val scheme = prefs.getInt(
            String.format(
                "appwidget%d_scheme",
                appWidgetId,
            ),
            0
        )
        // Defaults to 0. saveWeekTheme writes headerResourceIndex back under this key, and
        // loadHeaderTheme reads the same key with the same default.
        val headerResourceIndex = prefs.getInt(
            String.format(
                "appwidget%d_header_resource_index",
                appWidgetId
            ),
            0
        )
        // Kotlin evaluates the default argument before getInt runs.
        // PaletteUtils.paletteColors[scheme] is therefore indexed on every call, even when a
        // header colour is stored, so scheme must be a valid index into that table. The same holds
        // for each palette lookup further down.
        val headerColor = prefs.getInt(
            String.format(
                "appwidget%d_header_color",
                appWidgetId
            ),
            PaletteUtils.paletteColors[scheme]
        )
        // When no header text colour is stored, the default depends on theme. Theme 0 takes the
        // scheme's palette text colour, themes 8, 2 and 3 take white, and every other theme takes
        // black. For example, theme 3 with nothing saved gives Color.WHITE, while theme 5 gives
        // Color.BLACK.
        val headerTextColor = prefs.getInt(
            String.format(
                "appwidget%d_header_text_color",
                appWidgetId
            ),
            when (theme) {
                0 -> {
                    PaletteUtils.paletteTextColors[scheme]
                }
                else -> if (theme == 8
                    || theme == 2
                    || theme == 3
                ) Color.WHITE else Color.BLACK
            }
        )
        // Defaults to 0, and the value is passed on as headerRadius without a range check.
        val headerRadius = prefs.getInt(
            String.format(
                "appwidget%d_header_radius",
                appWidgetId
            ),
            0
        )
        // Each of the six colours from here down to the secondary month background defaults to a
        // different PaletteUtils table indexed by the same scheme. Changing scheme alone therefore
        // moves all six defaults together, while a stored colour overrides only its own default.
        val dayOfWeekTextColor = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_text_color",
                appWidgetId
            ),
            PaletteUtils.paletteSwatchColors[scheme]
        )
        val dayOfWeekBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_background_color",
                appWidgetId
            ),
            PaletteUtils.paletteSurfaceColors[scheme]
        )
        val weekNumberColor = prefs.getInt(
            String.format(
                "appwidget%d_week_number_color",
                appWidgetId
            ),
            PaletteUtils.paletteAccentColors[scheme]
        )
        val weekNumberBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_week_number_background_color",
                appWidgetId
            ),
            PaletteUtils.paletteContainerColors[scheme]
        )
        val primaryMonthBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_primary_month_background_color",
                appWidgetId,
            ),
            PaletteUtils.paletteOnColors[scheme]
        )
        val secondaryMonthBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_secondary_month_background_color",
                appWidgetId,
            ),
            PaletteUtils.paletteOutlineColors[scheme]
        )
        // Defaults to 4 here and in loadMonthTheme but to 3 in loadHeaderTheme, so a widget with
        // no saved type reports a different type depending on which loader reads it.
        val type = prefs.getInt(
            String.format(
                "appwidget%d_type",
                appWidgetId
            ),
            4
        )
        // alpha defaults to 0 and blur to 50. loadHeaderTheme reads the same two keys, with blur
        // defaulting to 10 instead.
        val transparency = prefs.getInt(
            String.format(
                "appwidget%d_alpha",
                appWidgetId
            ),
            0
        )
        val blurriness = prefs.getInt(
            String.format(
                "appwidget%d_blur",
                appWidgetId
            ),
            50
        )
        // Both branches read the same date_size key; only the default differs, 18 on a tablet
        // configuration and 13 otherwise. A stored value such as 15 is returned on both.
        val dayNumSize = if (tabletConfig) prefs.getInt(
            String.format(
                "appwidget%d_date_size",
                appWidgetId,
            ),
            18,
        ) else prefs.getInt(
            String.format(
                "appwidget%d_date_size",
                appWidgetId,
            ),
            13,
        )
        // title_size follows the same pattern: 16 on tablets, 11 otherwise. Once saveWeekTheme
        // writes titleSize back to this key, the device branch no longer affects the result.
        val dayOfWeekSize = if (tabletConfig) prefs.getInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId
            ),
            16,
        ) else prefs.getInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId
            ),
            11,
        )
        // Both tap actions default to 0 and are passed on as plain ints with no range check.
        val eventDayTapAction = prefs.getInt(
            String.format(
                "appwidget%d_event_day_tap_action",
                appWidgetId,
            ),
            0
        )
        val emptyDayTapAction = prefs.getInt(
            String.format(
                "appwidget%d_empty_day_tap_action",
                appWidgetId,
            ),
            0
        )
        // Read here and written by saveWeekTheme. loadHeaderTheme does not read this key and
        // always passes 0 instead.
        val startView = prefs.getInt(
            String.format(
                "appwidget%d_start_view",
                appWidgetId
            ),
            0,
        )
        // The all-day and timed event colours keep Integer.MIN_VALUE when unset and are handed
        // over unresolved. The value reaching WidgetSettingsFactory can therefore be that marker
        // rather than a real ARGB colour.
        val alldayEventsColor = prefs.getInt(
            String.format(
                "appwidget%d_allday_event_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )
        val nonAlldayEventsColor = prefs.getInt(
            String.format(
                "appwidget%d_nonallday_event_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )
        // Unlike the event colours, the weekday colour is resolved here. When it is unset, themes
        // 2, 3, 4, 7 and 8 get white and all other themes get black. This set is wider than the
        // header-text set above, so theme 4 with nothing saved gets a black header-text default
        // but a white weekday colour. The one ARGB value equal to Integer.MIN_VALUE cannot be kept
        // as a chosen colour, because it reads back as unset.
        val weekdayColor = prefs.getInt(
            String.format(
                "appwidget%d_weekday_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        ).let {
            if (it == Integer.MIN_VALUE) {
                if (theme == 2
                    || theme == 3
                    || theme == 4
                    || theme == 8
                    || theme == 7
                ) Color.WHITE else Color.BLACK
            } else it
        }
        // Only the exact marker value triggers the fallback. Any other stored int, including
        // opaque black, is kept as the Saturday colour.
        val saturdayColor = prefs.getInt(
            String.format(
                "appwidget%d_saturday_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        ).let { it ->
            if (it == Integer.MIN_VALUE) -0xff8701 else it
        }
        // Sunday and, next, holidays fall back to Color.RED under the same marker rule,
        // independent of theme and scheme.
        val sundayColor = prefs.getInt(
            String.format(
                "appwidget%d_sunday_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        ).let { it ->
            if (it == Integer.MIN_VALUE) Color.RED else it
        }
        val holidayColor = prefs.getInt(
            String.format(
                "appwidget%d_holiday_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        ).let { it ->
            if (it == Integer.MIN_VALUE) Color.RED else it
        }

        // The value may be stored as a boolean; read it that way if reading an int fails
        val showEventsStartHour = try {
            prefs.getInt(
                String.format(
                    "appwidget%d_show_event_start_hour",
                    appWidgetId,
                ),
                0,
            )
        } catch (e: Exception) {
            // This fallback path yields only 0 or 1. saveWeekTheme writes showEventStartHour with
            // putInt, after which the key holds an int and later reads take the first branch.
            prefs.getBoolean(
                String.format(
                    "appwidget%d_show_event_start_hour",
                    appWidgetId,
                ),
                false,
            ).let { if (it) 1 else 0 }
        }

        // A widget without its own start day falls back to the app-wide
        // preferences_first_day_of_week in the same preferences object, and to 1 if that key is
        // also missing. For example, with no appwidget7_start_day_of_week and a global value of 2,
        // the result is 2; a stored widget value of 4 wins over the global one.
        val startDayOfWeek = prefs.getInt(
            String.format(
                "appwidget%d_start_day_of_week",
                appWidgetId,
            ),
            Int.MIN_VALUE,
        ).let {
            if (it == Int.MIN_VALUE) prefs.getInt(
                "preferences_first_day_of_week",
                1,
            ) else it
        }
        // The default for a missing key comes from AppPreferences.getDefaultBoolean rather than a
        // literal. loadMonthTheme uses the same lookup, so both loaders agree on a widget with
        // nothing saved.
        val weekNumber = prefs.getBoolean(
            String.format(
                "appwidget%d_show_week_number",
                appWidgetId,
            ),
            AppPreferences.getDefaultBoolean("show_week_number"),
        )
        val showLunarDate = prefs.getBoolean(
            String.format(
                "appwidget%d_show_lunar_date",
                appWidgetId,
            ),
            false,
        )
        val shouldShowVerticalLine = prefs.getBoolean(
            String.format(
                "appwidget%d_show_vertical_line",
                appWidgetId,
            ),
            false,
        )
        // Uses the same AppPreferences default mechanism as the week number, under the
        // preferences_hide_declined name. loadMonthTheme reads this key the same way.
        val hideDeclinedEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_hide_declined_events",
                appWidgetId,
            ),
            AppPreferences.getDefaultBoolean("preferences_hide_declined"),
        )
        // Null when no calendar selection is stored. The null is passed on unchanged, and the same
        // key is read by both other loaders.
        val selectedCalendars = prefs.getString(
            String.format(
                "appwidget%d_calendars_to_display",
                appWidgetId,
            ),
            null,
        )
        val eventDuration = prefs.getInt(
            String.format(
                "appwidget%d_event_duration",
                appWidgetId,
            ),
            60,
        )
        // The drawing flags that follow default to a mix of true and false. Each one is written
        // back by saveWeekTheme under the same key, so the defaults apply only until the first
        // save.
        val adjustAlldayTextColor = prefs.getBoolean(
            String.format(
                "appwidget%d_adjust_allday_text_color",
                appWidgetId
            ),
            true
        )
        val drawRoundedRectangle = prefs.getBoolean(
            String.format(
                "appwidget%d_draw_with_rounded_rects",
                appWidgetId
            ),
            true
        )
        val drawRoundedRectangleNonAllDay = prefs.getBoolean(
            String.format(
                "appwidget%d_draw_nonallday_events_with_rects",
                appWidgetId
            ),
            false
        )
        val passTimeWithUtc = prefs.getBoolean(
            String.format(
                "appwidget%d_pass_time_with_utc",
                appWidgetId
            ),
            false
        )
        // The highlight type defaults to 2. Its colour, read next, stays at the Integer.MIN_VALUE
        // marker when unset and is not resolved here.
        val todayHighlightType = prefs.getInt(
            String.format(
                "appwidget%d_today_highlight_type",
                appWidgetId
            ),
            2
        )
        val todayHighlightColor = prefs.getInt(
            String.format(
                "appwidget%d_today_highlight_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        )
        // Defaults to true, so a widget with nothing saved fades the side months.
        val shouldFade = prefs.getBoolean(
            String.format(
                "appwidget%d_fade_side_months",
                appWidgetId,
            ),
            true,
        )
        val isDoubleLineHeader = prefs.getBoolean(
            String.format(
                "appwidget%d_use_double_line_header",
                appWidgetId
            ),
            false,
        )
        val shouldHighlightMultiWeekEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_highlight_multiweek_events",
                appWidgetId,
            ),
            false
        )
        val shouldUseArrowEdge = prefs.getBoolean(
            String.format(
                "appwidget%d_use_arrow_edge",
                appWidgetId
            ),
            true
        )
        // Word wrap defaults to 5. The alignment, week-number standard and highlight option read
        // below default to 0, 0 and 1, and loadMonthTheme reads those three keys with the same
        // defaults.
        val wordWrap = prefs.getInt(
            String.format(
                "appwidget%d_wordwrap_option",
                appWidgetId,
            ),
            5
        )
        val dayOfWeekAlignment = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_alignment",
                appWidgetId,
            ),
            0
        )
        val weekNumberStandard = prefs.getInt(
            String.format(
                "appwidget%d_week_number_standard",
                appWidgetId,
            ),
            0
        )
        val eventColorHighlightOption = prefs.getInt(
            String.format(
                "appwidget%d_event_color_highlight_option",
                appWidgetId,
            ),
            1,
        )
        val autoAdvancingAtMidnight = prefs.getBoolean(
            String.format(
                "appwidget%d_auto_advancing_at_midnight",
                appWidgetId,
            ),
            true
        )
        // The line colour keeps the Integer.MIN_VALUE marker when unset. loadMonthTheme and
        // saveMonthTheme use the same key, so a border colour saved for one widget shape is seen
        // by the other.
        val borderColor = prefs.getInt(
            String.format(
                "appwidget%d_line_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )
        // Defaults to false here but to true in loadMonthTheme, although both read
        // show_visible_hours_only. A widget with nothing saved therefore limits its hours in one
        // loader and not in the other.
        val showOnlyVisibleHours = prefs.getBoolean(
            String.format(
                "appwidget%d_show_visible_hours_only",
                appWidgetId
            ),
            false
        )
        // The visible range defaults to 7:00 through 20:00, with both minute parts 0. The four
        // values are read independently, so a stored start of 22 and end of 6 is returned exactly
        // as stored.
        val startHour = prefs.getInt(
            String.format(
                "appwidget%d_start_hour",
                appWidgetId
            ),
            7
        )
        val endHour = prefs.getInt(
            String.format(
                "appwidget%d_end_hour",
                appWidgetId
            ),
            20
        )
        val startMinute = prefs.getInt(
            String.format(
                "appwidget%d_start_minute",
                appWidgetId,
            ),
            0
        )
        val endMinute = prefs.getInt(
            String.format(
                "appwidget%d_end_minute",
                appWidgetId
            ),
            0
        )
        // Defaults to true. The colour read next keeps the Integer.MIN_VALUE marker when unset.
        val shouldHighlightDayOfWeek = prefs.getBoolean(
            String.format(
                "appwidget%d_highlight_today_day_of_week",
                appWidgetId,
            ),
            true,
        )
        val highlightColor = prefs.getInt(
            String.format(
                "appwidget%d_today_day_of_week_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        )
        val shouldDimPastEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_dim_past_events",
                appWidgetId,
            ),
            false,
        )
        val shouldHighlightSaturdays = prefs.getBoolean(
            String.format(
                "appwidget%d_highlight_saturdays",
                appWidgetId,
            ),
            false,
        )
        // Sundays and holidays are highlighted by default, while Saturdays (above) are not;
        // filtering holidays defaults to false.
        val shouldHighlightSundays = prefs.getBoolean(
            String.format(
                "appwidget%d_highlight_sundays",
                appWidgetId,
            ),
            true,
        )
        val shouldHighlightHolidays = prefs.getBoolean(
            String.format(
                "appwidget%d_highlight_holidays",
                appWidgetId,
            ),
            true,
        )
        val shouldFilterHolidays = prefs.getBoolean(
            String.format(
                "appwidget%d_filter_holidays",
                appWidgetId,
            ),
            false,
        )
        // The priorities and sort-order strings are null when unset and are passed on as read.
        // This method does not parse them.
        val calendarPriorities = prefs.getString(
            String.format(
                "appwidget%d_calendar_priorities",
                appWidgetId,
            ),
            null,
        )
        val sortOrder = prefs.getString(
            String.format(
                "appwidget%d_event_sort_order",
                appWidgetId,
            ),
            null,
        )
        val shouldShowLocation = prefs.getBoolean(
            String.format(
                "appwidget%d_show_location",
                appWidgetId,
            ),
            false,
        )
        val shouldUseSystemFontScaling = prefs.getBoolean(
            String.format(
                "appwidget%d_use_system_font_scaling",
                appWidgetId,
            ),
            true,
        )
        val filterDuplicateEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_filter_duplicate_events",
                appWidgetId,
            ),
            true,
        )
        // The blurred background is stored as a string, null when unset, next to a flag that
        // selects whether to use it. loadHeaderTheme and loadMonthTheme read the same two keys, so
        // one saved background applies to whichever loader reads the widget.
        val blurUrl = prefs.getString(
            String.format(
                "appwidget%d_blur_background",
                appWidgetId,
            ),
            null
        )
        val useCustomBackground = prefs.getBoolean(
            String.format(
                "appwidget%d_use_custom_background",
                appWidgetId,
            ),
            false
        )

        // The arguments are positional, so their order must match WidgetSettingsFactory's
        // constructor exactly. Many neighbouring arguments share a type (Int or Boolean), so a
        // swapped pair would still compile but would mix settings up.
        return WidgetSettingsFactory(
            dayOfWeekTextColor,
            dayOfWeekBackgroundColor,
            todayHighlightColor,
            borderColor,
            dayOfWeekAlignment,
            selectedCalendars,
            startDayOfWeek,
            hideDeclinedEvents,
            dayOfWeekSize,
            showSaturday,
            showSunday,
            weekNumberStandard,
            eventColorHighlightOption,
            showOnlyVisibleHours,
            startHour, endHour, startMinute, endMinute,
            shouldHighlightDayOfWeek,
            highlightColor,
            useLeftToRightStyle,
            weekNumberColor,
            weekNumberBackgroundColor,
            primaryMonthBackgroundColor,
            secondaryMonthBackgroundColor,
            weekdayColor,
            saturdayColor,
            sundayColor,
            holidayColor,
            alldayEventsColor,
            nonAlldayEventsColor,
            wordWrap,
            todayHighlightType,
            weekNumber,
            showLunarDate,
            shouldFade,
            shouldShowVerticalLine,
            dayNumSize,
            showEventsStartHour,
            drawRoundedRectangle,
            drawRoundedRectangleNonAllDay,
            shouldHighlightMultiWeekEvents,
            shouldUseArrowEdge,
            adjustAlldayTextColor,
            shouldDimPastEvents,
            shouldHighlightSaturdays,
            shouldHighlightSundays,
            shouldHighlightHolidays,
            shouldFilterHolidays,
            shouldShowLocation,
            shouldUseSystemFontScaling,
            calendarPriorities,
            sortOrder,
            filterDuplicateEvents,
            blurUrl,
            useCustomBackground,
            theme,
            scheme,
            type,
            headerColor,
            headerTextColor,
            transparency,
            isDoubleLineHeader,
            headerResourceIndex,
            eventDayTapAction,
            emptyDayTapAction,
            eventDuration,
            passTimeWithUtc,
            useVerticalLayout,
            headerRadius,
            blurriness,
            startView,
            autoAdvancingAtMidnight,
        )
    }

    /**
     * Maps indexes 1 to 7 to the matching header drawable. Index 0, negative values and anything
     * above 7 all fall back to the radius0 drawable, so every int input returns a drawable.
     */
    fun getHeaderRadiusDrawable(index: Int): Int {
        return when (index) {
            1 -> R.drawable.widget_header_white_radius1
            2 -> R.drawable.widget_header_white_radius2
            3 -> R.drawable.widget_header_white_radius3
            4 -> R.drawable.widget_header_white_radius4
            5 -> R.drawable.widget_header_white_radius5
            6 -> R.drawable.widget_header_white_radius6
            7 -> R.drawable.widget_header_white_radius7
            else -> R.drawable.widget_header_white_radius0
        }
    }

    /**
     * Reads the list widget's settings into a ListThemeVO using named arguments, so the order of
     * the reads has no effect on the result. Unlike loadWeekTheme, it resolves no colour: every
     * missing colour comes back as Integer.MIN_VALUE. Sizes use fixed defaults with no tablet
     * branch.
     */
    fun loadHeaderTheme(
        context: Context,
        p: SharedPreferences?,
        appWidgetId: Int
    ): ListThemeVO {
        val prefs = p ?: getDefaultPreferences()

        val theme = prefs.getInt(
            String.format(
                "appwidget%d_theme",
                appWidgetId
            ),
            0
        )

        val headerDrawableIndex = prefs.getInt(
            String.format(
                "appwidget%d_header_resource_index",
                appWidgetId
            ),
            0
        )

        // The header colour keeps the Integer.MIN_VALUE marker when unset. loadWeekTheme reads the
        // same key but defaults it to the palette colour for the scheme.
        val headerColor = prefs.getInt(
            String.format(
                "appwidget%d_header_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        // type defaults to 3 here, not 4 as in the other two loaders. The blur default further
        // down is 10 rather than 50.
        val type = prefs.getInt(
            String.format(
                "appwidget%d_type",
                appWidgetId
            ),
            3
        )

        val transparency = prefs.getInt(
            String.format(
                "appwidget%d_alpha",
                appWidgetId
            ),
            0
        )

        val blurriness = prefs.getInt(
            String.format(
                "appwidget%d_blur",
                appWidgetId
            ),
            10
        )

        // The five text colours read from here on all keep the marker when unset. The date, event
        // title, time and location colour keys are read only by this loader.
        val dayOfWeekColor = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val dateColor = prefs.getInt(
            String.format(
                "appwidget%d_date_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val eventTitleColor = prefs.getInt(
            String.format(
                "appwidget%d_event_title_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        val eventTimeColor = prefs.getInt(
            String.format(
                "appwidget%d_event_time_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        val eventLocationColor = prefs.getInt(
            String.format(
                "appwidget%d_event_location_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        val selectedCalendars = prefs.getString(
            String.format(
                "appwidget%d_calendars_to_display",
                appWidgetId
            ),
            null
        )

        // The four text sizes default to 14 and the two today sizes to 16. date_size and
        // title_size are the same keys that loadWeekTheme reads, so a value saved by saveWeekTheme
        // for this id shows up here too.
        val dateSize = prefs.getInt(
            String.format(
                "appwidget%d_date_size",
                appWidgetId,
            ),
            14
        )

        val titleSize = prefs.getInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId,
            ),
            14
        )

        val timeSize = prefs.getInt(
            String.format(
                "appwidget%d_time_size",
                appWidgetId,
            ),
            14
        )

        val locationSize = prefs.getInt(
            String.format(
                "appwidget%d_location_size",
                appWidgetId,
            ),
            14
        )

        val fullDayOfWeekSize = prefs.getInt(
            String.format(
                "appwidget%d_today_day_of_week_size",
                appWidgetId
            ),
            16
        )

        val fullDateSize = prefs.getInt(
            String.format(
                "appwidget%d_today_date_size",
                appWidgetId
            ),
            16
        )
        // Both paddings default to 8 and are passed on without a range check.
        val leftRightPadding = prefs.getInt(
            String.format(
                "appwidget%d_left_right_padding",
                appWidgetId
            ),
            8
        )
        val topBottomPadding = prefs.getInt(
            String.format(
                "appwidget%d_top_bottom_padding",
                appWidgetId
            ),
            8
        )

        // Read from the ancien_layout key, default false, and passed on as the ancien argument.
        val ancienLayout = prefs.getBoolean(
            String.format(
                "appwidget%d_ancien_layout",
                appWidgetId
            ),
            false
        )

        val eventColorHighlightOption = prefs.getInt(
            String.format(
                "appwidget%d_event_color_highlight_option",
                appWidgetId,
            ),
            1,
        )

        // The value stored under show_empty_days, default false, is the one passed as
        // showEmptyDays.
        val peoplesDay = prefs.getBoolean(
            String.format(
                "appwidget%d_show_empty_days",
                appWidgetId,
            ),
            false
        )

        val blurUrl = prefs.getString(
            String.format(
                "appwidget%d_blur_background",
                appWidgetId,
            ),
            null
        )

        val useCustomBackground = prefs.getBoolean(
            String.format(
                "appwidget%d_use_custom_background",
                appWidgetId,
            ),
            false
        )

        // startView is fixed at 0 rather than read from the start_view key that loadWeekTheme
        // uses, so a stored start view never reaches ListThemeVO.
        return ListThemeVO(
            theme = theme,
            type = type,
            alpha = transparency,
            blur = blurriness,
            headerResourceIndex = headerDrawableIndex,
            headerColor = headerColor,
            startView = 0,
            dayOfWeekColor = dayOfWeekColor,
            dateColor = dateColor,
            eventTitleColor = eventTitleColor,
            eventTimeColor = eventTimeColor,
            eventLocationColor = eventLocationColor,
            calendarsToDisplay = selectedCalendars,
            todayDayOfWeekSize = fullDayOfWeekSize,
            todayDateSize = fullDateSize,
            dateSize = dateSize,
            titleSize = titleSize,
            timeSize = timeSize,
            locationSize = locationSize,
            leftRightPadding = leftRightPadding,
            topBottomPadding = topBottomPadding,
            ancien = ancienLayout,
            eventColorHighlightOption = eventColorHighlightOption,
            showEmptyDays = peoplesDay,
            blurBackgroundUri = blurUrl,
            useCustomBackground = useCustomBackground,
        )
    }

    // The day-and-week preset listeners name the day-and-week theme's load and save so:
    fun loadDayTheme(context: Context, p: SharedPreferences?, appWidgetId: Int) = loadMonthTheme(context, p, appWidgetId)
    /**
     * Passes sizeStyle straight through, so calling it has the same effect on the explicit size
     * keys as calling saveMonthTheme.
     */
    fun saveDayTheme(context: Context, themeVO: DayAndWeekTheme, p: SharedPreferences?, appWidgetId: Int, sizeStyle: Int) =
        saveMonthTheme(context, themeVO, p, appWidgetId, sizeStyle)

    /**
     * Reads the day-and-week widget's settings into a DayAndWeekTheme. Most colours, including the
     * header colours that loadWeekTheme resolves from the palette, stay at Integer.MIN_VALUE when
     * missing. scheme is read but does not feed any default here. Keys such as title_size,
     * start_day_of_week and the visible-hour range are shared with loadWeekTheme.
     */
    fun loadMonthTheme(
        context: Context,
        p: SharedPreferences?,
        appWidgetId: Int
    ): DayAndWeekTheme {

        val prefs = p ?: getDefaultPreferences()

        // The tablet flag affects only titleSize's default below. eventsTextSize reads the same
        // key without it.
        val tabletConfig = context.resources.getBoolean(R.bool.tablet_config)

        val theme = prefs.getInt(
            String.format(
                "appwidget%d_theme",
                appWidgetId
            ),
            0
        )

        val scheme = prefs.getInt(
            String.format(
                "appwidget%d_scheme",
                appWidgetId
            ),
            0
        )

        // The header colour and the nine colours read after it all keep the marker when unset,
        // with no palette lookup; saveMonthTheme writes each of them back under the same key.
        val headerColor = prefs.getInt(
            String.format(
                "appwidget%d_header_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val headerTextColor = prefs.getInt(
            String.format(
                "appwidget%d_header_text_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val dayOfWeekTextColor = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_text_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val dayOfWeekBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_background_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val primaryBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_primary_background_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        val secondaryBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_secondary_background_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        // The sidebar colour keys are used only by loadMonthTheme and saveMonthTheme.
        val sidebarBackgroundColor = prefs.getInt(
            String.format(
                "appwidget%d_sidebar_background_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        val sidebarTextColor = prefs.getInt(
            String.format(
                "appwidget%d_sidebar_text_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE
        )

        val type = prefs.getInt(
            String.format(
                "appwidget%d_type",
                appWidgetId
            ),
            4
        )

        val transparency = prefs.getInt(
            String.format(
                "appwidget%d_alpha",
                appWidgetId
            ),
            0
        )

        val blurriness = prefs.getInt(
            String.format(
                "appwidget%d_blur",
                appWidgetId
            ),
            50
        )

        // Defaults to 16 on tablets and 11 otherwise. eventsTextSize further down reads the same
        // title_size key with a flat default of 11. With nothing saved on a tablet the two differ,
        // 16 versus 11; once a value is stored, both return it.
        val titleSize = if (tabletConfig) prefs.getInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId,
            ),
            16,
        ) else prefs.getInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId,
            ),
            11,
        )

        // Same fallback as in loadWeekTheme: the per-widget value first, then the app-wide
        // preferences_first_day_of_week, then 1.
        val startDayOfWeek = prefs.getInt(
            String.format(
                "appwidget%d_start_day_of_week",
                appWidgetId,
            ),
            Int.MIN_VALUE,
        ).let {
            if (it == Int.MIN_VALUE) prefs.getInt(
                "preferences_first_day_of_week",
                1,
            ) else it
        }

        val hideDeclinedEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_hide_declined_events",
                appWidgetId,
            ),
            AppPreferences.getDefaultBoolean("preferences_hide_declined"),
        )

        val selectedCalendars = prefs.getString(
            String.format(
                "appwidget%d_calendars_to_display",
                appWidgetId,
            ),
            null,
        )

        val adjustAlldayTextColor = prefs.getBoolean(
            String.format(
                "appwidget%d_adjust_allday_text_color",
                appWidgetId
            ), true
        )

        val currentDayHighlightColor = prefs.getInt(
            String.format(
                "appwidget%d_today_highlight_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        )

        val isDoubleLineHeader = prefs.getBoolean(
            String.format(
                "appwidget%d_use_double_line_header",
                appWidgetId
            ),
            false,
        )

        val dayOfWeekAlignment = prefs.getInt(
            String.format(
                "appwidget%d_day_of_week_alignment",
                appWidgetId,
            ),
            0
        )

        val eventColorHighlightOption = prefs.getInt(
            String.format(
                "appwidget%d_event_color_highlight_option",
                appWidgetId,
            ),
            1,
        )

        val autoAdvancingAtMidnight = prefs.getBoolean(
            String.format(
                "appwidget%d_auto_advancing_at_midnight",
                appWidgetId,
            ),
            true
        )

        val borderColor = prefs.getInt(
            String.format(
                "appwidget%d_line_color",
                appWidgetId
            ),
            Integer.MIN_VALUE
        )

        val startHour = prefs.getInt(
            String.format(
                "appwidget%d_start_hour",
                appWidgetId,
            ),
            7
        )
        val endHour = prefs.getInt(
            String.format(
                "appwidget%d_end_hour",
                appWidgetId
            ), 20
        )
        val startMinute = prefs.getInt(
            String.format(
                "appwidget%d_start_minute",
                appWidgetId,
            ),
            0
        )
        val endMinute = prefs.getInt(
            String.format(
                "appwidget%d_end_minute",
                appWidgetId
            ), 0
        )
        // The all-day line limit defaults to 1 and the day count to 7.
        val maxAlldayMaxLines = prefs.getInt(
            String.format(
                "appwidget%d_allday_event_max_lines",
                appWidgetId,
            ),
            1,
        )
        val dayNum = prefs.getInt(
            String.format(
                "appwidget%d_day_num",
                appWidgetId
            ),
            7
        )
        val eventTextColor = prefs.getInt(
            String.format(
                "appwidget%d_event_text_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        )
        val eventDayTapAction = prefs.getInt(
            String.format(
                "appwidget%d_event_day_tap_action",
                appWidgetId,
            ),
            0
        )
        val emptyDayTapAction = prefs.getInt(
            String.format(
                "appwidget%d_empty_day_tap_action",
                appWidgetId,
            ),
            0
        )
        val weekNumber = prefs.getBoolean(
            String.format(
                "appwidget%d_show_week_number",
                appWidgetId,
            ),
            AppPreferences.getDefaultBoolean("show_week_number"),
        )
        val weekNumberStandard = prefs.getInt(
            String.format(
                "appwidget%d_week_number_standard",
                appWidgetId
            ),
            0
        )
        val showVisibleHoursOnly = prefs.getBoolean(
            String.format(
                "appwidget%d_show_visible_hours_only",
                appWidgetId,
            ),
            true
        )
        val overlappingEventsDisplay = prefs.getInt(
            String.format(
                "appwidget%d_overlapping_events_display",
                appWidgetId,
            ),
            0
        )

        // The overlap display mode defaults to 0 and the threshold to 30. Both are written back by
        // saveMonthTheme unchanged.
        val overlappingThreshold = prefs.getInt(
            String.format(
                "appwidget%d_overlapping_threshold",
                appWidgetId,
            ),
            30
        )

        // When the widget has no stored choice, the device's 12/24-hour setting from
        // DateFormat.is24HourFormat decides. Once saveMonthTheme writes use24H, the stored value
        // wins even if the device setting later changes.
        val use24hour = prefs.getBoolean(
            String.format(
                "appwidget%d_use_24hour",
                appWidgetId,
            ),
            DateFormat.is24HourFormat(context),
        )

        val drawBackgroundsOverSkin = prefs.getBoolean(
            String.format(
                "appwidget%d_draw_backgrounds_over_skin",
                appWidgetId,
            ),
            true,
        )

        val indentByOriginalStartTime = prefs.getBoolean(
            String.format(
                "appwidget%d_indent_by_original_start_time",
                appWidgetId,
            ),
            false,
        )

        // Reads the same title_size key as titleSize above, so the two can differ only in their
        // defaults.
        val eventsTextSize = prefs.getInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId
            ), 11
        )

        val shouldHighlightDayOfWeek = prefs.getBoolean(
            String.format(
                "appwidget%d_highlight_today_day_of_week",
                appWidgetId,
            ),
            true,
        )

        val highlightColor = prefs.getInt(
            String.format(
                "appwidget%d_today_day_of_week_color",
                appWidgetId,
            ),
            Integer.MIN_VALUE,
        )

        // The show_date key feeds the showAlldays local. saveMonthTheme writes themeVO.showDates
        // to this same key.
        val showAlldays = prefs.getBoolean(
            String.format(
                "appwidget%d_show_date",
                appWidgetId,
            ),
            true,
        )

        // Stored as an int, default 0. saveMonthTheme writes timedEventAsAlldayCondition back to
        // this key.
        val drawTimedEventAsAllday = prefs.getInt(
            String.format(
                "appwidget%d_draw_timed_event_as_allday",
                appWidgetId,
            ),
            0
        )
        val dimPastEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_dim_past_events",
                appWidgetId,
            ),
            false
        )
        val filterDuplicateEvents = prefs.getBoolean(
            String.format(
                "appwidget%d_filter_duplicate_events",
                appWidgetId,
            ),
            true,
        )
        val blurUrl = prefs.getString(
            String.format(
                "appwidget%d_blur_background",
                appWidgetId,
            ),
            null
        )

        val useCustomBackground = prefs.getBoolean(
            String.format(
                "appwidget%d_use_custom_background",
                appWidgetId,
            ),
            false
        )

        // The arguments are positional, so their order must match DayAndWeekTheme's constructor.
        // Four of them are literals (false, true, true and 0) rather than stored values, so no
        // preference key read here can change what those positions receive.
        return DayAndWeekTheme(
            theme,
            scheme,
            headerColor,
            headerTextColor,
            dayOfWeekTextColor,
            dayOfWeekBackgroundColor,
            sidebarTextColor,
            sidebarBackgroundColor,
            primaryBackgroundColor,
            secondaryBackgroundColor,
            currentDayHighlightColor,
            borderColor,
            dayOfWeekAlignment,
            selectedCalendars,
            startDayOfWeek,
            false,
            isDoubleLineHeader,
            hideDeclinedEvents,
            transparency,
            titleSize,
            true,
            true,
            type,
            blurriness,
            weekNumberStandard,
            0,
            eventColorHighlightOption,
            adjustAlldayTextColor,
            autoAdvancingAtMidnight,
            showVisibleHoursOnly,
            startHour,
            endHour,
            startMinute,
            endMinute,
            shouldHighlightDayOfWeek,
            highlightColor,
            maxAlldayMaxLines,
            dayNum,
            eventTextColor,
            eventDayTapAction,
            emptyDayTapAction,
            weekNumber,
            overlappingEventsDisplay,
            overlappingThreshold,
            showAlldays,
            use24hour,
            drawBackgroundsOverSkin,
            eventsTextSize,
            indentByOriginalStartTime,
            drawTimedEventAsAllday,
            dimPastEvents,
            filterDuplicateEvents,
            blurUrl,
            useCustomBackground,
        )
    }

    /**
     * Writes a DayAndWeekTheme back under appWidgetId's keys in one editor batch and marks the
     * widget configured. It covers each key loadMonthTheme reads except type and the app-wide
     * first day of week, so a save leaves the stored type as it was.
     */
    fun saveMonthTheme(
        context: Context,
        themeVO: DayAndWeekTheme,
        p: SharedPreferences?,
        appWidgetId: Int,
        sizeStyle: Int,
    ) {
        var prefs = p
        // A null argument falls back to the shared default preferences, as in the loaders.
        prefs = prefs ?: getDefaultPreferences()

        // Every put below is staged in this single editor and takes effect only at apply() at the
        // end. If an exception is thrown midway, the staged writes are dropped and the stored
        // settings stay as they were.
        val editor = prefs.edit()

        editor.putInt(
            String.format(
                "appwidget%d_header_color",
                appWidgetId,
            ),
            themeVO.headerColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_header_text_color",
                appWidgetId
            ),
            themeVO.headerTextColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_day_of_week_text_color",
                appWidgetId
            ),
            themeVO.dayOfWeekTextColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_day_of_week_background_color",
                appWidgetId
            ),
            themeVO.dayOfWeekBgColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_primary_background_color",
                appWidgetId
            ),
            themeVO.primaryBgColor
        )
        editor.putInt(
            String.format(
                "appwidget%d_secondary_background_color",
                appWidgetId
            ),
            themeVO.secondaryBgColor
        )
        editor.putInt(
            String.format(
                "appwidget%d_sidebar_background_color",
                appWidgetId
            ),
            themeVO.sideColumnBgColor
        )
        editor.putInt(
            String.format(
                "appwidget%d_sidebar_text_color",
                appWidgetId,
            ),
            themeVO.hourTextColor
        )
        String.format(
            "appwidget%d_header_resource_index",
            appWidgetId
        )
        // Only sizeStyle 0 resets the explicit width and height to -1; any other value leaves
        // previously stored sizes in place. No loader in this object reads these two keys.
        if (sizeStyle == 0) {
            editor.putInt(
                String.format(
                    "appwidget%d_explicit_width",
                    appWidgetId
                ),
                -1
            )
            editor.putInt(
                String.format(
                    "appwidget%d_explicit_height",
                    appWidgetId
                ),
                -1
            )
        }
        editor.putInt(
            String.format(
                "appwidget%d_alpha",
                appWidgetId
            ),
            themeVO.alpha
        )
        editor.putInt(
            String.format(
                "appwidget%d_blur",
                appWidgetId
            ),
            themeVO.blur
        )
        // Writes whatever weekStartDay holds. If the theme came from loadMonthTheme, this is the
        // resolved value, so after a save the widget no longer falls back to
        // preferences_first_day_of_week, even if the global setting later changes.
        editor.putInt(
            String.format(
                "appwidget%d_start_day_of_week",
                appWidgetId
            ),
            themeVO.weekStartDay
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_hide_declined_events",
                appWidgetId
            ),
            themeVO.hideDeclinedEvents
        )
        // Passing null to putString removes the key. A later load then reads null again, so a null
        // selection round-trips.
        editor.putString(
            String.format(
                "appwidget%d_calendars_to_display",
                appWidgetId
            ),
            themeVO.calendarsToDisplay
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_adjust_allday_text_color",
                appWidgetId
            ),
            themeVO.adjustEventTextColor
        )
        // Colours are written exactly as given, including Integer.MIN_VALUE, so a colour that was
        // unset when loaded stays unset after a save.
        editor.putInt(
            String.format(
                "appwidget%d_today_highlight_color",
                appWidgetId,
            ),
            themeVO.todayHighlightColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId
            ),
            themeVO.titleSize
        )
        editor.putInt(
            String.format(
                "appwidget%d_theme",
                appWidgetId
            ),
            themeVO.theme
        )
        // Set to true on every save; no method in this object reads it back.
        editor.putBoolean(
            String.format(
                "appwidget%d_configured",
                appWidgetId,
            ),
            true,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_use_double_line_header",
                appWidgetId,
            ),
            themeVO.useDoubleLineHeader,
        )

        editor.putInt(
            String.format(
                "appwidget%d_scheme",
                appWidgetId,
            ),
            themeVO.scheme,
        )

        editor.putInt(
            String.format(
                "appwidget%d_day_of_week_alignment",
                appWidgetId,
            ),
            themeVO.dayOfWeekAlignment,
        )

        editor.putInt(
            String.format(
                "appwidget%d_event_color_highlight_option",
                appWidgetId,
            ),
            themeVO.eventColorHighlightOption,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_auto_advancing_at_midnight",
                appWidgetId,
            ),
            themeVO.autoAdvancingAtMidnight,
        )
        editor.putInt(
            String.format(
                "appwidget%d_line_color",
                appWidgetId
            ),
            themeVO.lineColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_start_hour",
                appWidgetId
            ),
            themeVO.startHour
        )
        editor.putInt(
            String.format(
                "appwidget%d_end_hour",
                appWidgetId
            ),
            themeVO.endHour
        )
        editor.putInt(
            String.format(
                "appwidget%d_start_minute",
                appWidgetId
            ),
            themeVO.startMinute
        )
        editor.putInt(
            String.format(
                "appwidget%d_end_minute",
                appWidgetId
            ),
            themeVO.endMinute
        )

        editor.putInt(
            String.format(
                "appwidget%d_allday_event_max_lines",
                appWidgetId,
            ),
            themeVO.maximumAlldayEventLines,
        )
        editor.putInt(
            String.format(
                "appwidget%d_day_num",
                appWidgetId,
            ),
            themeVO.numOfDays,
        )
        editor.putInt(
            String.format(
                "appwidget%d_event_text_color",
                appWidgetId,
            ),
            themeVO.eventTextColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_event_day_tap_action",
                appWidgetId,
            ),
            themeVO.eventDayTapAction,
        )
        editor.putInt(
            String.format(
                "appwidget%d_empty_day_tap_action",
                appWidgetId,
            ),
            themeVO.emptyCellTapAction,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_week_number",
                appWidgetId,
            ),
            themeVO.showWeekNumber,
        )

        editor.putInt(
            String.format(
                "appwidget%d_week_number_standard",
                appWidgetId
            ),
            themeVO.weekNumberStandard,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_visible_hours_only",
                appWidgetId
            ),
            themeVO.showVisibleHoursOnly
        )

        editor.putInt(
            String.format(
                "appwidget%d_overlapping_events_display",
                appWidgetId,
            ),
            themeVO.overlappingEventsDisplay
        )

        editor.putInt(
            String.format(
                "appwidget%d_overlapping_threshold",
                appWidgetId,
            ),
            themeVO.overlappingEventsThreshold
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_use_24hour",
                appWidgetId,
            ),
            themeVO.use24H,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_draw_backgrounds_over_skin",
                appWidgetId,
            ),
            themeVO.drawBackgroundsOverSkin,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_indent_by_original_start_time",
                appWidgetId,
            ),
            themeVO.indentByOriginalStartTime,
        )

        // title_size is written a second time here from eventTextSize. Both writes are staged in
        // the same editor.
        editor.putInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId,
            ),
            themeVO.eventTextSize,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_highlight_today_day_of_week",
                appWidgetId,
            ),
            themeVO.highlightTodayDayOfWeek,
        )

        editor.putInt(
            String.format(
                "appwidget%d_today_day_of_week_color",
                appWidgetId,
            ),
            themeVO.todayDayOfWeekColor,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_date",
                appWidgetId,
            ),
            themeVO.showDates,
        )

        editor.putInt(
            String.format(
                "appwidget%d_draw_timed_event_as_allday",
                appWidgetId,
            ),
            themeVO.timedEventAsAlldayCondition,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_dim_past_events",
                appWidgetId,
            ),
            themeVO.dimPastEvents,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_filter_duplicate_events",
                appWidgetId,
            ),
            themeVO.filterDuplicateEvents,
        )
        editor.putString(
            String.format(
                "appwidget%d_blur_background",
                appWidgetId,
            ),
            themeVO.blurBackgroundUri,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_use_custom_background",
                appWidgetId,
            ),
            themeVO.useCustomBackground,
        )

        // apply() commits the whole batch to memory at once and writes it to disk in the
        // background without returning a result, so this method cannot report a failed disk write.
        editor.apply()
    }

    /**
     * Writes the week settings of a month preset under the preset's id in the presets file, as
     * saveWeekTheme writes a widget's; loadWeekTheme with the same id reads them back.
     */
    fun savePreset(
        context: Context,
        themeVO: WidgetSettingsFactory,
        p: SharedPreferences?,
        presetId: Int,
        showAppSpecificSettings: Boolean,
        sizeStyle: Int,
    ) = saveWeekTheme(context, themeVO, p, presetId, showAppSpecificSettings, sizeStyle)

    /**
     * Writes a WidgetSettingsFactory under appWidgetId's keys in one batch and marks the id
     * configured. It writes each key that loadWeekTheme reads, so loadWeekTheme run right after a
     * save returns the saved values. The two exceptions are type, which is skipped when
     * showAppSpecificSettings is true, and the app-wide first day of week, which is never touched.
     */
    fun saveWeekTheme(
        context: Context,
        themeVO: WidgetSettingsFactory,
        p: SharedPreferences?,
        appWidgetId: Int,
        showAppSpecificSettings: Boolean = false,
        sizeStyle: Int,
    ) {
        var prefs = p
        prefs = prefs ?: getDefaultPreferences()

        val editor = prefs.edit()

        editor.putBoolean(
            String.format(
                "appwidget%d_show_saturday",
                appWidgetId,
            ),
            themeVO.showSaturday,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_show_sunday",
                appWidgetId,
            ),
            themeVO.showSunday,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_use_ltr",
                appWidgetId
            ),
            themeVO.useLtr,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_use_ltr_arrows",
                appWidgetId,
            ),
            themeVO.useLtrArrows,
        )

        editor.putInt(
            String.format(
                "appwidget%d_header_resource_index",
                appWidgetId,
            ),
            themeVO.headerResourceIndex,
        )

        editor.putInt(
            String.format(
                "appwidget%d_header_color",
                appWidgetId,
            ),
            themeVO.headerColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_header_text_color",
                appWidgetId,
            ),
            themeVO.headerTextColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_header_radius",
                appWidgetId,
            ),
            themeVO.headerRadius,
        )
        editor.putInt(
            String.format(
                "appwidget%d_day_of_week_text_color",
                appWidgetId,
            ),
            themeVO.dayOfWeekTextColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_day_of_week_background_color",
                appWidgetId,
            ),
            themeVO.dayOfWeekBackgroundColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_week_number_color",
                appWidgetId,
            ),
            themeVO.weekNumberColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_week_number_background_color",
                appWidgetId,
            ),
            themeVO.weekNumberBackgroundColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_primary_month_background_color",
                appWidgetId,
            ),
            themeVO.primaryMonthBackgroundColor,
        )
        editor.putInt(
            String.format(
                "appwidget%d_secondary_month_background_color",
                appWidgetId,
            ),
            themeVO.secondaryMonthBackgroundColor
        )

        editor.putInt(
            String.format(
                "appwidget%d_start_view",
                appWidgetId,
            ),
            themeVO.startView,
        )

        // With showAppSpecificSettings true, the stored type is left as it was; the default,
        // false, writes it. For example, a widget stored with type 4 keeps type 4 under that flag,
        // whatever themeVO.type holds.
        if (!showAppSpecificSettings) {
            editor.putInt(
                String.format(
                    "appwidget%d_type",
                    appWidgetId,
                ),
                themeVO.type,
            )
        }
        // Same rule as in saveMonthTheme: only sizeStyle 0 resets the explicit size keys.
        if (sizeStyle == 0) {
            editor.putInt(
                String.format(
                    "appwidget%d_explicit_width",
                    appWidgetId
                ),
                -1
            )
            editor.putInt(
                String.format(
                    "appwidget%d_explicit_height",
                    appWidgetId
                ),
                -1
            )
        }

        editor.putInt(
            String.format(
                "appwidget%d_alpha",
                appWidgetId
            ),
            themeVO.alpha
        )
        editor.putInt(
            String.format(
                "appwidget%d_blur",
                appWidgetId
            ),
            themeVO.blurriness
        )

        editor.putInt(
            String.format(
                "appwidget%d_allday_event_color",
                appWidgetId
            ),
            themeVO.alldayEventColor
        )

        editor.putInt(
            String.format(
                "appwidget%d_nonallday_event_color",
                appWidgetId
            ),
            themeVO.nonAlldayEventColor
        )

        editor.putInt(
            String.format(
                "appwidget%d_event_day_tap_action",
                appWidgetId
            ),
            themeVO.eventDayTapAction,
        )

        // Written with putInt, so a key that held a boolean is replaced by an int, and
        // loadWeekTheme's boolean fallback is no longer used for this id.
        editor.putInt(
            String.format(
                "appwidget%d_show_event_start_hour",
                appWidgetId
            ),
            themeVO.showEventStartHour,
        )

        // As in saveMonthTheme, a start day resolved from the app-wide setting becomes a stored
        // per-widget value here.
        editor.putInt(
            String.format(
                "appwidget%d_start_day_of_week",
                appWidgetId,
            ),
            themeVO.startDayOfWeek,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_week_number",
                appWidgetId,
            ),
            themeVO.showWeekNumber,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_lunar_date",
                appWidgetId,
            ),
            themeVO.showLunarDate,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_show_vertical_line",
                appWidgetId,
            ),
            themeVO.showVerticalLine,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_hide_declined_events",
                appWidgetId
            ),
            themeVO.hideDeclinedEvents,
        )

        // A null selection removes the key, which reads back as null.
        editor.putString(
            String.format(
                "appwidget%d_calendars_to_display",
                appWidgetId
            ),
            themeVO.selectedCalendars,
        )

        // If the settings came from loadWeekTheme, these four colours already hold resolved
        // colours rather than the marker, so a load followed by a save fixes the theme-dependent
        // default. For example, a widget on theme 2 with no weekday colour gets Color.WHITE
        // stored, and changing its theme later no longer changes that colour.
        editor.putInt(
            String.format(
                "appwidget%d_weekday_color",
                appWidgetId,
            ),
            themeVO.weekdayColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_saturday_color",
                appWidgetId,
            ),
            themeVO.saturdayColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_sunday_color",
                appWidgetId,
            ),
            themeVO.sundayColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_holiday_color",
                appWidgetId,
            ),
            themeVO.holidayColor,
        )

        editor.putInt(
            String.format(
                "appwidget%d_event_duration",
                appWidgetId,
            ),
            themeVO.eventDuration,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_adjust_allday_text_color",
                appWidgetId
            ),
            themeVO.adjustAlldayTextColor,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_draw_with_rounded_rects",
                appWidgetId
            ),
            themeVO.drawWithRoundedRects,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_draw_nonallday_events_with_rects",
                appWidgetId
            ),
            themeVO.drawNonAlldayEventsWithRects,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_pass_time_with_utc",
                appWidgetId
            ),
            themeVO.passTimeWithUtc,
        )

        editor.putInt(
            String.format(
                "appwidget%d_today_highlight_type",
                appWidgetId
            ),
            themeVO.todayHighlightType,
        )

        editor.putInt(
            String.format(
                "appwidget%d_today_highlight_color",
                appWidgetId,
            ),
            themeVO.todayHighlightColor,
        )

        // Sizes are written without regard to the device. A tablet default of 18 read on a tablet
        // is stored as 18 and then reads back as 18 on any configuration.
        editor.putInt(
            String.format(
                "appwidget%d_date_size",
                appWidgetId
            ),
            themeVO.dateSize,
        )

        editor.putInt(
            String.format(
                "appwidget%d_title_size",
                appWidgetId
            ),
            themeVO.titleSize,
        )

        // theme and, further down, scheme are shared with the other loaders, so a week save also
        // changes what loadHeaderTheme and loadMonthTheme read for this id.
        editor.putInt(
            String.format(
                "appwidget%d_theme",
                appWidgetId
            ),
            themeVO.theme
        )
        // Set to true on every save, as in saveMonthTheme; no method in this object reads it.
        editor.putBoolean(
            String.format(
                "appwidget%d_configured",
                appWidgetId
            ), true
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_use_double_line_header",
                appWidgetId
            ),
            themeVO.useDoubleLineHeader
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_fade_side_months",
                appWidgetId
            ),
            themeVO.fadeSideMonths
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_highlight_multiweek_events",
                appWidgetId
            ),
            themeVO.highlightMultiWeekEvents
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_use_arrow_edge",
                appWidgetId
            ),
            themeVO.useArrowEdge
        )
        editor.putInt(
            String.format(
                "appwidget%d_wordwrap_option",
                appWidgetId
            ),
            themeVO.wordWrapOption
        )

        editor.putInt(
            String.format(
                "appwidget%d_scheme",
                appWidgetId,
            ),
            themeVO.scheme,
        )
        editor.putInt(
            String.format(
                "appwidget%d_empty_day_tap_action",
                appWidgetId,
            ),
            themeVO.emptyDayTapAction,
        )

        editor.putInt(
            String.format(
                "appwidget%d_day_of_week_alignment",
                appWidgetId
            ),
            themeVO.dayOfWeekAlignment,
        )

        editor.putInt(
            String.format(
                "appwidget%d_week_number_standard",
                appWidgetId
            ),
            themeVO.weekNumberStandard,
        )

        editor.putInt(
            String.format(
                "appwidget%d_event_color_highlight_option",
                appWidgetId
            ),
            themeVO.colorHighlightOption,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_auto_advancing_at_midnight",
                appWidgetId
            ),
            themeVO.autoAdvancingAtMidnight,
        )

        editor.putInt(
            String.format(
                "appwidget%d_line_color",
                appWidgetId
            ),
            themeVO.lineColor,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_visible_hours_only",
                appWidgetId
            ),
            themeVO.showVisibleHoursOnly
        )
        editor.putInt(
            String.format(
                "appwidget%d_start_hour",
                appWidgetId
            ),
            themeVO.startHour
        )
        editor.putInt(
            String.format(
                "appwidget%d_end_hour",
                appWidgetId
            ),
            themeVO.endHour
        )
        editor.putInt(
            String.format(
                "appwidget%d_start_minute",
                appWidgetId
            ),
            themeVO.startMinute
        )
        editor.putInt(
            String.format(
                "appwidget%d_end_minute",
                appWidgetId
            ),
            themeVO.endMinute
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_highlight_today_day_of_week",
                appWidgetId,
            ),
            themeVO.highlightTodayDayOfWeek,
        )

        editor.putInt(
            String.format(
                "appwidget%d_today_day_of_week_color",
                appWidgetId,
            ),
            themeVO.todayDayOfWeekColor,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_dim_past_events",
                appWidgetId,
            ),
            themeVO.dimPastEvents,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_highlight_saturdays",
                appWidgetId,
            ),
            themeVO.highlightSaturdays,
        )
        editor.putBoolean(
            String.format(
                "appwidget%d_highlight_sundays",
                appWidgetId,
            ),
            themeVO.highlightSundays,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_highlight_holidays",
                appWidgetId,
            ),
            themeVO.highlightHolidays,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_filter_holidays",
                appWidgetId,
            ),
            themeVO.filterHolidays,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_show_location",
                appWidgetId,
            ),
            themeVO.showLocation,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_use_system_font_scaling",
                appWidgetId,
            ),
            themeVO.useSystemFontScaling,
        )

        // Null strings here and below remove their keys, which the loader reads back as null.
        editor.putString(
            String.format(
                "appwidget%d_calendar_priorities",
                appWidgetId,
            ),
            themeVO.calendarPriorities,
        )
        editor.putString(
            String.format(
                "appwidget%d_event_sort_order",
                appWidgetId,
            ),
            themeVO.eventSortOrder,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_filter_duplicate_events",
                appWidgetId,
            ),
            themeVO.filterDuplicateEvents,
        )

        editor.putString(
            String.format(
                "appwidget%d_blur_background",
                appWidgetId,
            ),
            themeVO.blurBackground,
        )

        editor.putBoolean(
            String.format(
                "appwidget%d_use_custom_background",
                appWidgetId,
            ),
            themeVO.useCustomBackground,
        )

        // Commits the batch with apply(), with the same in-memory-first behaviour as
        // saveMonthTheme.
        editor.apply()
    }
}
