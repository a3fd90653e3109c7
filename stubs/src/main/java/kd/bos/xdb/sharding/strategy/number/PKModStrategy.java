// Stand-in for the XDB number-mod strategy: the long value modulo mod.
package kd.bos.xdb.sharding.strategy.number;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: abs(long value) % mod (mod 3: 10 -> 1).
public class PKModStrategy extends AbstractShardingStrategy {
    private final int mod;

    public PKModStrategy(int mod) {
        this.mod = mod;
    }

    @Override
    protected long index(Object[] values) {
        return Math.abs(toLong(values[0]) % mod);
    }
}
