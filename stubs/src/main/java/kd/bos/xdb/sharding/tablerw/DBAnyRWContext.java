// Stand-in for the XDB "read/write any table" thread scope: counts open scopes on the thread, close() leaves one.
package kd.bos.xdb.sharding.tablerw;

public class DBAnyRWContext implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public DBAnyRWContext() {
        DEPTH.get()[0]++;
    }

    @Override
    public void close() {
        DEPTH.get()[0]--;
    }
}
