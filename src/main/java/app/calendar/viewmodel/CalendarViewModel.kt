package app.calendar.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.calendar.EventSource2
import app.calendar.ListTheme
import app.calendar.data.CalendarRepository
import app.util.HolidayMapLoader
import app.config.AdConfigProvider
import app.data.EventRepository
import app.locator.ServiceLocator
import app.store.DataStore
import kotlin.LazyThreadSafetyMode.SYNCHRONIZED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarViewModel : ViewModel(), AdConfigProvider {

    override fun getAdConfig(): DataStore = ServiceLocator.dataStore()

    /**
     * This stays null until setTheme is first called.
     */
    val themeState = MutableStateFlow<ListTheme?>(null)

    val calendarSource = lazy(mode = SYNCHRONIZED) { getAdConfig().get<EventRepository>() }

    val eventSource = lazy(mode = SYNCHRONIZED) { getAdConfig().get<EventSource2>() }

    /**
     * The query runs on the IO dispatcher, and action is then called back in the launching
     * coroutine's context. Each call starts a separate coroutine.
     */
    fun loadEvents(search_indent: String?, queryFlag: Boolean, startTime: Long, endTime: Long, action: (List<*>) -> Unit) {
        viewModelScope.launch {
            // The first access resolves the dependency under a lock. The cast throws if the
            // resolver yields anything other than an EventRepository.
            val source = calendarSource.value as EventRepository
            val news = withContext(Dispatchers.IO) {
                val list = source.queryEvents(startTime, endTime, queryFlag, search_indent)

                list
            }
            action(news)
        }
    }

    /**
     * Loads the month widgets' events of [calendarIds] (ids joined by ","; null: the visible
     * calendars) between [startTime] and [endTime] on the IO dispatcher, then calls [action] back
     * with them.
     */
    fun loadMonthEvents(calendarIds: String?, hideDeclined: Boolean, startTime: Long, endTime: Long, action: (List<*>) -> Unit) {
        viewModelScope.launch {
            val repository = getAdConfig().get<CalendarRepository>()
            val events = withContext(Dispatchers.IO) {
                repository.loadEvents(calendarIds, hideDeclined, startTime, endTime)
            }
            action(events)
        }
    }

    /**
     * Loads the visible calendars on the IO dispatcher, in the order of [priorities] (calendar ids
     * joined by ","; the others follow in id order), then calls [action] back with them.
     */
    suspend fun loadPriorities(action: (List<*>) -> Unit, priorities: String?) {
        val repository = getAdConfig().get<CalendarRepository>()
        val ranks = priorities?.let { HolidayMapLoader.parseHolidayMap(it) }.orEmpty()
        val calendars = withContext(Dispatchers.IO) {
            repository.loadCalendars().sortedBy { ranks[it.id] ?: Int.MAX_VALUE }
        }
        action(calendars)
    }

    fun setTheme(themeVO: ListTheme) {
        themeState.value = themeVO
    }

    fun updateTheme(themeVO: ListTheme) = setTheme(themeVO)
}
