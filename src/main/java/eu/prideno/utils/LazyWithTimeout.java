package eu.prideno.utils;

/**
 * Loads a value lazily and keeps it cached until
 * the timeout period limit is reached and refershed.
 * @param <T> Any type
 */
public class LazyWithTimeout<T> {

    /**
     * Reload item if supplied more than X milliseconds ago.
     */
    private final int timeoutMs;

    /**
     * Supplier of item.
     */
    private final RuntimeSupplier<T> supplier;

    /**
     * Last time supplied.
     */
    private long lastSupplied;

    /**
     * Item supplied.
     */
    private T item;

    /**
     * Default constructor.
     *
     * @param timeoutMs Reload item if supplied more than X milliseconds ago.
     * @param supplier Supplier of the item.
     */
    public LazyWithTimeout(int timeoutMs, RuntimeSupplier<T> supplier) {
        this.timeoutMs = timeoutMs;
        this.supplier = supplier;
    }

    /**
     * Get or create item.
     *
     * @return The cached or freshly supplied item.
     */
    public synchronized T get() {
        // A null item always triggers a reload, so a supplier that returns null runs on every
        // call. With timeoutMs 1000 and lastSupplied 5000, reloads start at 6001. The supplier
        // runs while the lock is held, so concurrent callers wait.
        if (item == null || lastSupplied + timeoutMs < System.currentTimeMillis()) {
            try {
                item = supplier.get();
            } catch (Exception ex) {
                // The old value is dropped on failure, so the next get retries instead of serving
                // it.
                item = null;
                throw new RuntimeException("Error while executing lazy supplier", ex);
            }
            lastSupplied = System.currentTimeMillis();
        }
        return item;
    }
    
    /**
     * Sets the last supply time to zero so that
     * at the next invocation of get the supplier
     * is triggered.
     */
    public synchronized void invalidate() {
        // The item is kept, but with lastSupplied at 0 it counts as expired on the next get.
        this.lastSupplied = 0;
    }
    
}
