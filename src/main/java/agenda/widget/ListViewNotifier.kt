/*
 * Tells the app widget host that the events list data changed, so it asks the factory for the rows
 * again.
 */
package agenda.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import com.jalvivex.widgets.presentation.R

internal class ListViewNotifier(
    private val widget: AgendaRemoteViewsFactory,
) {
    fun notifyListView() {
        // force the ListView to update
        val widgetManager = AppWidgetManager.getInstance(
            widget.context
        )
        // An id of -1 names no single widget. In that case every id registered to the provider
        // class is notified in one call.
        if (widget.appWidgetId == -1) {
            widgetManager.notifyAppWidgetViewDataChanged(
                widgetManager.getAppWidgetIds(
                    ComponentName(
                        widget.context,
                        Class.forName(
                            widget.providerInfo
                        )
                    )
                ), R.id.events_list
            )
        } else {
            widgetManager.notifyAppWidgetViewDataChanged(
                widget.appWidgetId, R.id.events_list
            )
        }
    }
}
