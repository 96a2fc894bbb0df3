package app.widget.settings2

import android.net.Uri
import app.actions.SettingsCallback
import app.calendar.ImageData
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import images.decodeImageData
import images.encodeImageData
import result.ResultCallback

/**
 * Handles both a settings value change and an image-picker result for the day and week widget.
 */
class BackgroundImageCallback(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
) : SettingsCallback, ResultCallback {

    /**
     * Stores the value as fontFamily, then lets the activity react to the font change.
     */
    override fun onValueChanged(value: String) {
        activity.settingsViewModel().update(activity.currentTheme().copy(fontFamily = value))
        activity.onFontChanged()
    }

    override fun onResult(data: Any?) {
        val uri = data as Uri?
        if (uri != null) {
            // The previous version is read from the saved blurBackgroundUri, not from the current
            // theme. A saved version 3 gives 4, and no saved data gives 0.
            val oldData =
                if (activity.savedSettings().blurBackgroundUri != null) decodeImageData(activity.savedSettings().blurBackgroundUri!!) else null

            val updatedImageData = if (oldData != null) {
                ImageData(uri.toString(), version = oldData.version + 1)
            } else {
                ImageData(uri.toString(), version = 0)
            }
            activity.settingsViewModel().update(activity.currentTheme().copy(imageData = encodeImageData(updatedImageData)))
        } else {
            // A null result clears the image.
            activity.settingsViewModel().update(activity.currentTheme().copy(imageData = null))
        }

        // This runs after both branches, so clearing also refreshes.
        activity.refreshBackgroundImage(keepWallpaper = true)
    }
}
