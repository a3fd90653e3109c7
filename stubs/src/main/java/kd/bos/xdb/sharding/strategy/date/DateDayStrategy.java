// Stand-in for the XDB day strategy: one shard per calendar day.
package kd.bos.xdb.sharding.strategy.date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: the date as yyyyMMdd (2026-03-05 -> 20260305).
public class DateDayStrategy extends AbstractShardingStrategy {
    @Override
    protected long index(Object[] values) {
        return dateNumber(values[0], "yyyyMMdd");
    }
}
