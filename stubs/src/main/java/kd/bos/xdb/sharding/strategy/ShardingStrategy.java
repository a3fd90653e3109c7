// Stand-in for the XDB sharding strategy type: a strategy makes sure its tables are ready before data moves.
package kd.bos.xdb.sharding.strategy;

public interface ShardingStrategy {
    void ensureTableInited();
}
