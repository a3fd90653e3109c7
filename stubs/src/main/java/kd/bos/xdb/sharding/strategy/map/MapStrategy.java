// Stand-in for the XDB map strategy: one value mapper per sharding field; the groups combine into one index.
package kd.bos.xdb.sharding.strategy.map;

import java.util.HashMap;
import java.util.Map;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.map.mapper.HashModMapper;
import kd.bos.xdb.sharding.strategy.map.mapper.ValueMapper;

// Index rule: value i goes through mapper i to group g_i; index = ((g_0 * mod_1 + g_1) * mod_2 + g_2) ...
// (one field: index = its group). Parameters: mapper=hashmod[,hashmod...] (one per sharding field, default
// one hashmod), mod=4[,3...] (per mapper, the last repeats, default 3), extra.<value>=<group> (every mapper
// sends that value, by its text, to that group).
public class MapStrategy extends AbstractShardingStrategy {
    private final ValueMapper[] mappers;

    public MapStrategy(Map<String, String> params) {
        String[] names = params.getOrDefault("mapper", "hashmod").split(",");
        String[] mods = params.getOrDefault("mod", "3").split(",");
        Map<String, Integer> extra = new HashMap<>();
        params.forEach((k, v) -> {
            if (k.startsWith("extra.")) {
                extra.put(k.substring(6), Integer.parseInt(v.trim()));
            }
        });
        mappers = new ValueMapper[names.length];
        for (int i = 0; i < names.length; i++) {
            if (!"hashmod".equalsIgnoreCase(names[i].trim())) {
                throw new IllegalArgumentException("Unknown MapStrategy mapper: " + names[i]);
            }
            mappers[i] = new HashModMapper(Integer.parseInt(mods[Math.min(i, mods.length - 1)].trim()), extra);
        }
    }

    public ValueMapper[] getValueMappers() {
        return mappers;
    }

    @Override
    protected long index(Object[] values) {
        long index = 0;
        for (int i = 0; i < mappers.length && i < values.length; i++) {
            index = index * mappers[i].getMod() + mappers[i].map(values[i]);
        }
        return index;
    }
}
