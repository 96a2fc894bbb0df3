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
            loadBackgroundBitmapFromUri(activity, widgetId)
        }

        activity.backgroundBitmap = bitmap

        if (refresh) {
            activity.fadeInPreview()
        }

        activity.binding!!.previewLayout.backgroundImage.setImageBitmap(activity.backgroundBitmap)
        activity.binding!!.previewLayout.backgroundImage.tag = true
    }
}
