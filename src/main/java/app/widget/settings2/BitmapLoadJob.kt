/*
 * Builds the preview background by running PreviewRenderJob on the IO dispatcher. Back on the
 * caller's context, it stores the bitmap in the activity, fades in the background if asked, and
 * shows the stored bitmap in the preview's bg image.
 */
package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapLoadJob(
    private val activity2: CalendarListWidgetSettingsActivityBase,
    private val refreshPreview: Boolean,
    private val appWidgetId: Int,
) {
    suspend fun run() {
        val bitmap = withContext(Dispatchers.IO) {
            PreviewRenderJob(activity2, appWidgetId).run()
        }
        activity2.backgroundBitmap = bitmap
        if (refreshPreview) {
            CalendarListWidgetSettingsActivityBase.fadeInBackground(activity2)
        }
        // The binding must exist by now, or this throws after the bitmap has already been stored.
        activity2.binding!!.preview.bg.apply {
            setImageBitmap(activity2.backgroundBitmap)
            tag = true
        }
    }
}
