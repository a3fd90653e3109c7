// Stand-in for the platform's data-sync exclusion scope: marks the thread's writes as not to be synced while open.
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {
    private static final ThreadLocal<DtsExcludeSyncContext> CURRENT = new ThreadLocal<>();
    private final DtsExcludeSyncContext previous = CURRENT.get();

    private DtsExcludeSyncContext() {
        CURRENT.set(this);
    }

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
