/*
 * Handles each broadcast to the today widget. After the base provider dispatches it, the code
 * looks up the widget ids of the concrete subclass's component. If any exist, it builds a
 * TodayWidgetState holding a tap intent that opens the calendar at the current time, then starts
 * an asynchronous refresh on that state's scope. getAdConfig is final and returns the locator's
 * data store.
 */
package com.jalvivex.widgets.presentation.today

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.config.AdConfigProvider
import app.locator.ServiceLocator
import app.store.DataStore
import kotlinx.coroutines.launch
import app.today.TodayWidgetState
import app.today.WidgetRefreshTask

abstract class CalendarTodayWidgetProviderBase : AppWidgetProvider(),
    AdConfigProvider {
    final override fun getAdConfig(): DataStore {
        return ServiceLocator.dataStore()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null context or intent ends the call before the base provider sees it.
        if (context == null || intent == null) return

        super.onReceive(context, intent)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        if (appWidgetManager == null) return
        // The component uses the runtime class name, so each subclass finds only its own widget
        // instances.
        val mAppWidgetIds = appWidgetManager.getAppWidgetIds(
            ComponentName(context, this::class.java.name)
        )
        // Nothing is refreshed when no instance of this widget is placed.
        if (mAppWidgetIds.isEmpty()) return

        val widgetState = TodayWidgetState().apply {
            pendingIntent = PendingIntent.getActivity(
                context,
                0,
                Intent(Intent.ACTION_VIEW).apply {
                    // The time URI carries the moment of the broadcast, so a tap opens the
                    // calendar at that time.
                    data =
                        Uri.parse("content://com.android.calendar/time/${System.currentTimeMillis()}")
                },
                when {
                    // Android 12 and later require an explicit mutability flag: immutable from API
                    // 31 onward, and none before 31.
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    }

                    else -> {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    }
                }
            )
        }

        // The refresh runs on the state's own scope; onReceive returns without waiting for it.
        widgetState.scope.launch { WidgetRefreshTask(widgetState).refresh() }
    }
}
