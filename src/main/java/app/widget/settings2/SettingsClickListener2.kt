/*
 * Handles clicks on the calendar-list widget settings screen, with the kind fixed at construction
 * picking the action. Kind 0 asks for calendar permission or shows the calendar selection dialog,
 * wired to SettingsActivityCallbacks. Kinds 1 to 6 open the color picker, 7 saves and finishes, 8
 * calls onSettingsReady, and any other kind launches the image picker. On the save path, a changed
 * background image hands the rest of the work to a coroutine instead of finishing here.
 */
package app.widget.settings2

import afzkl.development.colorpickerview.view.ColorPanelView
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.core.app.ActivityCompat
import app.actions.MultiChoicePreference
import app.calendar.cache.AlarmCache
import util.DeviceCheck
import com.jalvivex.widgets.presentation.R
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import images.decodeImageData
import kotlinx.coroutines.launch

class SettingsClickListener2(
    private val activity: CalendarListWidgetSettingsActivityBase,
    private val kind: Int, // selects which click action this listener performs
) : android.view.View.OnClickListener {

    override fun onClick(v: View?) {
        val activity = activity
        when (kind) {
            0 -> { // visible calendars
                val permissions = activity.calendarPermissions
                if (!DeviceCheck.hasCalendarPermission()) {
                    ActivityCompat.requestPermissions(activity, permissions, 100)
                } else if (DeviceCheck.hasCalendarPermission()) {
                    val fm = activity.supportFragmentManager
                    // Looking the dialog up by tag first means a dialog that is already shown is
                    // reused rather than shown a second time.
                    val existing = fm.findFragmentByTag("VisibleCalendarsFragment")
                        as MultiChoicePreference?
                    val fragment = existing
                        ?: MultiChoicePreference(com.jalvivex.selectcalendars.R.layout.select_calendar_adapter_layout)
                    // Pending transactions run first, so isAdded also reflects a show that was
                    // still queued.
                    fm.executePendingTransactions()
                    // Selection and callback are set only on a fresh show; a dialog that is
                    // already added keeps its own.
                    if (!fragment.isAdded) {
                        fragment.selectedCalendars = activity.currentTheme.calendarsToDisplay
                        fragment.show(fm, "VisibleCalendarsFragment")
                        fragment.callback = SettingsActivityCallbacks(
                            activity
                        )
                    }
                }
            }
            1 -> activity.showColorPicker(v as ColorPanelView)
            2 -> activity.showColorPicker(v as ColorPanelView)
            3 -> activity.showColorPicker(v as ColorPanelView)
            4 -> activity.showColorPicker(v as ColorPanelView)
            5 -> activity.showColorPicker(v as ColorPanelView)
            6 -> { // header color
                // Kind 6 ignores the clicked view and always uses the header color panel from the
                // binding.
                val cpv = activity.binding!!.headerColorPanel
                activity.showColorPicker(cpv)
            }
            7 -> { // save and finish
                // A theme of 5 or above counts as premium; while settings are not enabled,
                // finishing is blocked and the upgrade prompt is shown.
                val isPremiumTheme = !activity.isSettingsEnabled() && activity.currentTheme.theme >= 5
                if (!activity.isSettingsEnabled() && isPremiumTheme) {
                    activity.onTypeSelected(R.string.want_to_upgrade_before_finish)
                    return
                }
                // The result carries the widget id, so the host knows which widget this
                // configuration belongs to.
                val resultValue = Intent().apply {
                    putExtra("appWidgetId", activity.appWidgetId)
                }
                activity.setResult(android.app.Activity.RESULT_OK, resultValue)
                // The AlarmCache entry for this widget is dropped when no custom background is
                // used, or when the background image or blur differs from the original, e.g. after
                // a new image is picked.
                if (!activity.currentTheme.useCustomBackground ||
                    activity.original.blurBackgroundUri != activity.currentTheme.blurBackgroundUri ||
                    activity.original.blur != activity.currentTheme.blur
                ) {
                    AlarmCache.entries.remove(activity.appWidgetId)
                }
                if (activity.hasUnsavedChanges()) {
                    val bgChanged = activity.original.blurBackgroundUri !=
                        activity.currentTheme.blurBackgroundUri
                    if (bgChanged && activity.currentTheme.blurBackgroundUri != null) {
                        val uri = activity.currentTheme.blurBackgroundUri
                        // A blank stored value skips the image path and falls through to
                        // saveSettings.
                        if (uri != null && uri.isNotBlank()) {
                            val imageData = decodeImageData(
                                activity.currentTheme.blurBackgroundUri!!
                            )
                            // decodeImageData must return data here; a null result throws.
                            val imageUri = Uri.parse(imageData!!.uri)
                            activity.lifecycleScope.launch {
                                BlurredBackgroundLambda(activity, imageUri)
                            }
                            // Neither saveSettings() nor finish() runs here; the launched
                            // coroutine takes over.
                            return
                        }
                    }
                    // Settings are saved only when hasUnsavedChanges reports changes; otherwise
                    // the screen simply finishes, with RESULT_OK already set.
                    activity.saveSettings()
                }
                activity.finish()
            }
            8 -> activity.onSettingsReady()
            else -> activity.imagePickerLauncher.launch("image/*")
        }
    }
}
