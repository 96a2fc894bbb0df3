package app.locator

import android.content.ComponentCallbacks
import app.calendar.CalendarEvent
import app.store.DataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.context.GlobalContext

/** Reaches the dependency container that the application started. */
object ServiceLocator {
    @JvmStatic
    fun dataStore(): DataStore = GlobalContext.get()

    /** The container that [owner] looks its services up in. */
    @JvmStatic
    fun getScope(owner: ComponentCallbacks): DataStore = owner.getKoin()

    /** The stored background image's "<version>:<uri>" form (images.encodeImageData / decodeImageData). */
    fun encodeImageData(data: app.calendar.ImageData): String = images.encodeImageData(data)
    fun decodeImageData(value: String): app.calendar.ImageData? = images.decodeImageData(value)
    // The background image copy and the month settings' Save name them so:
    fun serializeImageData(data: app.calendar.ImageData): String = encodeImageData(data)
    fun parseImageData(value: String): app.calendar.ImageData? = decodeImageData(value)
    fun getFile(value: String): app.calendar.ImageData? = decodeImageData(value)

    /**
     * [events] without repeats: an event shown by several calendars (same title, times and
     * all-day flag) is kept once, the first time it occurs.
     */
    @JvmStatic
    fun filterDuplicates(events: List<CalendarEvent>?): List<CalendarEvent>? =
        events?.distinctBy { listOf(it.title, it.startMillis, it.endMillis, it.isAllDay) }

    @JvmStatic
    fun groupEvents(scope: Any?, events: List<CalendarEvent>?) = filterDuplicates(events)
}
