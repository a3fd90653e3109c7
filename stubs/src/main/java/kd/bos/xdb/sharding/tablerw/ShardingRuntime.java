// Stand-in for the XDB sharding runtime: per-table, per-shard-index read/write flags of this node, in memory.
package kd.bos.xdb.sharding.tablerw;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShardingRuntime {
    private final Map<String, Map<Long, boolean[]>> rw = new ConcurrentHashMap<>();

    public void setTableRWAtCurrentNode(boolean readable, boolean writable, String table, List<Long> shardIndexes) {
        Map<Long, boolean[]> m = rw.computeIfAbsent(table.toLowerCase(), k -> new ConcurrentHashMap<>());
        for (Long i : shardIndexes) {
            m.put(i, new boolean[] { readable, writable });
        }
    }

    public void removeTableRWAtCurrentNode(String table, List<Long> shardIndexes) {
        Map<Long, boolean[]> m = rw.get(table.toLowerCase());
        if (m != null) {
            m.keySet().removeAll(shardIndexes);
        }
    }
}
