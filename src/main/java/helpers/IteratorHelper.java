package helpers;

/**
 * Runs the pending queries that AsyncQueryServiceHelper takes off its queue.
 */
public final class IteratorHelper {
    private IteratorHelper() {}

    /** Runs one queued query; each is queued as a Runnable. */
    public static void processNext(Object query) {
        ((Runnable) query).run();
    }
}
