package app.widget.settings2

import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import app.calendar.ImageData
import app.locator.ServiceLocator

/**
 * Applies the picked event sort order, calendar priorities and background images to the
 * month-by-week widget settings.
 */
class MonthByWeekPickerCallback(
    private val activity: MonthByWeekWidgetSettingsActivityBase
) : ActivityResultCallback<Uri?> {
    /** The image picker's result. */
    override fun onActivityResult(result: Uri?) = onImagePicked(result)

    /**
     * Stores the pick as the event sort order (null: the default order), then redraws the preview
     * so it shows at once.
     */
    fun onPrimaryTextPicked(selectedText: String?) {
        activity.getThemeViewModel().setTheme(activity.getThemeVO().copy(
            eventSortOrder = selectedText
        ))
        activity.refreshWidget()
    }

    /** Stores the pick as the calendar priorities (calendar ids in order; null: none). */
    fun onSecondaryTextPicked(selectedText: String?) {
        activity.getThemeViewModel().setTheme(activity.getThemeVO().copy(
            calendarPriorities = selectedText
        ))
        activity.refreshWidget()
    }

    /**
     * Expects a Uri or null; any other non-null type throws ClassCastException.
     */
    fun onImagePicked(resultData: Any?) {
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
            activity.viewModel.setTheme(activity.currentSettings.copy(blurBackground = encoded))
        }
        // Runs even when the pick was cancelled and nothing changed.
        activity.updateBackground(true)
    }
}
