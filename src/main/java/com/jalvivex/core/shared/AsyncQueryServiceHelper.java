/*
 * Drains the shared static priority queue on the service's worker thread while holding the queue's
 * lock, passing each item to IteratorHelper.processNext in priority order; the Intent itself is
 * never read.
 */
package com.jalvivex.core.shared;

import android.app.IntentService;
import android.content.Intent;

import java.util.PriorityQueue;

import helpers.IteratorHelper;

public class AsyncQueryServiceHelper extends IntentService {
    public static final PriorityQueue pendingQueries = new PriorityQueue<>();

    public AsyncQueryServiceHelper() {
        super("AsyncQueryServiceHelper");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        synchronized (pendingQueries) {
            while (pendingQueries.size() != 0) {
                // With one item left it is processed before it is removed, so the queue stays
                // non-empty until that last item is done.
                if (pendingQueries.size() == 1) {
                    IteratorHelper.processNext(pendingQueries.peek());
                    pendingQueries.poll();
                } else {
                    IteratorHelper.processNext(pendingQueries.poll());
                }
            }
        }
    }
}
