// Stand-in for the XDB ID-sequence strategy: shards by the create time encoded in a generated id.
package kd.bos.xdb.sharding.strategy.id;

import kd.bos.id.ID;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: digits of ID.getCreateTime(id) formatted with the pattern (default yyyy-MM: March 2026 -> 202603).
public class IDSequenceStrategy extends AbstractShardingStrategy {
    private final String pattern;

    public IDSequenceStrategy(String pattern) {
        this.pattern = pattern;
    }

    @Override
    protected long index(Object[] values) {
        return dateNumber(ID.getCreateTime(toLong(values[0])), pattern);
    }
}
