package viewmodel

import android.app.Application
import android.appwidget.AppWidgetManager
import android.text.format.DateUtils
import androidx.lifecycle.AndroidViewModel
import app.calendar.WidgetSettingsFactory
import app.calendar.data.CalendarRepository
import app.calendar.month.CoordinatorBuilder
import app.calendar.month.MonthCoordinator
import app.locator.ServiceLocator
import domain.DrawingQueryParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.withContext

/**
 * The month grid a preview shows: built from the drawing settings for the preview's size, with the
 * events of the device's calendars in the window of [queryParams].
 */
class DrawingViewModel(application: Application) : AndroidViewModel(application) {
    private val settings = MutableStateFlow<WidgetSettingsFactory?>(null)

    val currentSettings: WidgetSettingsFactory
        get() = settings.value!!

    /** The window to draw; null until the screen asks for events. */
    val queryParams = MutableStateFlow<DrawingQueryParams?>(null)

    /** Width and height of the preview, in pixels, from its latest layout. */
    val previewSize = MutableStateFlow(0 to 0)

    fun setDrawingSettings(value: WidgetSettingsFactory) {
        settings.value = value
    }

    /** A new grid whenever settings, window or size change, once all three are known. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val coordinator: Flow<MonthCoordinator> = combine(
        settings.filterNotNull(),
        queryParams.filterNotNull(),
        previewSize.filter { (width, height) -> width > 0 && height > 0 },
    ) { theme, window, size -> Triple(theme, window, size) }
        .mapLatest { (theme, window, size) ->
            // Not a placed widget: the calendars shown are the visible ones.
            val events = withContext(Dispatchers.IO) {
                ServiceLocator.dataStore().get<CalendarRepository>()
                    .loadEvents(AppWidgetManager.INVALID_APPWIDGET_ID, window.startDay, window.endDayOverride)
            }
            CoordinatorBuilder().apply {
                context = getApplication()
                themeVO = theme
                width = size.first
                height = size.second
            }.build().apply {
                holidays = events
                val weeks = ((window.endDayOverride - window.startDay) / DateUtils.WEEK_IN_MILLIS).toInt() + 1
                setDisplayRange(weeks, window.startDay, window.startDay)
            }
        }
}
