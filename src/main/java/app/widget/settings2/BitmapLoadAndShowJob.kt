/*
 * Computes the background bitmap with SettingsUpdateLambda on the IO dispatcher and stores it in
 * the activity's backgroundBitmap. It then shows the bitmap in the preview's bg view and tags that
 * view true. The steps match BackgroundImageApplier except for where the bitmap comes from.
 */
package app.widget.settings2

import android.widget.ImageView
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BitmapLoadAndShowJob(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val refresh: Boolean,
    private val index: Int,
) {
    suspend fun loadAndShow() {
        activity.backgroundBitmap = withContext(Dispatchers.IO) {
            SettingsUpdateLambda(activity, index).run()
        }
        if (refresh) {
            DayAndWeekWidgetSettingsActivityBase.animateSourceImage(activity)
        }
        (activity.binding!!.widget.bg as ImageView).setImageBitmap(activity.backgroundBitmap)
        (activity.binding!!.widget.bg as ImageView).tag = true
    }
}
