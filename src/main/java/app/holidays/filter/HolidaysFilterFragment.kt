/*
 * Shows a dialog with a spinner of holiday calendars and a list of holidays fed by HolidayAdapter.
 * On creation it inflates the layout and wires the adapter. If calendar permission is held it
 * loads calendars and events at once; otherwise it asks for calendar read and write under request
 * code 100, first showing a rationale when any permission needs one. The system's permission
 * results are forwarded to the app's permission helper with this fragment as listener. A grant for
 * code 100 loads the data in lifecycleScope, and a permanent denial offers the app settings
 * screen.
 */
package app.holidays.filter

import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Spinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calendar.CalendarEventsProvider
import app.dialog.listeners.ButtonClickHandler
import app.permissions.PermissionResultListener
import app.permissions.util.PermissionHelper as AppPermissionHelper
import app.preferences.HolidayFilterCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jalvivex.core.presentation.ui.holidaysfilter.R
import com.jalvivex.core.shared.R as SharedR
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.R as EasyPermissionsR
import pub.devrel.easypermissions.helper.PermissionHelper
import util.DeviceCheck
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class HolidaysFilterFragment : DialogFragment(), PermissionResultListener {
    /**
     * Assigned in onCreateDialog; reading it before then throws.
     */
    lateinit var holidayAdapter: HolidayAdapter
    private var filterView: View? = null
    var spinner: Spinner? = null
    var filterSettings: HolidayFilterCallback? = null
    /** The holiday calendars, in the order of the spinner's labels. */
    val pendingPermissions = ArrayList<HolidayCalendar>()
    /**
     * Resolved from the dependency container on first use: the unchecked titles and the
     * preferences they are stored in.
     */
    val holidayRepository: Lazy<CalendarEventsProvider> = inject()
    /**
     * Column names for an event's title and start time in the calendar provider.
     */
    val eventColumns = arrayOf("title", "dtstart")
    /**
     * Month and day without a year, e.g. 25 December formats as 1225.
     */
    private val dateFormat = SimpleDateFormat("MMdd", Locale.getDefault())
    /**
     * Both permissions are always requested together as one set.
     */
    private val calendarPermissions = arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")

    override fun onPermissionsDenied(perms: List<String?>) {
        val settingsDialogBuilder = PermissionHelper.newInstance(this@HolidaysFilterFragment)

        for (perm in perms) {
            // A permission that still warrants a rationale was denied only this once, so it is
            // skipped; perm!! throws on a null entry.
            if (settingsDialogBuilder.shouldShowRequestPermissionRationale(perm!!)) {
                continue
            }
            // A permission was permanently denied: send the user to the app settings.
            val dialogContext = context!!
            val rationale = dialogContext.getString(EasyPermissionsR.string.rationale_ask_again)
            val title = dialogContext.getString(EasyPermissionsR.string.title_settings_dialog)
            val positiveButton = dialogContext.getString(android.R.string.ok)
            val negativeButton = dialogContext.getString(android.R.string.cancel)
            // The settings screen is opened for a result of request code 16061.
            AppSettingsDialog.Builder(this).setRationale(rationale).setTitle(title)
                .setPositiveButton(positiveButton).setNegativeButton(negativeButton)
                .setRequestCode(16061).build().show()
            // Stopping here shows at most one settings dialog even when several permissions were
            // permanently denied.
            break
        }

    }

    override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>) {
        // Only code 100, the code used in onCreateDialog, triggers loading.
        if (requestCode == 100) {
            lifecycleScope.launch { loadCalendarsAndEvents() }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        filterView = layoutInflater.inflate(R.layout.holidays_filter_fragment_layout, null)
        val recyclerView = filterView!!.findViewById(R.id.recyclerView) as RecyclerView
        spinner = filterView!!.findViewById(R.id.spinner)
        holidayAdapter = HolidayAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this.requireContext())
        recyclerView.adapter = holidayAdapter
        if (DeviceCheck.hasCalendarPermission()) {
            lifecycleScope.launch { loadCalendarsAndEvents() }
        } else {
            val rationale = this.resources.getString(SharedR.string.calendar_permission_rationale)
            val permissions = calendarPermissions.copyOf()
            val permissionRequester = PermissionHelper.newInstance(this)
            val positiveButton = permissionRequester.context.getString(android.R.string.ok)
            val negativeButton = permissionRequester.context.getString(android.R.string.cancel)
            val permissionContext = permissionRequester.context
            run request@{
                // Runtime permissions apply from API 23; below that the permissions count as held.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (permissionContext == null) {
                        throw IllegalArgumentException("Can't check permissions for null context")
                    }
                    // The first permission not granted triggers a request for the whole set under
                    // code 100 and leaves the block.
                    for (permission in permissions) {
                        if (ContextCompat.checkSelfPermission(permissionContext, permission) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            val requested = permissions.clone()
                            if (requested.any { permissionRequester.shouldShowRequestPermissionRationale(it) }) {
                                // A rationale dialog comes first when any permission should show
                                // one; otherwise the system prompt opens directly.
                                permissionRequester.showRequestPermissionRationale(rationale, positiveButton, negativeButton, -1, 100, *requested)
                            } else {
                                permissionRequester.directRequestPermissions(100, *requested)
                            }
                            return@request
                        }
                    }
                } else {
                    Log.w("EasyPermissions", "hasPermissions: API version < M, returning true by default")
                }
                // All permissions are already held: report them as granted.
                val granted = permissions.clone()
                val grantResults = IntArray(granted.size) { PackageManager.PERMISSION_GRANTED }
                AppPermissionHelper.onRequestPermissionsResult(100, granted, grantResults, permissionRequester.host)
            }
        }

        // requireActivity throws if the fragment is not attached.
        val builder = MaterialAlertDialogBuilder(this.requireActivity())
        builder.setTitle(R.string.public_holidays)
        builder.setView(filterView)
        // OK saves the titles left unchecked in the selected calendar, as the adapter holds them
        // at that moment.
        builder.setPositiveButton(android.R.string.ok, ButtonClickHandler(this, 8))
        // Cancel passes no listener, so it only closes the dialog and nothing is saved.
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the system result so the helper can call back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        AppPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }
}
