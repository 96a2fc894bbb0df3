/*
 * Copies a picked image into a per-widget file off the main thread, then stores its encoded
 * reference with a version number in the theme, or clears the reference if copying yields nothing.
 * In every case it then saves the settings and closes the activity.
 */
package app.widget.settings2

import android.net.Uri
import app.calendar.ImageData
import app.share.shareBitmap
import images.decodeImageData
import images.encodeImageData
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun BlurredBackgroundLambda(activity: CalendarListWidgetSettingsActivityBase, uri: Uri?) {
    // For widget id 42 the file name is "42_blurBackground", so each new pick for a widget targets
    // the same name.
    val fileName = "${activity.appWidgetId}_blurBackground"
    val newUri: Uri? = withContext(Dispatchers.IO) {
        // The !! throws if no URI is passed.
        shareBitmap(activity, uri!!, fileName)
    }

    if (newUri != null) {
        val original =
            activity.original.blurBackgroundUri?.let { decodeImageData(it) }
        if (original != null) {
            // Because the file name is fixed per widget, the bumped version lets the encoded value
            // change even when the URI string repeats; for example, version 3 becomes 4.
            val version = original.version + 1
            val newBlurBackgroundUri =
                ImageData(newUri.toString(), version)
                    .let { encodeImageData(it) }
            activity.viewModel.setTheme(
                activity.currentTheme
                    .copy(blurBackgroundUri = newBlurBackgroundUri)
            )
        } else {
            val newBlurBackgroundUri =
                ImageData(newUri.toString(), 0)
                    .let { encodeImageData(it) }
            activity.viewModel.setTheme(
                activity.currentTheme
                    .copy(blurBackgroundUri = newBlurBackgroundUri)
            )
        }
    } else {
        activity.viewModel.setTheme(
            activity.currentTheme
                .copy(blurBackgroundUri = null)
        )
    }

    activity.saveSettings()
    activity.finish()
}
