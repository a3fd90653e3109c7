// Stand-in for the XDB mod-hash strategy: hash modulo mod; date values are hashed as their text in a pattern.
package kd.bos.xdb.sharding.strategy.hash;

import java.time.temporal.Temporal;
import java.util.Date;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: HashCodeUtil hash of the first value % mod; a date value is first formatted with the pattern (default yyyy-MM-dd).
public class ModHashStrategy extends AbstractShardingStrategy {
    private final int mod;
    private final String pattern;

    public ModHashStrategy(int mod) {
        this(mod, "yyyy-MM-dd");
    }

    public ModHashStrategy(int mod, String pattern) {
        this.mod = mod;
        this.pattern = pattern;
    }

    @Override
    protected long index(Object[] values) {
        Object v = values[0];
        return hashMod(v instanceof Date || v instanceof Temporal ? format(v, pattern) : v, mod);
    }
}
