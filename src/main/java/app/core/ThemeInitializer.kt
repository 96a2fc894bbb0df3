package app.core

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.provider.CalendarContract

/**
 * Prepares the widgets before one is drawn: arms the job that redraws them when the calendar
 * provider's data changes (id 5000), unless it is pending already.
 */
class ThemeInitializer {
    fun initialize(context: Context) {
        val js = context.getSystemService(JobScheduler::class.java) ?: return
        if (js.allPendingJobs.any { it.id == 5000 }) return
        val service = ComponentName(context.packageName, "com.jalvivex.core.shared.CalendarContentProviderChangeReceiver")
        js.schedule(
            JobInfo.Builder(5000, service)
                .addTriggerContentUri(JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build()
        )
    }
}
