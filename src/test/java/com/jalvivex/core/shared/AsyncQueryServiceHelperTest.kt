/*
 * Checks that one intent to the query service runs every queued query, lowest priority first, and
 * leaves the shared queue empty. The queued test queries are added out of order, and each one
 * records its priority when it runs.
 */
package com.jalvivex.core.shared

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AsyncQueryServiceHelperTest {
    /**
     * Ordering by priority puts the smallest value at the priority queue's head, so queries added
     * as 3, 1, 2 run as 1, 2, 3.
     */
    private class Query(val priority: Int, val done: MutableList<Int>) : Runnable, Comparable<Query> {
        override fun run() { done.add(priority) }
        override fun compareTo(other: Query) = priority.compareTo(other.priority)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun runsEveryQueuedQueryInPriorityOrder() {
        val done = mutableListOf<Int>()
        // The cast lets the test add its own queries to the service's shared queue.
        val queue = AsyncQueryServiceHelper.pendingQueries as java.util.PriorityQueue<Any>
        listOf(3, 1, 2).forEach { queue.add(Query(it, done)) }

        val service = Robolectric.buildService(AsyncQueryServiceHelper::class.java).create().get()
        service.onHandleIntent(Intent(RuntimeEnvironment.getApplication(), AsyncQueryServiceHelper::class.java))

        // The last query, alone in the queue, runs as well and leaves it empty.
        assertEquals(listOf(1, 2, 3), done)
        assertTrue(queue.isEmpty())
    }
}
