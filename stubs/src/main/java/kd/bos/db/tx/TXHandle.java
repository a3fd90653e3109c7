// Stand-in for the platform's transaction handle: no transaction (autocommit); close() restores the thread's previous scope tag.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private final String previous = CURRENT.get();

    TXHandle(String tag) {
        CURRENT.set(tag);
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
