/*
 * Closes the held settings activity whenever a dialog button is pressed. Neither the dialog, the
 * which value nor the index changes the outcome.
 */
package app.widget.settings2

import android.content.DialogInterface
import com.jalvivex.widgets.presentation.activities.TodayWidgetSettingsActivity

/** Dialog click listener; both actions finish the activity. */
class FinishActivityClickListener(
    private val activity: TodayWidgetSettingsActivity,
    private val actionIndex: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int,
    ) {
        when (actionIndex) {
            0 -> activity.finish()
            else -> activity.finish()
        }
    }
}
