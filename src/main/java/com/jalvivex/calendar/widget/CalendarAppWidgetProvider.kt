/*
 * Gives the base list-widget provider what it needs: the component it updates, the service whose
 * factory fills the rows, the settings screen, the click template that each row completes, and a
 * broadcast that later wakes this same provider to refresh. Each PendingIntent here uses request
 * code 0 with FLAG_UPDATE_CURRENT, so a later call reuses the one existing intent and replaces its
 * extras instead of adding another.
 */
package com.jalvivex.calendar.widget

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.CalendarContract
import com.jalvivex.calendar.common.widget.CalendarAppWidgetProviderBase
import com.jalvivex.vera.calendarwidgets.activities.CalendarListWidgetSettingsActivityImpl
import com.jalvivex.widgets.presentation.list.service.ListWidgetService

/** The list (agenda) widget (res/xml/appwidget_info); its rows come from ListWidgetService. */
class CalendarAppWidgetProvider : CalendarAppWidgetProviderBase() {
    override fun getWidgetComponent() = ComponentName(context, CalendarAppWidgetProvider::class.java)

    /** The template the rows' fill-in intents complete: mutable, so they can set the event's URI. */
    override fun getListClickIntent(context: Context): PendingIntent {
        // From Android 14 a mutable template that carries an implicit intent (ACTION_VIEW with no
        // component) also needs the flag that permits this. Android 12 and 13 need only
        // FLAG_MUTABLE, because every PendingIntent there must state its mutability. Older
        // releases take neither flag.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getActivity(context, 0, Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_UPDATE_CURRENT or flags)
    }

    override fun getRemoteServiceIntent() = Intent(context, ListWidgetService::class.java)

    /**
     * The provider's context is not an activity, so starting a screen from it needs
     * FLAG_ACTIVITY_NEW_TASK. The extra tells the settings screen that it was opened from the
     * widget.
     */
    override fun getSettingsIntent(): Intent = Intent(context, CalendarListWidgetSettingsActivityImpl::class.java)
        .putExtra("launchedFromWidget", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The refresh alarm the row factory sets at the next event start or end (agenda EventsUpdater). */
    override fun getAlarmIntent(context: Context): PendingIntent {
        val intent = Intent("com.example.vera.calendarplus.widgets.APPWIDGET_MIDNIGHT_UPDATE")
            .setDataAndType(CalendarContract.CONTENT_URI, "vnd.android.data/update")
            .setClass(context, CalendarAppWidgetProvider::class.java)
        // The alarm intent is immutable on Android 14 and later, mutable on 12 and 13, and has no
        // mutability flag before 12.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) PendingIntent.FLAG_IMMUTABLE
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or flags)
    }
}
