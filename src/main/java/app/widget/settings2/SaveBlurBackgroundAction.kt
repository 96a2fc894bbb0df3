/*
 * Saves a chosen blur background image for one widget, then closes the settings screen. The image
 * is copied by shareBitmapCoroutine on the IO dispatcher under a file name tied to the widget. The
 * returned URI is wrapped in a versioned ImageData and written into the theme, or the theme's blur
 * URI is cleared when no URI comes back. Only after that is the widget saved and the activity
 * finished, sometimes after launching the size tracking screen.
 */
package app.widget.settings2

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import app.calendar.ImageData
import app.share.shareBitmapCoroutine
import images.decodeImageData
import images.encodeImageData
import com.jalvivex.widgets.presentation.activities.DayAndWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persists blur background and closes the settings screen, opening
 * [WidgetSizeTrackActivity] first when [openTrackAfter] is 1.
 */
suspend fun saveBlurBackground(
    activity: DayAndWeekWidgetSettingsActivityBase,
    imageUri: Uri?,
    widgetId: Int,
    openTrackAfter: Int,
) {
    // imageUri must be non-null here; a null throws NullPointerException before anything is
    // written.
    val sourceUri = imageUri!!
    // Widget 42 gives the name "42_blurBackground", so each widget keeps its own copy.
    val fileName = buildString {
        append(widgetId)
        append("_blurBackground")
    }

    val uri = withContext(Dispatchers.IO) {
        shareBitmapCoroutine(
            activity,
            sourceUri,
            fileName,
        )
    }

    if (uri != null) {
        val existingData = activity.original.blurBackgroundUri?.let {
            decodeImageData(it)
        }

        // The version is based on the saved original rather than the current theme, so a stored
        // version of 3 becomes 4, and with no stored image it starts at 0.
        val newUri = if (existingData != null) {
            ImageData(uri.toString(), version = existingData.version + 1)
        } else {
            ImageData(uri.toString(), 0)
        }

        activity.themeViewModel.updateTheme(
            activity.currentTheme.copy(
                blurBackgroundUri = encodeImageData(newUri),
            ),
        )
    } else {
        activity.themeViewModel.updateTheme(
            activity.currentTheme.copy(blurBackgroundUri = null),
        )
    }

    // The theme update must come first, because saveWidget runs after the blur URI is set or
    // cleared.
    activity.saveWidget(openTrackAfter)

    if (openTrackAfter == 1) {
        val trackIntent = Intent(
            activity,
            WidgetSizeTrackActivity::class.java,
        )
            .putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                activity.widgetId,
            )

        activity.startActivity(trackIntent)
        activity.finish()
    } else {
        activity.finish()
    }
}

/** The Save click of the day-and-week settings names the copy so. */
suspend fun SaveBlurBackgroundAction(
    activity: DayAndWeekWidgetSettingsActivityBase, imageUri: Uri?, widgetId: Int, openTrackAfter: Int,
) = saveBlurBackground(activity, imageUri, widgetId, openTrackAfter)
