// Stand-in for the platform's sharding runtime: this node's table read/write flags and the config-loaded flag, in memory.
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.xdb.sharding.tablerw.DBAnyRWContext;

public class DBShardingRuntime {
    private static final DBShardingRuntime INSTANCE = new DBShardingRuntime();

    private final AtomicBoolean configLoaded = new AtomicBoolean();
    /** table (lower case) -> {readable, writable} on this node. */
    private final Map<String, boolean[]> tableRW = new ConcurrentHashMap<>();

    public static DBShardingRuntime get() {
        return INSTANCE;
    }

    public AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    public void setTableRWAtCurrentNode(boolean readable, boolean writable, String table) {
        tableRW.put(table.toLowerCase(), new boolean[]{readable, writable});
    }

    /** Lets the current thread read and write every table until the context closes. */
    public DBAnyRWContext setupThreadDBAnyRWContext() {
        return new DBAnyRWContext();
    }
}
