package app.permissions

/** Told which of the permissions of a request were granted and which were denied. */
interface PermissionResultListener {
    fun onPermissionsGranted(requestCode: Int, perms: ArrayList<String?>)

    fun onPermissionsDenied(perms: List<String?>)
}
