/*
 * An event list adapter that also handles popup menu clicks and supplies a data store. The time
 * zone source it needs is fetched from that store the first time it is used.
 */
package app.menu

import android.content.Context
import android.view.MenuItem
import android.widget.PopupMenu
import app.calendar.CalendarEvent
import app.calendar.list.EventAdapter
import app.config.AdConfigProvider
import app.data.TimeZoneSource
import app.locator.ServiceLocator
import app.store.DataStore
import com.jalvivex.core.presentation.designsystem.R

class ListPopupMenuAdapter(
    context: Context,
    textViewResourceId: Int,
    events: List<CalendarEvent>?,
    dateFlags: Int,
    val maxItems: Int
) : EventAdapter(textViewResourceId, context, events),
    PopupMenu.OnMenuItemClickListener,
    AdConfigProvider {
    /**
     * The time zone source, resolved once on first access; SYNCHRONIZED makes concurrent first
     * reads share one instance.
     */
    val style by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { getAdConfig().get<TimeZoneSource>() }

    /**
     * Read once at construction from the application context's resources, so it does not change
     * until the adapter is recreated.
     */
    val isDarkTheme = context.applicationContext.resources.getBoolean(R.bool.dark)

    /**
     * Each call asks the service locator afresh; the lazy style property calls this once and keeps
     * its result.
     */
    override fun getAdConfig(): DataStore = ServiceLocator.dataStore()

    /**
     * Returns true for every item, marking each click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return true
    }
}
