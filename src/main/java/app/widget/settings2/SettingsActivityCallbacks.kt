package app.widget.settings2

import android.net.Uri
import app.actions.SettingsCallback
import app.calendar.ImageData
import app.result.ResultCallback
import app.serialization.ServiceLocator
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase

class SettingsActivityCallbacks(private val activity: CalendarListWidgetSettingsActivityBase) :
    SettingsCallback,
    ResultCallback {

    /**
     * A null result leaves the theme unchanged, but loading is still switched on.
     */
    override fun onUriPicked(result: Any?) {
        val selectedUri = result as Uri?
        val activity = activity
        if (selectedUri != null) {
            val currentImage = activity.originalTheme.blurBackgroundUri?.let {
                ServiceLocator.parseImageData(it)
            }
            val newImageData =
                currentImage?.let {
                    // The version is counted from the original theme's image, e.g. 3 becomes 4, so
                    // every pick in one session gets the same version; with no earlier image it
                    // starts at 0.
                    ImageData(selectedUri.toString(), it.version + 1)
                }
                    ?: ImageData(selectedUri.toString(), 0)
            activity.viewModel.updateTheme(
                activity.currentTheme.copy(
                    blurBackgroundUri = ServiceLocator.serializeImageData(newImageData)
                )
            )
        }
        activity.setLoading(true)
    }

    override fun onNameEntered(name: String) {
        // Stores the entered value as the calendars to show, then reloads events so the preview
        // follows.
        activity.viewModel.updateTheme(activity.currentTheme.copy(calendarsToDisplay = name))
        activity.loadEvents()
    }
}
