// Stand-in for the XDB map-strategy index map: every shard table a MapStrategy table can route to, with its index.
package kd.bos.xdb.sharding.strategy.map;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.map.mapper.HashModMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;
import kd.bos.xdb.tablemanager.TableName;

public class ShardingIndexMap {
    private final Map<String, Long> globalIndexMap;

    private ShardingIndexMap(Map<String, Long> globalIndexMap) {
        this.globalIndexMap = globalIndexMap;
    }

    /** Null unless the table has a config with a MapStrategy. */
    public static ShardingIndexMap get(String table) {
        ShardingConfig c = XDBConfig.getShardingConfigProvider().getConfig(table);
        if (c == null || !(c.getShardingStrategy() instanceof MapStrategy)) {
            return null;
        }
        TreeSet<Long> indexes = new TreeSet<>();
        indexes.add(0L);
        for (ValueMapper m : ((MapStrategy) c.getShardingStrategy()).getValueMappers()) {
            TreeSet<Long> groups = new TreeSet<>();
            for (long g = 0; g < m.getMod(); g++) {
                groups.add(g);
            }
            ((HashModMapper) m).getExtraMap().values().forEach(g -> groups.add((long) g));
            TreeSet<Long> next = new TreeSet<>();
            for (long i : indexes) {
                for (long g : groups) {
                    next.add(i * m.getMod() + g);
                }
            }
            indexes = next;
        }
        Map<String, Long> map = new LinkedHashMap<>();
        TableName name = TableName.of(c.getTable());
        for (long i : indexes) {
            map.put(name.getShardingTable(i), i);
        }
        return new ShardingIndexMap(map);
    }

    /** Physical shard table name to its index. */
    public Map<String, Long> getGlobalIndexMap() {
        return globalIndexMap;
    }
}
