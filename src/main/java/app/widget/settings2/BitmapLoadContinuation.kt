/*
 * Loads the background bitmap through UriBitmapLoadJob on the IO dispatcher, then stores it on the
 * activity and shows it in the preview on the caller's dispatcher, so run must be called from a
 * main-thread coroutine.
 */
package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapLoadContinuation(
    val activity: CalendarListWidgetSettingsActivityBase,
    val refresh: Boolean,
    val widgetId: Int,
) {

    suspend fun run() {
        val bitmap = withContext(
            Dispatchers.IO
        ) {
            UriBitmapLoadJob(activity, widgetId).run()
        }

        activity.backgroundBitmap = bitmap

        if (refresh) {
            CalendarListWidgetSettingsActivityBase.fadeInBackground(activity)
        }

        activity.binding!!.preview.bg.setImageBitmap(activity.backgroundBitmap)
        activity.binding!!.preview.bg.tag = true
    }
}
