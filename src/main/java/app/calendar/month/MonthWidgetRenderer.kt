/*
 * Draws a month-grid app widget into a bitmap and pushes it to the widget host through
 * RemoteViews. Construction loads the widget's theme from shared preferences and builds a
 * MonthCoordinator sized to the area below the header; render hands the renderer to
 * WidgetUpdateRunner. applyTheme picks background drawables, fades and grid paddings per skin and
 * hides weekend columns. It writes the paddings onto the coordinator, and renderAndPushUpdate
 * later reads them when it draws and positions the grid. When a pushed update is rejected as too
 * large, a stored per-widget scale factor is lowered and an update broadcast asks for a redraw.
 */
package app.calendar.month

import android.appwidget.AppWidgetManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.provider.CalendarContract
import android.view.View
import android.widget.RemoteViews
import app.calendar.CalendarEvent
import app.calendar.WidgetSettingsFactory
import app.calendar.list.WidgetThemeLoader
import app.compat.CompatHelpers
import app.calendar.widget.WidgetUpdater
import settings.AppPreferences
import util.DisplayUtils
import app.calendar.data.CalendarRepository
import app.calendar.theme.ColorStyle
import com.jalvivex.widgets.presentation.R
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.store.DataStore
import app.locator.ServiceLocator
import app.config.AdConfigProvider

/**
 * Implementing getAdConfig from AdConfigProvider ties this renderer to the service locator's data
 * store, which is where scopeLazy reads its WidgetUpdater from.
 */
