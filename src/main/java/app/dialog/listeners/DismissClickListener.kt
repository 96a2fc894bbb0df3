/*
 * A dialog click listener whose only effect is to dismiss the dialog for some kinds. Kinds 0, 1,
 * 4, 5 and any value above 6 call dismiss. Kinds 2, 3 and 6 make no dismiss call, so the listener
 * itself leaves the dialog open for them.
 */
package app.dialog.listeners

import android.content.DialogInterface
import app.ads.UpgradeDialogHelper
import com.jalvivex.widgets.presentation.activities.CalendarListWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.MonthByWeekWidgetSettingsActivityBase
import com.jalvivex.widgets.presentation.activities.PopupEventListActivity

class DismissClickListener(val kind: Int) : DialogInterface.OnClickListener {
    /**
     * The clicked position i is never read; the outcome depends only on kind.
     */
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        when (this.kind) {
            0 -> dialogInterface.dismiss()
            1 -> dialogInterface.dismiss()
            // This branch makes no dismiss call.
            2 -> {
                val i2 = CalendarListWidgetSettingsActivityBase.NO_SELECTION
            }

            3 -> {
                val i3 = MonthByWeekWidgetSettingsActivityBase.DEFAULT_INDEX
            }

            4 -> {
                val i4 = PopupEventListActivity.DEFAULT_THEME_INDEX
                dialogInterface.dismiss()
            }

            5 -> dialogInterface.dismiss()
            6 -> {
                val instance = UpgradeDialogHelper.instance
            }

            else -> dialogInterface.dismiss()
        }
    }
}
