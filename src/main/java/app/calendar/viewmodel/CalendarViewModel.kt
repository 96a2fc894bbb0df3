package app.calendar.viewmodel

import androidx.lifecycle.Q_2
import androidx.lifecycle.Y_2
import app.calendar.ListTheme
import app.calendar.month.DependencyResolver
import app.repository.EventRepository
import kotlin.LazyThreadSafetyMode.SYNCHRONIZED
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CalendarViewModel : Y_2(), y4.a_2 {

    override fun d(): m3.a_2 = o2.b_2.s()

    /**
     * This stays null until setTheme is first called.
     */
    val themeState = MutableStateFlow<ListTheme?>(null)

    val calendarSource = lazy(mode = SYNCHRONIZED, DependencyResolver(this, 16))

    val eventSource = lazy(mode = SYNCHRONIZED, DependencyResolver(this, 17))

    /**
     * The query runs on the IO dispatcher, and action is then called back in the launching
     * coroutine's context. Each call starts a separate coroutine.
     */
    fun loadEvents(search_indent: String, queryFlag: Boolean, startTime: Long, endTime: Long, action: (List<*>) -> Unit) {
        Q_2.h(this).launch {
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

    fun setTheme(themeVO: ListTheme) {
        themeState.value = themeVO
    }
}
