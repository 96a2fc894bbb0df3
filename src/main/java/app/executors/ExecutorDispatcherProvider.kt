/*
 * Turns a kind number into a coroutine dispatcher that runs on an Executor fetched from the
 * container passed to b. The kind is fixed at construction, so each instance always resolves the
 * same qualified Executor. The companion keeps one shared instance for each kind from 0 to 3.
 */
package app.executors

import a1.n_2
import kotlinx.coroutines.asCoroutineDispatcher
import v2.c_2
import v2.o_2
import java.util.concurrent.Executor

// Looks up the executor qualified by the annotation chosen by [kind] and wraps it as a coroutine dispatcher.
class ExecutorDispatcherProvider(@JvmField val kind: Int) : c_2 {
    /**
     * Any kind other than 0, 1 or 2 falls to the last branch. A lookup result that is not an
     * Executor, null included, makes the cast throw.
     */
    override fun b(container: n_2): Any = when (kind) {
        0 -> (container.e(o_2(u2.a_2::class.java, Executor::class.java)) as Executor).asCoroutineDispatcher()
        1 -> (container.e(o_2(u2.c_2::class.java, Executor::class.java)) as Executor).asCoroutineDispatcher()
        2 -> (container.e(o_2(u2.b_2::class.java, Executor::class.java)) as Executor).asCoroutineDispatcher()
        else -> (container.e(o_2(u2.d_2::class.java, Executor::class.java)) as Executor).asCoroutineDispatcher()
    }

    companion object {
        @JvmField
        val DEFAULT: ExecutorDispatcherProvider = ExecutorDispatcherProvider(0)
        @JvmField
        val IO: ExecutorDispatcherProvider = ExecutorDispatcherProvider(1)
        @JvmField
        val BLOCKING: ExecutorDispatcherProvider = ExecutorDispatcherProvider(2)
        @JvmField
        val LIGHTWEIGHT: ExecutorDispatcherProvider = ExecutorDispatcherProvider(3)
    }
}
