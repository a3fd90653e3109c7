// Stand-in for the platform's cluster sharding manager: on this one node it sets pause flags, hands out rw marks and reloads configs.
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.xdb.XDBConfig;

public class ShardingManager {
    private static final ShardingManager INSTANCE = new ShardingManager();

    private final AtomicLong seq = new AtomicLong();
    /** table (lower case) -> latest rw mark issued on this node. */
    private final Map<String, String> rwMarks = new ConcurrentHashMap<>();

    public static ShardingManager get() {
        return INSTANCE;
    }

    public void notifyLimitTaskPaused(boolean paused, String mainTable) {
        ShardTaskRuntime.get().setTaskPaused(paused, mainTable);
    }

    /** Issues and records a new rw mark for the table: reason#time#counter. */
    public String notifyLimitTableRW(String table, boolean limit, String reason) {
        String mark = reason + "#" + System.currentTimeMillis() + "#" + seq.incrementAndGet();
        rwMarks.put(table.toLowerCase(), mark);
        return mark;
    }

    public void notifyReloadShardingConfig(String entityNumber) {
        XDBConfig.getShardingConfigProvider().reload(entityNumber);
    }
}
