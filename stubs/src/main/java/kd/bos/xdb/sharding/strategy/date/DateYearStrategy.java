// Stand-in for the XDB year strategy: one shard per calendar year.
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: the date's year yyyy (2026-03-05 -> 2026).
public class DateYearStrategy extends AbstractShardingStrategy {
    @Override
    protected long index(Object[] values) {
        return dateNumber(values[0], "yyyy");
    }
}
