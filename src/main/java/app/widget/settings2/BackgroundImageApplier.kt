/*
 * Loads the blurred background on the IO dispatcher and keeps it in the activity's
 * backgroundBitmap. It then shows that bitmap in the preview's bg view and sets that view's tag to
 * true.
 */
package app.widget.settings2

import android.widget.ImageView
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundImageApplier(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
    private val refresh: Boolean,
    private val index: Int,
) {
    suspend fun loadAndShow() {
        activity.backgroundBitmap = withContext(Dispatchers.IO) {
            BackgroundImageLoader(activity, index).load()
        }
        // The animation starts only when refresh is set, and it runs before the new bitmap reaches
        // the view.
        if (refresh) {
            DayAndWeekWidgetSettingsActivityBase.animateSourceImage(activity)
        }
        (activity.binding!!.widget.bg as ImageView).setImageBitmap(activity.backgroundBitmap)
        (activity.binding!!.widget.bg as ImageView).tag = true
    }
}
