package app.menu

import android.content.Context
import android.view.MenuItem
import android.widget.PopupMenu
import app.calendar.list.EventAdapter
import common.AppContextHolder
import ui.HandlerCallback
import com.jalvivex.core.presentation.designsystem.R
import store.DataStore
import locator.ServiceLocator
import component.AdConfigProvider

class ListPopupMenuAdapter(
    context: Context,
    textViewResourceId: Int,
    events: MutableList<Any>,
    dateFlags: Int,
    private val maxItems: Int
) : EventAdapter(textViewResourceId, context, events),
    PopupMenu.OnMenuItemClickListener,
    AdConfigProvider {
    val clickHandler = HandlerCallback(this, 6)
    /**
     * Resolved once on first access; SYNCHRONIZED makes concurrent first reads share one instance.
     */
    val style by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { dataStore() }

    /**
     * Read once at construction from the application context, not the passed context.
     */
    private val isDarkTheme = AppContextHolder.appContext.value.resources.getBoolean(R.bool.dark)

    override fun dataStore(): DataStore = ServiceLocator.current()

    /**
     * Reports every click as handled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return true
    }
}
