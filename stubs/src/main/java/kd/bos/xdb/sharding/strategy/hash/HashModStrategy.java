// Stand-in for the XDB hash-mod strategy: parameter "mod" (default 3) from the strategy's property map.
package kd.bos.xdb.sharding.strategy.hash;

import java.util.Map;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

// Index rule: HashCodeUtil hash of the first sharding value % mod (numbers hash by their long value).
public class HashModStrategy extends AbstractShardingStrategy {
    private final int mod;

    public HashModStrategy(Map<String, String> params) {
        this.mod = Integer.parseInt(params.getOrDefault("mod", "3").trim());
    }

    @Override
    protected long index(Object[] values) {
        return hashMod(values[0], mod);
    }
}
