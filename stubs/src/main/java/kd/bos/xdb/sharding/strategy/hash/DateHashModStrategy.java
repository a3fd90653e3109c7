// Stand-in for the XDB date-hash strategy: the hash of the date text formatted with a pattern, modulo mod.
package kd.bos.xdb.sharding.strategy.hash;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: HashCodeUtil hash of the date formatted with the pattern (e.g. "2026-03-05") % mod.
public class DateHashModStrategy extends AbstractShardingStrategy {
    private final String pattern;
    private final int mod;

    public DateHashModStrategy(String pattern, int mod) {
        this.pattern = pattern;
        this.mod = mod;
    }

    @Override
    protected long index(Object[] values) {
        return hashMod(format(values[0], pattern), mod);
    }
}
