// Stand-in for the XDB long-value strategy: the value itself is the shard index.
package kd.bos.xdb.sharding.strategy.value;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: the long value itself (7 -> 7).
public class LongValueStrategy extends AbstractShardingStrategy {
    @Override
    protected long index(Object[] values) {
        return toLong(values[0]);
    }
}
