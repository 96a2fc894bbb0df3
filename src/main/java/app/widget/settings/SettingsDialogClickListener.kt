package app.widget.settings

import android.content.DialogInterface
import android.content.Intent
// Import of the parked kind 0 below:
/*
import app.flow.ExternalFlow
*/
import com.jalvivex.vera.calendarwidgets.activities.CalendarListWidgetSettingsActivityImpl

class SettingsDialogClickListener(
    val activity: CalendarListWidgetSettingsActivityImpl,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Kind 0 continues the setup flow. Any other kind shares the recommendation text through a
        // system chooser.
        when (kind) {
            // Parked until the list screen's setup flow (app.flow.ExternalFlow, useExternalFlow,
            // startInternalFlow) joins the build; nothing opens this kind yet.
            /*
            0 -> {
                di.dismiss()
                if (activity.useExternalFlow()) {
                    ExternalFlow.start(activity)
                } else {
                    activity.startInternalFlow()
                }
            }
            */
            else -> {
                // The dialog is closed before another screen is started.
                di.dismiss()
                val intent = Intent()
                intent.action = "android.intent.action.SEND"
                val text = activity.recommendTextLazy.value.toString()
                intent.putExtra("android.intent.extra.TEXT", text)
                intent.type = "text/plain"
                val chooser = Intent.createChooser(intent, null)
                activity.startActivity(chooser)
            }
        }
    }
}
