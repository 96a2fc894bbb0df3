package util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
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
}
