package app.widget.settings2

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import app.actions.SettingsCallback
import app.calendar.ImageData
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import images.decodeImageData
import images.encodeImageData

class SettingsActivityCallbacks(private val activity: CalendarListWidgetSettingsActivityBase) :
    SettingsCallback,
    ActivityResultCallback<Uri?> {

    /**
     * The picked background image. A null result leaves the theme unchanged, but the background
     * is still loaded again.
     */
    override fun onActivityResult(result: Uri?) {
        val selectedUri = result
        val activity = activity
        if (selectedUri != null) {
            val currentImage = activity.original.blurBackgroundUri?.let {
                decodeImageData(it)
            }
            val newImageData =
                currentImage?.let {
                    // The version is counted from the original theme's image, e.g. 3 becomes 4, so
                    // every pick in one session gets the same version; with no earlier image it
                    // starts at 0.
                    ImageData(selectedUri.toString(), it.version + 1)
                }
                    ?: ImageData(selectedUri.toString(), 0)
            activity.viewModel.setTheme(
                activity.currentTheme.copy(
                    blurBackgroundUri = encodeImageData(newImageData)
                )
            )
        }
        activity.loadBackgroundBitmap(true)
    }

    override fun onSelectionChanged(calendars: String?) {
        // Stores the chosen calendars as the calendars to show, then reloads events so the preview
        // follows.
        activity.viewModel.setTheme(activity.currentTheme.copy(calendarsToDisplay = calendars))
        activity.loadEvents()
    }
}
