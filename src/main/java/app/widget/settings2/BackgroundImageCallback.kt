/*
 * Handles two callbacks from the widget settings screen: a change of the chosen calendars and the
 * result of an image picker. Each writes a modified copy of the activity's current theme to the
 * view model, then asks the activity to update the matching part of the preview.
 */
package app.widget.settings2

import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import app.actions.SettingsCallback
import app.calendar.ImageData
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import images.decodeImageData
import images.encodeImageData

class BackgroundImageCallback(
    private val activity: DayAndWeekWidgetSettingsActivityBase,
) : SettingsCallback, ActivityResultCallback<Uri?> {

    /** The visible calendars chosen in the dialog; the preview's events follow them. */
    override fun onSelectionChanged(calendars: String?) {
        activity.calendarViewModel.setTheme(activity.currentTheme.copy(calendarsToDisplay = calendars))
        activity.onCalendarsChanged()
    }

    override fun onActivityResult(uri: Uri?) {
        if (uri != null) {
            val oldData =
                if (activity.original.blurBackgroundUri != null) decodeImageData(activity.original.blurBackgroundUri!!) else null

            // The version counts up from the image stored in the activity's original theme, not
            // the current one. If the original holds version 3, every pick in this session gives
            // 4; with no stored image, a pick gives 0.
            val updatedImageData = if (oldData != null) {
                ImageData(uri.toString(), version = oldData.version + 1)
            } else {
                ImageData(uri.toString(), version = 0)
            }
            activity.calendarViewModel.setTheme(activity.currentTheme.copy(blurBackgroundUri = encodeImageData(updatedImageData)))
        } else {
            // A null Uri removes the background image from the theme.
            activity.calendarViewModel.setTheme(activity.currentTheme.copy(blurBackgroundUri = null))
        }

        // Runs in both branches, so the preview shows the new image or its removal.
        activity.loadBackgroundImage(reload = true)
    }
}
