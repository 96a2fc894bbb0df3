package app.permissions.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import app.permissions.PermissionResultListener

object PermissionHelper {
    /** Asks for [permissions]; the answer comes to the activity's onRequestPermissionsResult with [requestCode]. */
    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, permissions, requestCode)

    /**
     * Splits a permission request's results into the granted and the denied permissions and
     * reports each non-empty group to [receiver], when it is a PermissionResultListener.
     */
    @JvmStatic
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray,
        receiver: Any?,
    ) {
        val granted = ArrayList<String?>()
        val denied = ArrayList<String?>()
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) granted.add(permissions[i]) else denied.add(permissions[i])
        }
        if (receiver is PermissionResultListener) {
            if (granted.isNotEmpty()) receiver.onPermissionsGranted(requestCode, granted)
            if (denied.isNotEmpty()) receiver.onPermissionsDenied(denied)
        }
    }
}
