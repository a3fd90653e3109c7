// Stand-in for the XDB hash-mod value mapper: an extra mapping by the value's text, else hash % mod.
package kd.bos.xdb.sharding.strategy.map.mapper;

import java.util.Map;

import kd.bos.xdb.util.HashCodeUtil;

public class HashModMapper implements ValueMapper {
    private final int mod;
    private final Map<String, Integer> extraMap;

    public HashModMapper(int mod, Map<String, Integer> extraMap) {
        this.mod = mod;
        this.extraMap = extraMap;
    }

    @Override
    public int map(Object value) {
        Integer g = extraMap.get(String.valueOf(value));
        return g != null ? g : HashCodeUtil.getHashCodeSingle(value) % mod;
    }

    public boolean hasExtra() {
        return !extraMap.isEmpty();
    }

    @Override
    public int getMod() {
        return mod;
    }

    public Map<String, Integer> getExtraMap() {
        return extraMap;
    }
}
