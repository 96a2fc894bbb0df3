/*
 * A job that asks widget providers to refresh. When the job starts it runs the theme initializer
 * with this service and resolves the injected widget updater. It then sends one explicit
 * ACTION_APPWIDGET_UPDATE broadcast for each provider the widget repository lists.
 */
package com.jalvivex.core.shared

import android.annotation.SuppressLint
import android.app.job.JobParameters
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.Intent
import app.calendar.widget.WidgetUpdater
import app.core.ThemeInitializer
import theme.ThemeConstants
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

@SuppressLint("SpecifyJobSchedulerIdRange")
class CalendarContentProviderChangeReceiver : JobService(), KoinComponent {
    private val updateManager: Lazy<ThemeInitializer> = inject()
    private val widgetManager: Lazy<WidgetUpdater> = inject()

    override fun onStartJob(params: JobParameters): Boolean {
        updateManager.value.initialize(this)

        // Resolve the injected widget updater
        widgetManager.value
        val widgetProviders =
            ThemeConstants.widgetRepository.getWidgetProviders(ThemeConstants.appContext)
        for (widgetProvider in widgetProviders) {
            val updateIntent = Intent()
            // Class.forName throws if a listed class name cannot be loaded, which ends the loop
            // before the remaining providers get their broadcast.
            updateIntent.setClass(ThemeConstants.appContext, Class.forName(widgetProvider.className))
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            ThemeConstants.appContext.sendBroadcast(updateIntent)
        }

        // Returning false reports that no work is still running, since everything above finished
        // synchronously.
        return false
    }

    @Synchronized
    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }
}
