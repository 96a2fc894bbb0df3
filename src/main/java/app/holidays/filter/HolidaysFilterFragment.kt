package app.holidays.filter

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Spinner
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppBarInsetsListener
import com.jalvivex.core.presentation.ui.holidaysfilter.R
import com.jalvivex.core.shared.R as SharedR
import compat.PermissionChecks
import dialog.AlertDialogBuilder
import kotlinx.coroutines.launch
import permissioncallback.PermissionResultCallback
import permissionhost.PermissionRequester
import permissionresult.PermissionResultDispatcher
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import pub.devrel.easypermissions.R as EasyPermissionsR
import util.DeviceCheck
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

/**
 * Dialog that lists public-holiday calendars. It loads them only once calendar permissions are
 * held, and on OK it applies the adapter's current selection.
 */
class HolidaysFilterFragment : DialogFragment(), PermissionResultCallback {
    private lateinit var holidayAdapter: HolidayAdapter
    private var filterView: View? = null
    private var spinner: Spinner? = null
    private var filterSettings: AppBarInsetsListener? = null
    private val pendingPermissions = ArrayList<String>()
    /**
     * Lazy because requireContext() throws until the fragment is attached, so the repository
     * cannot be built when the property is initialised.
     */
    private val holidayRepository: Lazy<HolidayRepository> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HolidayRepository(requireContext()) }
    private val eventColumns = arrayOf("title", "dtstart")
    /**
     * Month and day only: 5 March formats as "0305". The locale is fixed when the fragment is
     * constructed.
     */
    private val dateFormat = SimpleDateFormat("MMdd", Locale.getDefault())
    private val calendarPermissions = arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")

    /**
     * Only the first permission that no longer shows a rationale (permanently denied) leads to the
     * settings dialog. Permissions that can still show a rationale are skipped.
     */
    override fun onPermissionsDenied(perms: List<String?>) {
        val settingsDialogBuilder = PermissionRequester.of(this@HolidaysFilterFragment)

        for (perm in perms) {
            if (settingsDialogBuilder.shouldShowRationale(perm)) {
                continue
            }
            // A permission was permanently denied: send the user to the app settings.
            val dialogContext = context!!
            val rationale = dialogContext.getString(EasyPermissionsR.string.rationale_ask_again)
            val title = dialogContext.getString(EasyPermissionsR.string.title_settings_dialog)
            val positiveButton = dialogContext.getString(android.R.string.ok)
            val negativeButton = dialogContext.getString(android.R.string.cancel)
            val settingsDialog = AppSettingsDialog(rationale, title, positiveButton, negativeButton, 16061, this)
            val intent = Intent(settingsDialog.y, AppSettingsDialogHolderActivity::class.java)
            intent.putExtra("extra_app_settings", settingsDialog)
            val host = settingsDialog.x
            // Nothing is launched if the holder is neither an Activity nor a Fragment.
            if (host is Activity) {
                host.startActivityForResult(intent, settingsDialog.v)
            } else if (host is Fragment) {
                host.startActivityForResult(intent, settingsDialog.v)
            }
            // At most one settings screen is launched, however many permissions were permanently
            // denied.
            break
        }

    }

    override fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>) {
        // Only code 100 leads to loading; onCreateDialog requests and reports with 100.
        if (requestCode == 100) {
            lifecycleScope.launch { LoadCalendarsAndEvents(this@HolidaysFilterFragment) }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent because the view is handed to the dialog builder below.
        filterView = layoutInflater.inflate(R.layout.holidays_filter_fragment_layout, null)
        val recyclerView = filterView!!.findViewById(R.id.recyclerView) as RecyclerView
        spinner = filterView!!.findViewById(R.id.spinner)
        holidayAdapter = HolidayAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this.requireContext())
        recyclerView.adapter = holidayAdapter
        // Permission already held: load straight away without any request round-trip.
        if (DeviceCheck.hasCalendarPermission()) {
            lifecycleScope.launch { LoadCalendarsAndEvents(this@HolidaysFilterFragment) }
        } else {
            val rationale = this.resources.getString(SharedR.string.calendar_permission_rationale)
            // Copied so the request never works on the field array itself.
            val permissions = calendarPermissions.copyOf()
            val permissionRequester = PermissionRequester.of(this)
            val positiveButton = permissionRequester.context.getString(android.R.string.ok)
            val negativeButton = permissionRequester.context.getString(android.R.string.cancel)
            val permissionContext = permissionRequester.context
            run request@{
                // Below API 23 permissions are granted at install, so this falls through to the
                // granted report.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (permissionContext == null) {
                        throw IllegalArgumentException("Can't check permissions for null context")
                    }
                    // The first missing permission triggers a request for the whole array.
                    // return@request then skips the granted report.
                    for (permission in permissions) {
                        if (PermissionChecks.checkSelfPermission(permissionContext, permission) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            val requested = permissions.clone()
                            // A rationale is shown if any one of the permissions needs it;
                            // otherwise the system request goes out directly.
                            if (requested.any { permissionRequester.shouldShowRationale(it) }) {
                                permissionRequester.showRationale(rationale, positiveButton, negativeButton, -1, requested)
                            } else {
                                permissionRequester.requestPermissions(100, requested)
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
                PermissionResultDispatcher.dispatch(100, granted, grantResults, permissionRequester.host)
            }
        }

        val builder = AlertDialogBuilder(this.requireActivity())
        builder.setTitle(R.string.public_holidays)
        builder.params.view = filterView
        // OK clears pendingPermissions and saves whatever the adapter holds at that moment.
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            this.pendingPermissions.clear()
            val newPublicHolidayCalendars = holidayAdapter.calendars
            lifecycleScope.launch { UpdateCalendars(this@HolidaysFilterFragment, newPublicHolidayCalendars) }
        }
        builder.setNegativeButton(android.R.string.cancel, null)
        return builder.create()
    }

    /**
     * Forwards system results to the dispatcher so that onPermissionsGranted and
     * onPermissionsDenied are reached.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionResultDispatcher.dispatch(requestCode, permissions, grantResults, this)
    }
}
