package app.widget.settings

import android.content.DialogInterface
import android.content.Intent
import androidx.preference.ListPreferenceDialogFragment
import com.jalvivex.vera.calendarwidgets.activities.DayAndWeekWidgetSettingsActivityImpl
// Import of the parked kind 2 below:
/*
import app.dialogs.ListPreferenceState
*/

class DialogClickListener(val owner: Any, val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Kind 0 shares the recommendation text. Kind 1 and others record a list choice.
        when (kind) {
            0 -> {
                dialog.dismiss()
                val intent = Intent()
                intent.action = "android.intent.action.SEND"
                val activity = owner as DayAndWeekWidgetSettingsActivityImpl
                val text = activity.recommendTextLazy.value.toString()
                intent.putExtra("android.intent.extra.TEXT", text)
                intent.type = "text/plain"
                activity.startActivity(Intent.createChooser(intent, null))
            }
            // Parked: kinds 1 and 2 are androidx.preference's own list-dialog item listener
            // (ListPreferenceDialogFragment / ListPreferenceDialogFragmentCompat, whose index and
            // button fields the library keeps private); the library sets its listener itself.
            /*
            1 -> {
                val fragment = owner as ListPreferenceDialogFragment
                // -1 is DialogInterface.BUTTON_POSITIVE, so the tap counts as a confirmed choice.
                // Both fields are set before dismissing.
                fragment.y = which
                fragment.x = -1
                dialog.dismiss()
            }
            else -> {
                val state = owner as ListPreferenceState
                // Same as kind 1: the index and BUTTON_POSITIVE are stored before the dialog is
                // dismissed.
                state.clickedEntryIndex = which
                state.whichButtonClicked = -1
                dialog.dismiss()
            }
            */
        }
    }
}
