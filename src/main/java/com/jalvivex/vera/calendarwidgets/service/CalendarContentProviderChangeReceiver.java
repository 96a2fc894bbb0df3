/*
 * Keeps home-screen widgets in step with calendar data. scheduleJob registers a JobScheduler job
 * with id 5000 that fires when the calendar provider's content changes. When the system runs it,
 * onStartJob schedules the job again and then sends an APPWIDGET_UPDATE broadcast to each widget
 * component with its current widget ids. hasPendingJob lets callers check whether that job is
 * already queued.
 */
package com.jalvivex.vera.calendarwidgets.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.jalvivex.calendar.common.debug.DebugLog;
import com.jalvivex.calendar.common.utils.DeviceUtils;
import com.jalvivex.vera.calendarwidgets.helper.AppWidgetHelper;

import java.util.List;

public class CalendarContentProviderChangeReceiver extends JobService {
    /**
     * Scans this app's pending jobs for id 5000, the id scheduleJob uses; the two must stay equal.
     */
    public static boolean hasPendingJob(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = js.getAllPendingJobs();
        for (JobInfo job : jobs) {
            if (job.getId() == 5000) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void scheduleJob(Context context) {
        // Below Oreo the method returns without scheduling anything.
        if (DeviceUtils.isOreoOrNewer()) {
            ComponentName componentName = new ComponentName(context, CalendarContentProviderChangeReceiver.class);

            final JobInfo.Builder builder = new JobInfo.Builder(5000, componentName);
            final Uri uriFake = Uri.parse("content://com.android.calendar/");

            // FLAG_NOTIFY_FOR_DESCENDANTS makes a change to any URI under the calendar content URI
            // trigger the job; the second trigger, with flags 0, watches only the exact root URI.
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));

            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(uriFake, 0));

            final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            js.schedule(builder.build());
        }
    }

    public static void sendWidgetUpdates(Context context) {

        List<ComponentName> componentNames = AppWidgetHelper.getWidgetComponents(context);
        if (componentNames != null && componentNames.size() > 0) {

            int numComponents = componentNames.size();
            for (int c = 0; c < numComponents; c++) {
                ComponentName componentName = componentNames.get(c);
                if (DebugLog.isDebug()) {
                    String message = "component===" + componentName.getClassName();
                }
                Intent refreshIntent = new Intent();
                refreshIntent.setComponent(componentName);
                refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Each broadcast is addressed explicitly to one component and carries that
                // provider's current widget ids, so only those widgets refresh.
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                        AppWidgetManager.getInstance(context).getAppWidgetIds(componentName));
                context.sendBroadcast(refreshIntent);

            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // A content-trigger job fires once per schedule, so it is scheduled again first to keep
        // watching for later changes.
        scheduleJob(this);
        DebugLog.isDebug();
        sendWidgetUpdates(this);
        // false tells the system all work finished on this thread, so no jobFinished call is
        // needed.
        return false;
    }

    @Override
    public synchronized boolean onStopJob(JobParameters params) {
        // false asks the system not to retry the stopped run; onStartJob has already re-registered
        // the job.
        return false;
    }
}
