// Stand-in for the platform's "do not load sharding configs" thread scope: while open, DB.isSharded answers false.
package kd.bos.db.sharding;

public class SkipLoadShardingConfigContext implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private SkipLoadShardingConfigContext() {
        DEPTH.get()[0]++;
    }

    public static SkipLoadShardingConfigContext create() {
        return new SkipLoadShardingConfigContext();
    }

    /** Glue for DB: true while a context is open on this thread. */
    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }

    @Override
    public void close() {
        DEPTH.get()[0]--;
    }
}
