/*
 * Tells whether the code runs in the app's main process by comparing the current process name with
 * the application's declared process name. On API 28 and newer the name comes from
 * ProcessNameApi28; older versions try ActivityThread by reflection, then fall back to scanning
 * ActivityManager's running processes for this pid.
 */
package app.process

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.work.A_2
import androidx.work.c_2
import androidx.work.r_2

object ProcessUtils {
    private val TAG = r_2.e("ProcessUtils")

    // 进程判断相关方法
    fun isMainProcess(context: Context, configuration: c_2): Boolean {
        val processName = getCurrentProcessName(context)
        // A process name that cannot be found is null and so reports false.
        return processName == context.applicationInfo.processName
    }

    private fun getCurrentProcessName(context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ProcessNameApi28.currentProcessName()
        }
        // 优先尝试使用反射获取
        return getCurrentProcessNameByReflect() ?: getCurrentProcessNameByAms(context)
    }

    private fun getCurrentProcessNameByReflect(): String? {
        return try {
            val clz = Class.forName("android.app.ActivityThread", false, A_2::class.java.classLoader)
            val method = clz.getDeclaredMethod("currentProcessName")
            method.isAccessible = true
            // A null result fails the !! and is caught like any other error, returning null so
            // that the ActivityManager lookup runs.
            method.invoke(null)!! as? String
        } catch (e: Throwable) {
            r_2.c()
            null
        }
    }

    private fun getCurrentProcessNameByAms(context: Context): String? {
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses?.find { it.pid == pid }?.processName
    }
}
