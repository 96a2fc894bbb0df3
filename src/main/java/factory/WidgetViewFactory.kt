package factory

import android.widget.RemoteViewsService

/** The rows of a collection widget, which its service can release. */
interface WidgetViewFactory : RemoteViewsService.RemoteViewsFactory {
    fun release()
}
