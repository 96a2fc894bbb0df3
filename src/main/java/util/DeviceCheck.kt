package util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import app.locator.ServiceLocator

object DeviceCheck {
    /** True when the app holds both the read and the write calendar permission. */
    @JvmStatic
    fun hasCalendarPermission(): Boolean {
        val context = ServiceLocator.dataStore().get<Context>()
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }

    /** True when a calendar provider answers for [context] (the device's calendar storage). */
    @JvmStatic
    fun isCalendarAvailable(context: Context): Boolean =
        context.contentResolver.acquireContentProviderClient(CalendarContract.AUTHORITY)?.also { it.close() } != null

    /** True when the wallpaper can be read for the blurred backgrounds: below API 33, with the storage permission. */
    @JvmStatic
    fun isSupported(): Boolean {
        val context = ServiceLocator.dataStore().get<Context>()
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    /** True when the app may read the device's images (below API 33: the storage permission). */
    @JvmStatic
    fun hasStoragePermission(): Boolean {
        val context = ServiceLocator.dataStore().get<Context>()
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
