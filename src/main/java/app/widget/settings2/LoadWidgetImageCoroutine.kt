/*
 * Copies a picked image into a per-widget file on the IO dispatcher and records it in the theme as
 * the blurred background. When no Uri comes back, the theme's background is cleared instead.
 * Either way the widget action is then applied and the settings screen closes; action 1 first
 * opens WidgetSizeTrackActivity for the same widget.
 */
package app.widget.settings2

import android.content.Intent
import android.net.Uri
import app.calendar.ImageData
import app.locator.ServiceLocator
import app.share.shareBitmapCoroutine
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadWidgetImageCoroutine(
    activity: MonthByWeekWidgetSettingsActivityBase,
    uri: Uri?,
    widgetId: Int,
    action: Int,
) {
    // A null uri throws here, before any copy is attempted.
    val sourceUri = uri!!
    // The file name is keyed by widget id, e.g. widget 7 gives 7_blurBackground.
    val fileName = "${widgetId}_blurBackground"
    val savedUri = withContext(Dispatchers.IO) {
        shareBitmapCoroutine(activity, sourceUri, fileName)
    }
    if (savedUri != null) {
        val currentImage = activity.originalTheme.blurBackgroundUri?.let {
            ServiceLocator.parseImageData(it)
        }

        // The version grows with each new copy: stored version 3 gives 4, and with no stored image
        // data it starts at 0.
        val newImageData =
            currentImage?.let {
                ImageData(savedUri.toString(), it.version + 1)
            }
                ?: ImageData(savedUri.toString(), 0)
        activity.themeViewModel.updateTheme(
            activity.themeVO.copy(
                blurBackgroundUri = ServiceLocator.serializeImageData(newImageData)
            )
        )
    } else {
        activity.themeViewModel.updateTheme(
            activity.themeVO.copy(
                blurBackgroundUri = null
            )
        )

    }
    activity.applyWidgetAction(action)
    // Only action 1 opens the size-tracking screen; every action finishes this activity
    // afterwards.
    if (action == 1) {
        activity.startActivity(
            Intent(activity, WidgetSizeTrackActivity::class.java).apply {
                putExtra("appWidgetId", activity.appWidgetId)
            }
        )
        activity.finish()
    } else {
        activity.finish()
    }
}

/** The Save click of the month settings names the copy so. */
suspend fun loadWidgetImage(activity: MonthByWeekWidgetSettingsActivityBase, uri: Uri?, widgetId: Int, action: Int) =
    loadWidgetImageCoroutine(activity, uri, widgetId, action)
