/*
 * Runs when a package-replaced broadcast arrives. It takes every widget component from
 * ContextProvider, asks AppWidgetManager for the widget ids placed for each one, and builds a
 * per-widget key of the form appwidget<id>_color_migrated. One SharedPreferences editor is opened
 * before the loops and committed once after them.
 */
package com.jalvivex.vera.calendarwidgets.receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import app.core.ContextProvider;
import settings.AppPreferences;
import widgetmodel.WidgetComponent;

public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // getAction can return null, so it is checked before equals; any other action leaves the
        // receiver doing nothing.
        if (action != null && action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            List<WidgetComponent> componentNames = new ContextProvider().getWidgetComponents(context);
            // A null or empty component list skips the manager, the preferences and the commit
            // altogether.
            if (componentNames != null && componentNames.size() > 0) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                SharedPreferences prefs = AppPreferences.getPreferences(context);

                SharedPreferences.Editor editor = prefs.edit();

                int numComponents = componentNames.size();
                for (int c = 0; c < numComponents; c++) {
                    ComponentName componentName = componentNames.get(c).getComponentName();
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

                    for (int j = 0; j < appWidgetIds.length; j++) {
                        // Example: widget id 12 gives the key appwidget12_color_migrated.
                        String migrate = String.format("appwidget%d_color_migrated", appWidgetIds[j]);
                    }
                }

                // commit writes synchronously, once for all components and widgets together.
                editor.commit();
            }
        }
    }
}