class MonthWidgetRenderer(
    val context: Context,
    val monthWidgetVO: MonthWidgetVO,
    val repository: CalendarRepository,
) : AdConfigProvider {
    /**
     * Resolved while the constructor runs, because the themeVO initializer below reads
     * preferences; the same instance then serves the header resource index and scale-factor
     * lookups.
     */
    val preferencesLazy = lazy { WidgetThemeLoader.getDefaultPreferences(context) }
    val preferences: SharedPreferences by preferencesLazy
    /**
     * Reads the display density only on first access of its value; each renderer holds its own
     * copy.
     */
    val densityLazy = lazy {
        context.resources.displayMetrics.density
    }

    /**
     * Loaded once per renderer, so a theme change saved to preferences takes effect only when a
     * new renderer is built.
     */
    val themeVO: WidgetSettingsFactory = WidgetThemeLoader.loadWeekTheme(
        context,
        preferences,
        monthWidgetVO.widgetId,
    )

    /**
     * widgetViews may be null; hasWidgetViews below records which case applies.
     */
    val widgetViews = monthWidgetVO.widgetViews
    val smallWidgetViews = monthWidgetVO.smallWidgetViews
    val appWidgetManager = monthWidgetVO.appWidgetManager
    val widgetId = monthWidgetVO.widgetId

    /**
     * Used directly as pixel sizes of the drawn bitmap and of the coordinator's width.
     */
    val widgetWidth = monthWidgetVO.gridSize.width
    val widgetHeight = monthWidgetVO.gridSize.height

    var entries: ArrayList<CalendarEvent>? = null

    /**
     * rangeStart goes to the coordinator's setDisplayRange on every draw, next to the displayed
     * time.
     */
    val rangeStart = monthWidgetVO.timeRange.begin
    val rangeEnd = monthWidgetVO.timeRange.end
    val viewStart = monthWidgetVO.timeRange.startTimeInMillis
    /**
     * openCalendar both appends this to the calendar URI and passes it as the selectedTime extra.
     */
    val selectedTime = monthWidgetVO.timeRange.selectedTimeInMillis
    /**
     * Holds the VO's weekCount; renderAndPushUpdate passes it as the first argument of
     * setDisplayRange.
     */
    val displayMonth = monthWidgetVO.weekCount
    val timezone = monthWidgetVO.timezone

    /**
     * Assigned in the init block below, which Kotlin runs after the property initializers above
     * it, so the header and grid heights are already computed there.
     */
    val coordinator: MonthCoordinator
    val hasWidgetViews = (widgetViews != null)

    /**
     * Uses 48 dp for a two-line header and 32 dp otherwise, converted to pixels by DisplayUtils;
     * renderAndPushUpdate recomputes the same value for its bitmap height.
     */
    private val headerHeight =
        DisplayUtils.dpToPx(
            context,
            if (themeVO.useDoubleLineHeader) 48 else 32,
        )

    /**
     * This becomes the coordinator's height: if the header converts to 64 px, a 600 px tall widget
     * leaves 536 px for the month grid.
     */
    private val eventBackgroundGridHeight = widgetHeight - headerHeight
    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling the others; the work runs
     * on the IO dispatcher.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Looks up the WidgetUpdater in the data store from getAdConfig on first access, not at
     * construction.
     */
    val scopeLazy = lazy { getAdConfig().get<WidgetUpdater>() }

    /** Draws this widget and pushes it to the host, in the steps of [WidgetUpdateRunner]. */
    suspend fun render() = WidgetUpdateRunner(this).run()

    /**
     * The coordinator gets the full widget width but only the height below the header; its top and
     * bottom paddings stay as built until applyTheme sets them.
     */
    init {
        coordinator =
            CoordinatorBuilder()
                .apply {
                    this.context = this@MonthWidgetRenderer.context
                    this.themeVO = this@MonthWidgetRenderer.themeVO
                    this.width = widgetWidth
                    this.height = eventBackgroundGridHeight
                }
                .build()
    }

    /**
     * Configures the widget's chrome on rv for the theme's skin: the week number column, the
     * background drawable or bitmap, header tints and fades, and which weekday columns show. Only
     * skins 7 and 8 use bgBitmap, as their background. Each skin branch also sets the
     * coordinator's top and bottom padding, so this must run before renderAndPushUpdate draws if
     * those paddings are to affect the picture.
     */
    fun applyTheme(
        rv: RemoteViews,
        bgBitmap: Bitmap?,
    ) {
        if (themeVO.showWeekNumber) {
            rv.setViewVisibility(R.id.weeknumber, View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.weeknumber, View.GONE)
        }

        rv.setViewVisibility(R.id.widget_blank_body, View.GONE)
        val skinIndex = themeVO.theme

        // Only skins 7 and 8 show the skin overlay on top of the bitmap background.
        if (skinIndex == 7 || skinIndex == 8) {
            rv.setViewVisibility(R.id.skin, View.VISIBLE)
        } else {
            rv.setViewVisibility(R.id.skin, View.GONE)
        }
        // The stored alpha is inverted before it reaches setAlphaValue: a stored 0 gives 255, and
        // a stored 55 gives 200.
        val alpha = 255 - themeVO.alpha
        rv.setViewVisibility(R.id.footerBg, View.GONE)
        val isDoubleLine = themeVO.useDoubleLineHeader
        val headerTextColor = themeVO.headerTextColor
        val weekId = widgetId
        val coordinator = coordinator
        // Each skin sets its own background view and coordinator paddings; a skin index outside 0
        // to 8 matches no branch and leaves those views and paddings as they were.
        when (skinIndex) {
            0 -> {
                // Skin 0 shows only the header strip, tinted with headerColor after this when
                // block, and uses no grid padding.
                rv.setViewVisibility(R.id.bg, View.GONE)
                rv.setViewVisibility(R.id.headerBg, View.VISIBLE)
                rv.setImageViewResource(
                    R.id.headerBg,
                    WidgetThemeLoader.getHeaderRadiusDrawable(themeVO.headerRadius),
                )
                coordinator.topPaddingInPixelSize = 0
                coordinator.mBottomPaddingInPixelSize = 0
                rv.setTextColor(R.id.title, headerTextColor)
                CompatHelpers.setAlphaValue(rv, R.id.headerBg, alpha)
            }
            1 -> {
                // The per-widget header resource index picks the board colour: 1 is green, 2 is
                // pink, and anything else is blue, including an unset key, which reads as 0; a
                // two-line header takes the matching double-line variant.
                val rId =
                    when (
                        preferences.getInt(
                            String.format("appwidget%d_header_resource_index", weekId),
                            0,
                        )
                    ) {
                        1 -> {
                            if (isDoubleLine) {
                                R.drawable.colorboard_green_double_line
                            } else {
                                R.drawable.colorboard_green
                            }
                        }
                        2 -> {
                            if (isDoubleLine) {
                                R.drawable.colorboard_pink_double_line
                            } else {
                                R.drawable.colorboard_pink
                            }
                        }
                        else -> {
                            if (isDoubleLine) {
                                R.drawable.colorboard_blue_double_line
                            } else {
                                R.drawable.colorboard_blue
                            }
                        }
                    }
                rv.setImageViewResource(R.id.bg, rId)
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                rv.setViewVisibility(R.id.footerBg, View.GONE)
                rv.setTextColor(R.id.title, headerTextColor)
                coordinator.topPaddingInPixelSize = 0
                coordinator.mBottomPaddingInPixelSize = 0
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
            }
            2 -> {
                // Same colour choice as skin 1, applied to the white-frame drawables.
                val rId =
                    when (
                        preferences.getInt(
                            String.format("appwidget%d_header_resource_index", weekId),
                            0,
                        )
                    ) {
                        1 -> {
                            if (isDoubleLine) {
                                R.drawable.whiteframe_green_double_line
                            } else {
                                R.drawable.whiteframe_green
                            }
                        }
                        2 -> {
                            if (isDoubleLine) {
                                R.drawable.whiteframe_pink_double_line
                            } else {
                                R.drawable.whiteframe_pink
                            }
                        }
                        else -> {
                            if (isDoubleLine) {
                                R.drawable.whiteframe_blue_double_line
                            } else {
                                R.drawable.whiteframe_blue
                            }
                        }
                    }
                rv.setImageViewResource(R.id.bg, rId)
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                rv.setTextColor(R.id.title, headerTextColor)
                coordinator.topPaddingInPixelSize = 0
                // Unlike skin 1, the white frame reserves a bottom padding under the grid.
                coordinator.mBottomPaddingInPixelSize = ColorStyle.whiteframeBottomPadding
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
            }
            3 -> {
                if (isDoubleLine) {
                    rv.setImageViewResource(R.id.bg, R.drawable.darkness_double_line)
                } else {
                    rv.setImageViewResource(R.id.bg, R.drawable.darkness)
                }
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                // Skins 3 and 4 take both paddings from ColorStyle; skins 5 to 8 keep a zero top
                // padding.
                coordinator.topPaddingInPixelSize = ColorStyle.darknessTopPadding
                coordinator.mBottomPaddingInPixelSize = ColorStyle.darknessBottomPadding
                rv.setTextColor(R.id.title, headerTextColor)
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
            }
            4 -> {
                if (isDoubleLine) {
                    rv.setImageViewResource(R.id.bg, R.drawable.brightness_double_line)
                } else {
                    rv.setImageViewResource(R.id.bg, R.drawable.brightness)
                }
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                rv.setTextColor(R.id.title, headerTextColor)
                coordinator.topPaddingInPixelSize = ColorStyle.brightnessTopPadding
                coordinator.mBottomPaddingInPixelSize = ColorStyle.brightnessBottomPadding
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
            }
            5 -> {
                if (isDoubleLine) {
                    rv.setImageViewResource(R.id.bg, R.drawable.modern_double_line)
                } else {
                    rv.setImageViewResource(R.id.bg, R.drawable.modern)
                }
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                coordinator.topPaddingInPixelSize = 0
                coordinator.mBottomPaddingInPixelSize = ColorStyle.modernBottomPadding
                rv.setTextColor(R.id.title, headerTextColor)
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
            }
            6 -> {
                if (isDoubleLine) {
                    rv.setImageViewResource(R.id.bg, R.drawable.classic_double_line)
                } else {
                    rv.setImageViewResource(R.id.bg, R.drawable.classic)
                }
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                coordinator.topPaddingInPixelSize = 0
                coordinator.mBottomPaddingInPixelSize = ColorStyle.classicBottomPadding
                rv.setTextColor(R.id.title, headerTextColor)
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
            }
            7 -> {
                // Skins 7 and 8 show the caller's bitmap as the background and layer a skin
                // drawable over it, and both are faded by the same alpha.
                rv.setImageViewBitmap(R.id.bg, bgBitmap)
                if (isDoubleLine) {
                    rv.setImageViewResource(R.id.skin, R.drawable.translucent_double_line)
                } else {
                    rv.setImageViewResource(R.id.skin, R.drawable.translucent)
                }
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                rv.setTextColor(R.id.title, headerTextColor)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
                CompatHelpers.setAlphaValue(rv, R.id.skin, alpha)
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                coordinator.topPaddingInPixelSize = 0
                coordinator.mBottomPaddingInPixelSize = ColorStyle.translucentBottomPadding
            }
            8 -> {
                rv.setImageViewBitmap(R.id.bg, bgBitmap)
                if (isDoubleLine) {
                    rv.setImageViewResource(R.id.skin, R.drawable.translucent_dark_double_line)
                } else {
                    rv.setImageViewResource(R.id.skin, R.drawable.translucent_dark)
                }
                rv.setViewVisibility(R.id.headerBg, View.GONE)
                rv.setTextColor(R.id.title, headerTextColor)
                CompatHelpers.setAlphaValue(rv, R.id.bg, alpha)
                CompatHelpers.setAlphaValue(rv, R.id.skin, alpha)
                rv.setViewVisibility(R.id.bg, View.VISIBLE)
                coordinator.topPaddingInPixelSize = 0
                coordinator.mBottomPaddingInPixelSize = ColorStyle.translucentDarkBottomPadding
            }
        }
        // These tints run for every skin. Skins 1 to 8 hide headerBg, so its tint shows only on
        // skin 0, while the header icons always follow headerTextColor.
        CompatHelpers.setColorFilterValue(rv, R.id.headerBg, themeVO.headerColor)
        CompatHelpers.setColorFilterValue(rv, R.id.next, headerTextColor)
        CompatHelpers.setColorFilterValue(rv, R.id.prev, headerTextColor)
        CompatHelpers.setColorFilterValue(rv, R.id.setting, headerTextColor)
        CompatHelpers.setColorFilterValue(rv, R.id.today, headerTextColor)
        // Hides the weekday columns holding Saturday and Sunday when the theme turns them off. The
        // helpers name columns as in a Sunday-first week, so the helper used depends on the first
        // day. With Monday first, Saturday falls in the sixth column (setFridayColumnVisibility)
        // and Sunday in the seventh (setSaturdayColumnVisibility). Every branch sets all seven
        // columns, which undoes a column hidden by an earlier theme; a first day outside Sunday to
        // Saturday changes no column.
        val firstDayOfWeek = themeVO.startDayOfWeek
        val isSundayVisible = themeVO.showSunday
        val isSaturdayVisible = themeVO.showSaturday
        when (firstDayOfWeek) {
            Calendar.SUNDAY -> {
                if (!isSundayVisible) {
                    setSundayColumnVisibility(rv, View.GONE)
                } else {
                    setSundayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSaturdayVisible) {
                    setSaturdayColumnVisibility(rv, View.GONE)
                } else {
                    setSaturdayColumnVisibility(rv, View.VISIBLE)
                }
                setMondayColumnVisibility(rv, View.VISIBLE)
                setTuesdayColumnVisibility(rv, View.VISIBLE)
                setWednesdayColumnVisibility(rv, View.VISIBLE)
                setThursdayColumnVisibility(rv, View.VISIBLE)
                setFridayColumnVisibility(rv, View.VISIBLE)
            }
            Calendar.MONDAY -> {
                if (!isSaturdayVisible) {
                    setFridayColumnVisibility(rv, View.GONE)
                } else {
                    setFridayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSundayVisible) {
                    setSaturdayColumnVisibility(rv, View.GONE)
                } else {
                    setSaturdayColumnVisibility(rv, View.VISIBLE)
                }
                setSundayColumnVisibility(rv, View.VISIBLE)
                setMondayColumnVisibility(rv, View.VISIBLE)
                setTuesdayColumnVisibility(rv, View.VISIBLE)
                setWednesdayColumnVisibility(rv, View.VISIBLE)
                setThursdayColumnVisibility(rv, View.VISIBLE)
            }
            Calendar.TUESDAY -> {
                if (!isSaturdayVisible) {
                    setThursdayColumnVisibility(rv, View.GONE)
                } else {
                    setThursdayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSundayVisible) {
                    setFridayColumnVisibility(rv, View.GONE)
                } else {
                    setFridayColumnVisibility(rv, View.VISIBLE)
                }
                setSundayColumnVisibility(rv, View.VISIBLE)
                setMondayColumnVisibility(rv, View.VISIBLE)
                setTuesdayColumnVisibility(rv, View.VISIBLE)
                setWednesdayColumnVisibility(rv, View.VISIBLE)
                setSaturdayColumnVisibility(rv, View.VISIBLE)
            }
            Calendar.WEDNESDAY -> {
                if (!isSaturdayVisible) {
                    setWednesdayColumnVisibility(rv, View.GONE)
                } else {
                    setWednesdayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSundayVisible) {
                    setThursdayColumnVisibility(rv, View.GONE)
                } else {
                    setThursdayColumnVisibility(rv, View.VISIBLE)
                }
                setSundayColumnVisibility(rv, View.VISIBLE)
                setMondayColumnVisibility(rv, View.VISIBLE)
                setTuesdayColumnVisibility(rv, View.VISIBLE)
                setFridayColumnVisibility(rv, View.VISIBLE)
                setSaturdayColumnVisibility(rv, View.VISIBLE)
            }
            Calendar.THURSDAY -> {
                if (!isSaturdayVisible) {
                    setTuesdayColumnVisibility(rv, View.GONE)
                } else {
                    setTuesdayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSundayVisible) {
                    setWednesdayColumnVisibility(rv, View.GONE)
                } else {
                    setWednesdayColumnVisibility(rv, View.VISIBLE)
                }
                setSundayColumnVisibility(rv, View.VISIBLE)
                setMondayColumnVisibility(rv, View.VISIBLE)
                setThursdayColumnVisibility(rv, View.VISIBLE)
                setFridayColumnVisibility(rv, View.VISIBLE)
                setSaturdayColumnVisibility(rv, View.VISIBLE)
            }
            Calendar.FRIDAY -> {
                if (!isSaturdayVisible) {
                    setMondayColumnVisibility(rv, View.GONE)
                } else {
                    setMondayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSundayVisible) {
                    setTuesdayColumnVisibility(rv, View.GONE)
                } else {
                    setTuesdayColumnVisibility(rv, View.VISIBLE)
                }
                setSundayColumnVisibility(rv, View.VISIBLE)
                setWednesdayColumnVisibility(rv, View.VISIBLE)
                setThursdayColumnVisibility(rv, View.VISIBLE)
                setFridayColumnVisibility(rv, View.VISIBLE)
                setSaturdayColumnVisibility(rv, View.VISIBLE)
            }
            // With Saturday first, Saturday is column one and Sunday is column two, so the Sunday
            // and Monday helpers carry the weekend.
            Calendar.SATURDAY -> {
                if (!isSaturdayVisible) {
                    setSundayColumnVisibility(rv, View.GONE)
                } else {
                    setSundayColumnVisibility(rv, View.VISIBLE)
                }
                if (!isSundayVisible) {
                    setMondayColumnVisibility(rv, View.GONE)
                } else {
                    setMondayColumnVisibility(rv, View.VISIBLE)
                }
                setTuesdayColumnVisibility(rv, View.VISIBLE)
                setWednesdayColumnVisibility(rv, View.VISIBLE)
                setThursdayColumnVisibility(rv, View.VISIBLE)
                setFridayColumnVisibility(rv, View.VISIBLE)
                setSaturdayColumnVisibility(rv, View.VISIBLE)
            }
        }
    }

    /**
     * Opens a calendar view at selectedTime, starting from the VO's view-event intent when it has
     * one; that intent object is changed in place, with its action and flags overwritten.
     */
    fun openCalendar() {
        val launchIntent = monthWidgetVO.intents.viewEventIntent ?: Intent()
        launchIntent.action = Intent.ACTION_VIEW
        // Assigning flags replaces any flags set before with NEW_TASK alone, which Android
        // requires when context is not an activity.
        launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Builds the calendar provider's content URI with a time segment, then appends the
        // selected milliseconds as the last segment.
        val builder: Uri.Builder = CalendarContract.CONTENT_URI.buildUpon()
        builder.appendPath("time")
        launchIntent.putExtra("selectedTime", selectedTime)
        launchIntent.putExtra("launchedFromWidget", true)
        ContentUris.appendId(builder, selectedTime)
        launchIntent.data = builder.build()
        // Any launch failure, such as no activity handling the intent, is swallowed, so a tap can
        // do nothing and nothing reports it.
        try {
            context.startActivity(launchIntent)
        } catch (e: Exception) {}
    }

    /**
     * Returns the service locator's data store, which scopeLazy reads.
     */
    override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    companion object {
        /**
         * Held in the companion, so one map is shared by every renderer in the process.
         */
        val sharedCache = HashMap<Any, Any>()

        // Column helpers are named for a week that starts on Sunday.
        fun setThursdayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            // Each helper toggles one column across the six week rows, and the cell ids step by 7;
            // here they are 4, 11, 18, 25, 32 and 39 for column index 4.
            rv.setViewVisibility(R.id.four, visibility)
            rv.setViewVisibility(R.id.eleven, visibility)
            rv.setViewVisibility(R.id.eighteen, visibility)
            rv.setViewVisibility(R.id.twentyfive, visibility)
            rv.setViewVisibility(R.id.thirtytwo, visibility)
            rv.setViewVisibility(R.id.thirtynine, visibility)
        }

        fun setSundayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            // Covers column index 0, the first column, in rows 0 to 5.
            rv.setViewVisibility(R.id.zero, visibility)
            rv.setViewVisibility(R.id.seven, visibility)
            rv.setViewVisibility(R.id.fourteen, visibility)
            rv.setViewVisibility(R.id.twentyone, visibility)
            rv.setViewVisibility(R.id.twentyeight, visibility)
            rv.setViewVisibility(R.id.thirtyfive, visibility)
        }

        fun setWednesdayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            rv.setViewVisibility(R.id.three, visibility)
            rv.setViewVisibility(R.id.ten, visibility)
            rv.setViewVisibility(R.id.seventeen, visibility)
            rv.setViewVisibility(R.id.twentyfour, visibility)
            rv.setViewVisibility(R.id.thirtyone, visibility)
            rv.setViewVisibility(R.id.thirtyeight, visibility)
        }

        fun setMondayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            rv.setViewVisibility(R.id.one, visibility)
            rv.setViewVisibility(R.id.eight, visibility)
            rv.setViewVisibility(R.id.fifteen, visibility)
            rv.setViewVisibility(R.id.twentytwo, visibility)
            rv.setViewVisibility(R.id.twentynine, visibility)
            rv.setViewVisibility(R.id.thirtysix, visibility)
        }

        fun setSaturdayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            // Covers column index 6, the last column; cell 41 is the last of the grid's 42.
            rv.setViewVisibility(R.id.six, visibility)
            rv.setViewVisibility(R.id.thirteen, visibility)
            rv.setViewVisibility(R.id.twenty, visibility)
            rv.setViewVisibility(R.id.twentyseven, visibility)
            rv.setViewVisibility(R.id.thirtyfour, visibility)
            rv.setViewVisibility(R.id.fortyone, visibility)
        }

        fun setFridayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            rv.setViewVisibility(R.id.five, visibility)
            rv.setViewVisibility(R.id.twelve, visibility)
            rv.setViewVisibility(R.id.nineteen, visibility)
            rv.setViewVisibility(R.id.twentysix, visibility)
            rv.setViewVisibility(R.id.thirtythree, visibility)
            rv.setViewVisibility(R.id.forty, visibility)
        }

        fun setTuesdayColumnVisibility(
            rv: RemoteViews,
            visibility: Int,
        ) {
            rv.setViewVisibility(R.id.two, visibility)
            rv.setViewVisibility(R.id.nine, visibility)
            rv.setViewVisibility(R.id.sixteen, visibility)
            rv.setViewVisibility(R.id.twentythree, visibility)
            rv.setViewVisibility(R.id.thirty, visibility)
            rv.setViewVisibility(R.id.thirtyseven, visibility)
        }
    }

    /**
     * Draws the coordinator's month into a new bitmap, sets it on rv together with the grid
     * padding, and pushes rv to the host as a partial or full update. If the update is rejected
     * for exceeding the RemoteViews size limit, this widget's stored scale factor is lowered and
     * an update is broadcast so the next pass draws smaller. Nothing is drawn or pushed when the
     * width, or the height below the header, is not positive.
     */
    fun renderAndPushUpdate(
        context: Context,
        coordinator: MonthCoordinator,
        displayTime: Calendar,
        rv: RemoteViews,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        isPartialUpdate: Boolean,
    ) {
        // Uses the same header height as headerHeight, so this starts equal to
        // eventBackgroundGridHeight.
        var adjustedHeight =
            widgetHeight - DisplayUtils.dpToPx(context, if (themeVO.useDoubleLineHeader) 48 else 32)
        var adjustedWidth = widgetWidth
        // A full update hides the loader; a partial update leaves it untouched.
        if (!isPartialUpdate) {
            setLoaderVisibility(rv, false)
        }
        if (adjustedWidth > 0 && adjustedHeight > 0) {
            var sizeError: IllegalArgumentException? = null
            try {
                // Skin 0 with a stored alpha of 0 is fully opaque, so it takes RGB_565 at 2 bytes
                // per pixel and ignores the scale factor; every other case uses ARGB_8888 at 4
                // bytes per pixel and is scaled.
                val bitmap: Bitmap =
                    if (themeVO.theme == 0 && themeVO.alpha == 0) {
                        Bitmap.createBitmap(adjustedWidth, adjustedHeight, Bitmap.Config.RGB_565)
                    } else {
                        val scaleFactorKey =
                            String.format("appwidget%d_scale_factor", appWidgetId)
                        // A value of -1 marks no stored factor. With 0.97 stored, a 1000 by 536
                        // area becomes 970 by 519 after truncation.
                        val scaleFactor = preferences.getFloat(scaleFactorKey, -1f)

                        if (scaleFactor != -1f) {
                            adjustedWidth = (adjustedWidth * scaleFactor).toInt()
                            val scaledHeight = (adjustedHeight * scaleFactor).toInt()
                            adjustedHeight = scaledHeight
                        }
                        Bitmap.createBitmap(adjustedWidth, adjustedHeight, Bitmap.Config.ARGB_8888)
                    }

                try {
                    // The display range is set before drawing, so the draw uses displayTime and
                    // rangeStart.
                    coordinator.setDisplayRange(displayMonth, displayTime.timeInMillis, rangeStart)
                    val canvas = Canvas(bitmap)
                    canvas.drawColor(Color.TRANSPARENT)
                    coordinator.draw(canvas)
                    // The tap rows and the week numbers' column cover the drawn week rows, under
                    // the skin's top padding and the weekday strip.
                    val rowsTop = coordinator.topPaddingInPixelSize + coordinator.headerHeight
                    // The bottom padding is what lies below the last week row: a 536 px
                    // coordinator whose rows end at 500 px leaves 36 px.
                    rv.setViewPadding(R.id.grid, 0, rowsTop, 0, coordinator.height - coordinator.weekRowsBottom)
                    rv.setImageViewBitmap(R.id.image, bitmap)
                    // partiallyUpdateAppWidget merges rv into the views the host already holds,
                    // while updateAppWidget replaces them.
                    if (isPartialUpdate) {
                        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv)
                    } else {
                        appWidgetManager.updateAppWidget(appWidgetId, rv)
                    }
                } catch (e: IllegalArgumentException) {
                    sizeError = e
                }
            } catch (e: Exception) {}

            // The bitmap was too large for RemoteViews: lower the scale factor and request a redraw
            val error = sizeError
            // Each rejection lowers the factor by one step: no stored factor becomes 0.99, then
            // 0.98, and so on; any other error message leaves the factor unchanged.
            if (error != null && error.message != null && error.message!!.contains("RemoteViews for widget update exceeds")) {
                val scaleFactorKey =
                    String.format("appwidget%d_scale_factor", widgetId)
                val scaleFactor = preferences.getFloat(scaleFactorKey, -1f)
                var newScaleFactor = 0.99f
                if (scaleFactor != -1f) {
                    newScaleFactor = scaleFactor - 0.01f
                }
                // apply puts the new factor in the in-memory preferences at once and writes it to
                // disk asynchronously.
                val editor = preferences.edit()
                editor.putFloat(scaleFactorKey, newScaleFactor)
                editor.apply()
                // The factor is saved first, so a null receiverClassName or an unknown class,
                // which both end in the empty catch, still leaves the smaller factor for the next
                // update.
                try {
                    // Send an update broadcast to the widget's provider class
                    val updateIntent = Intent()
                    updateIntent.setClass(
                        context,
                        Class.forName(
                            monthWidgetVO.receiverClassName!!,
                        ),
                    )
                    updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    context.sendBroadcast(updateIntent)
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Shows or hides the loader that matches the app palette from AppPreferences, not from the
     * widget preferences. With a palette index of 0 to 15, the generic loader is hidden and only
     * that palette's loader changes. With no stored index (-1), only the generic loader changes.
     * Any other index hides the generic loader and then sets it to the requested visibility.
     * Loaders of other palettes are never touched.
     */
    fun setLoaderVisibility(
        rv: RemoteViews,
        isVisible: Boolean,
    ) {
        val preferences = AppPreferences.getPreferences(context)
        val paletteIndex = preferences.getInt("preferences_app_palette_theme", -1)
        if (paletteIndex != -1) {
            rv.setViewVisibility(R.id.loader, View.GONE)
        }
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        when (paletteIndex) {
            0 -> rv.setViewVisibility(R.id.loader0, visibility)
            1 -> rv.setViewVisibility(R.id.loader1, visibility)
            2 -> rv.setViewVisibility(R.id.loader2, visibility)
            3 -> rv.setViewVisibility(R.id.loader3, visibility)
            4 -> rv.setViewVisibility(R.id.loader4, visibility)
            5 -> rv.setViewVisibility(R.id.loader5, visibility)
            6 -> rv.setViewVisibility(R.id.loader6, visibility)
            7 -> rv.setViewVisibility(R.id.loader7, visibility)
            8 -> rv.setViewVisibility(R.id.loader8, visibility)
            9 -> rv.setViewVisibility(R.id.loader9, visibility)
            10 -> rv.setViewVisibility(R.id.loader10, visibility)
            11 -> rv.setViewVisibility(R.id.loader11, visibility)
            12 -> rv.setViewVisibility(R.id.loader12, visibility)
            13 -> rv.setViewVisibility(R.id.loader13, visibility)
            14 -> rv.setViewVisibility(R.id.loader14, visibility)
            15 -> rv.setViewVisibility(R.id.loader15, visibility)
            else -> rv.setViewVisibility(R.id.loader, visibility)
        }
    }
}
