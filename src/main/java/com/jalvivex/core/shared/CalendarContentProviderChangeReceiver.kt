package com.jalvivex.core.shared

import android.annotation.SuppressLint
import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.Intent
import app.calendar.widget.WidgetUpdater
import app.core.ContextProvider
import app.core.ThemeInitializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

@SuppressLint("SpecifyJobSchedulerIdRange")
class CalendarContentProviderChangeReceiver : JobService(), KoinComponent {
    private val updateManager: Lazy<ThemeInitializer> = inject()
    private val widgetManager: Lazy<WidgetUpdater> = inject()

    /**
     * Broadcasts run synchronously here. Returning false means the job is finished when this
     * method returns.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        updateManager.value.initialize(this)

        // Resolve the injected widget updater
        widgetManager.value
        val widgetProviders =
            get<ContextProvider>().getWidgetComponents(applicationContext)
        for (widgetProvider in widgetProviders) {
            val updateIntent = Intent()
            // Each provider is named by its class name, so a provider that is not in the app
            // (not in the manifest) is not loaded and gets nothing; the others still get theirs.
            updateIntent.setClassName(applicationContext, widgetProvider.componentName.className)
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            applicationContext.sendBroadcast(updateIntent)
        }

        return false
    }

    @Synchronized
    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false means a stopped job is not rescheduled.
        return false
    }
}
