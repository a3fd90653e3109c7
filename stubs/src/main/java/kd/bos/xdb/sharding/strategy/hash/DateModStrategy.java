// Stand-in for the XDB date-mod strategy: the date, formatted with a pattern, taken as a number modulo mod.
package kd.bos.xdb.sharding.strategy.hash;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: (digits of the date formatted with the pattern) % mod (yyyy-MM-dd, 3: 2026-03-05 -> 20260305 % 3 = 2).
public class DateModStrategy extends AbstractShardingStrategy {
    private final String pattern;
    private final int mod;

    public DateModStrategy(String pattern, int mod) {
        this.pattern = pattern;
        this.mod = mod;
    }

    @Override
    protected long index(Object[] values) {
        return dateNumber(values[0], pattern) % mod;
    }
}
