package kd.bos.xdb.mservice;

/**
 * Marks the current thread as syncing an entity's tables, so that a sync triggered by that work
 * returns at once.
 */
public class SyncEntityTableContext implements AutoCloseable {

    private static final ThreadLocal<SyncEntityTableContext> current = new ThreadLocal<>();

    private final SyncEntityTableContext previous = current.get();

    /**
     * The context open on this thread, or null.
     */
    public static SyncEntityTableContext get() {
        return current.get();
    }

    public static SyncEntityTableContext create() {
        SyncEntityTableContext ctx = new SyncEntityTableContext();
        current.set(ctx);
        return ctx;
    }

    @Override
    public void close() {
        if (previous == null) {
            current.remove();
        } else {
            current.set(previous);
        }
    }
}
