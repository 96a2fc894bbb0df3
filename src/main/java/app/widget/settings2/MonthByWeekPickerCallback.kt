package app.widget.settings2

import android.net.Uri
import app.actions.SettingsCallback
import app.calendar.ImageData
import app.di.ServiceLocator
import app.util.ResultCallback
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

/**
 * Applies picked text formats and picked background images to the month-by-week widget settings.
 */
class MonthByWeekPickerCallback(
    private val activity: MonthByWeekWidgetSettingsActivityBase
) : SettingsCallback, ResultCallback {
    /**
     * Stores the pick as the primary format, then redraws the preview so it shows at once.
     */
    override fun onPrimaryTextPicked(selectedText: String) {
        activity.viewModel.updateSettings(activity.currentSettings.copy(
            primaryTextFormat = selectedText
        ))
        activity.updatePreview()
    }

    fun onSecondaryTextPicked(selectedText: String) {
        activity.viewModel.updateSettings(activity.currentSettings.copy(
            secondaryTextFormat = selectedText
        ))
        activity.updatePreview()
    }

    /**
     * Expects a Uri or null; any other non-null type throws ClassCastException.
     */
    override fun onImagePicked(resultData: Any?) {
        val selectedImageUri = resultData as Uri?
        if (selectedImageUri != null) {
            // Version comes from storedSettings, not currentSettings: a stored version 2 gives 3,
            // and no decodable stored image gives 0.
            val existing = activity.storedSettings.wallpaperBlurSimple?.let { ServiceLocator.decodeImageData(it) }
            // A new pick bumps the version of the previously stored image
            val imageData = if (existing != null) {
                ImageData(selectedImageUri.toString(), existing.version + 1)
            } else {
                ImageData(selectedImageUri.toString(), 0)
            }
            val encoded = ServiceLocator.encodeImageData(imageData)
            activity.viewModel.updateSettings(activity.currentSettings.copy(wallpaperBlurSimple = encoded))
        }
        // Runs even when the pick was cancelled and nothing changed.
        activity.updateBackground(true)
    }
}
