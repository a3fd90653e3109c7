// Stand-in for the platform's cluster sharding manager: on this one node it sets pause flags, hands out rw marks and reloads configs.
package kd.bos.db.sharding;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.XDBConfig;

public class ShardingManager {
    private static final ShardingManager INSTANCE = new ShardingManager();

    private final AtomicLong seq = new AtomicLong();

    public static ShardingManager get() {
        return INSTANCE;
    }

    public void notifyLimitTaskPaused(boolean paused, String mainTable) {
        ShardTaskRuntime.get().setTaskPaused(paused, mainTable);
    }

    /** Issues a new rw mark for the table: reason#time#counter. */
    public String notifyLimitTableRW(String table, boolean limit, String reason) {
        return reason + "#" + System.currentTimeMillis() + "#" + seq.incrementAndGet();
    }

    public void notifyReloadShardingConfig(String entityNumber) {
        XDBConfig.getShardingConfigProvider().reload(entityNumber);
    }
}
