package app.permissions

import android.app.Dialog
import android.os.Bundle
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import app.calendar.list.WidgetThemeLoader
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.widgets.presentation.R

/**
 * Tells why a widget settings screen asks for the calendar permission; OK records
 * "preferences_permissions_notice_confirmed", after which the notice is not shown again.
 */
class PermissionNoticeFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.permissions_notice)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                WidgetThemeLoader.getDefaultPreferences(requireContext()).edit {
                    putBoolean("preferences_permissions_notice_confirmed", true)
                }
            }
            .create()
}
