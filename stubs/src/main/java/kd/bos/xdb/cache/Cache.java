// Stand-in for the XDB executor cache: the thread's cache scope, open until closed.
package kd.bos.xdb.cache;

public class Cache implements AutoCloseable {
    private static final ThreadLocal<Cache> CURRENT = new ThreadLocal<>();
    private final Cache previous = CURRENT.get();

    Cache() {
        CURRENT.set(this);
    }

    @Override
    public void close() {
        CURRENT.set(previous);
    }
}
