package app.widget.settings2

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity
// Imports of the parked branch below:
// import app.ui.ReminderBindings
// import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase

class SettingsDismissListener(
    private val activity: AppCompatActivity,
    private val type: Int,
) : DialogInterface.OnDismissListener {
    /**
     * Code 0 puts the reminder spinner back to the position WidgetClickListener saved in its tag;
     * the tag must hold an Int or the cast throws. Any other code closes PopupEventListActivity.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        when (type) {
            // Parked until the month settings screen joins the build (its issue):
            // MonthByWeekWidgetSettingsActivityBase is not compiled yet.
            /*
            0 -> {
                (activity as MonthByWeekWidgetSettingsActivityBase).let { settingsActivity ->
                    (settingsActivity.binding!!.reminderBindings as ReminderBindings).spinnerPreEvent.setSelection(
                        (settingsActivity.binding!!.reminderBindings as ReminderBindings).spinnerPreEvent.tag as Int
                    )
                }
            }
            */

            else -> {
                (activity as PopupEventListActivity).finish()
            }
        }
    }
}
