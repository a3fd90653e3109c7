// Stand-in for the XDB month strategy: one shard per calendar month.
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: the date as yyyyMM (2026-03-05 -> 202603).
public class DateMonthSrategy extends AbstractShardingStrategy {
    @Override
    protected long index(Object[] values) {
        return dateNumber(values[0], "yyyyMM");
    }
}
