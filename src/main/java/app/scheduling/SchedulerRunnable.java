/*
 * Runnable whose run branches on the mode fixed at construction: mode 0 throws a
 * NullPointerException, and any other mode reads a static field of the alarm scheduler receiver
 * and returns.
 */
package app.scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class SchedulerRunnable implements Runnable {
    public final int mode;

    public SchedulerRunnable(int mode) {
        this.mode = mode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                throw null;
            default: {
                int value = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            }
        }
    }
}
