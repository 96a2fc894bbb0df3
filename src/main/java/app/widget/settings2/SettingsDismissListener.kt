package app.widget.settings2

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity

class SettingsDismissListener(
    private val activity: AppCompatActivity,
    private val type: Int,
) : DialogInterface.OnDismissListener {
    /**
     * Code 0 puts the event duration spinner back to the position saved in its tag;
     * the tag must hold an Int or the cast throws. Any other code closes PopupEventListActivity.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        when (type) {
            0 -> {
                (activity as MonthByWeekWidgetSettingsActivityBase).let { settingsActivity ->
                    settingsActivity.binding!!.general.eventDurationSpinner.setSelection(
                        settingsActivity.binding!!.general.eventDurationSpinner.tag as Int
                    )
                }
            }

            else -> {
                (activity as PopupEventListActivity).finish()
            }
        }
    }
}
