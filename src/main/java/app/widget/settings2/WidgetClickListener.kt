/*
 * Handles confirm taps on two screens, with target and activity cast according to type. Code 0
 * turns a MaterialTimePicker's hour and minute into an event duration and stores it in the theme.
 * It then moves the settings duration spinner to match and keeps that position in the spinner's
 * tag. Any other code stores a CropImageView's crop rectangle as the widget's explicit size,
 * broadcasts an update to the widget's provider and closes WidgetSizeTrackActivity.
 */
package app.widget.settings2

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.core.content.edit
import app.core.ContextProvider
import com.google.android.material.timepicker.MaterialTimePicker
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.WidgetSizeTrackActivity
import com.soundcloud.android.crop.CropImageView
import settings.AppPreferences

/**
 * target and activity must match the type; a wrong pairing throws ClassCastException on the first
 * tap.
 */
class WidgetClickListener(
    private val target: Any,
    private val activity: AppCompatActivity,
    private val type: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (type) {
            0 -> {
                (activity as MonthByWeekWidgetSettingsActivityBase).let { settingsActivity ->
                    (target as MaterialTimePicker).let { widgetTimePicker ->
                        var remTime = widgetTimePicker.hour * 60 + widgetTimePicker.minute
                        // The event duration, e.g. 1:30 gives 90. 00:00 gives 0 and is stored as
                        // 1440, one full day, so zero is never stored.
                        remTime = if (remTime == 0) 1440 else remTime
                        // The new duration goes in through a copied ThemeVO. The spinner position
                        // is then looked up from getThemeVO() rather than from remTime.
                        val advancedDefault = settingsActivity.getThemeVO().copy(
                            eventDuration = remTime
                        )
                        settingsActivity.getThemeViewModel().setTheme(advancedDefault)
                        val position = settingsActivity.getMinutesIndex(
                            settingsActivity.getThemeVO().eventDuration
                        )

                        settingsActivity.binding!!.general.eventDurationSpinner.setSelection(
                            position
                        )
                        // SettingsDismissListener casts this tag back to Int to restore the
                        // spinner when its dialog closes.
                        settingsActivity.binding!!.general.eventDurationSpinner.tag =
                            position
                    }
                }
            }

            else -> {
                (activity as WidgetSizeTrackActivity).let { sizeActivity ->
                    with(target as CropImageView) {
                        // With no crop rectangle nothing is saved or sent, and the activity stays
                        // open.
                        this.actualCropRect?.let {
                            // Sizes are truncated, so a 312.8 by 180.4 rectangle is stored as 312
                            // by 180.
                            val width = it.width().toInt()
                            val height = it.height().toInt()
                            val preferences = AppPreferences.getPreferences(sizeActivity)
                            val keyWidth = String.format(
                                "appwidget%d_explicit_width",
                                sizeActivity.appWidgetId
                            )
                            val keyHeight = String.format(
                                "appwidget%d_explicit_height",
                                sizeActivity.appWidgetId
                            )
                            // Written under the same per-widget keys that the settings save resets
                            // to -1.
                            preferences.edit {
                                putInt(keyWidth, width)
                                putInt(keyHeight, height)
                            }

                            val widgetId = sizeActivity.appWidgetId
                            val componentNames =
                                (sizeActivity.widgetProviderRepository as ContextProvider)
                                    .getWidgetComponents(sizeActivity).map { it.componentName }
                            // Each provider is asked for its ids in turn; a null id array throws
                            // through !!, and the clone of the first matching name is kept.
                            val appWidgetManager = AppWidgetManager.getInstance(sizeActivity)
                            // the provider that hosts this widget id, if any
                            val component = componentNames.firstOrNull { candidate ->
                                appWidgetManager.getAppWidgetIds(candidate)!!.contains(widgetId)
                            }?.clone()

                            val intent = Intent()
                            if (component != null) {
                                try {
                                    // Addresses the broadcast to the provider's own class; when no
                                    // provider holds the id, the intent likewise has no class.
                                    intent.setClass(sizeActivity, Class.forName(component.className))
                                } catch (e: Exception) {
                                    // the broadcast is sent without an explicit target
                                }
                            }
                            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, sizeActivity.appWidgetId)
                            sizeActivity.sendBroadcast(intent)
                            // Finishes only after the broadcast has been sent.
                            sizeActivity.finish()
                        }
                    }
                }
            }
        }
    }

}
