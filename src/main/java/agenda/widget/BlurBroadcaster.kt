/*
 * Sends an explicit broadcast to the provider class named by providerInfo, carrying this widget's
 * id, so it can redraw the blurred background.
 */
package agenda.widget

import android.content.Intent

internal class BlurBroadcaster(
    private val widget: AgendaRemoteViewsFactory,
) {
    fun broadcast() {
        val intent = Intent()
        val context = widget.context
        intent.setClass(context, Class.forName(widget.providerInfo))
        intent.setAction("ACTION_LIST_WIDGET_BLUR_UPDATE")
        intent.putExtra("appWidgetId", widget.appWidgetId)
        context.sendBroadcast(intent)
    }
}
