// Stand-in for the XDB sharding config provider: loads configs per entity through the ShardConfigLoader service, caches them.
package kd.bos.xdb.sharding.config;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.sharding.ShardConfigLoader;

public class ShardingConfigProvider {
    private final Map<String, Set<ShardingConfig>> byEntity = new ConcurrentHashMap<>();
    private volatile Set<ShardingConfig> all;
    private volatile ShardConfigLoader loader;
    /** Set while this thread loads, so a lookup made by the loader itself does not load again. */
    private final ThreadLocal<Boolean> loading = new ThreadLocal<>();

    /** The config of a physical table (main or child), or null. */
    public ShardingConfig getConfig(String table) {
        for (Set<ShardingConfig> s : byEntity.values()) {
            ShardingConfig c = find(s, table);
            if (c != null) {
                return c;
            }
        }
        Set<ShardingConfig> a = all;
        if (a == null) {
            a = load(null);
            if (a == null) {
                return null;
            }
            all = a;
        }
        // Hand out the entity's own cached tree, so configs added to it (addConfig) share their parents.
        ShardingConfig c = find(a, table);
        ShardingConfig own = c == null ? null : find(configs(c.getEntitynumber()), table);
        return own != null ? own : c;
    }

    public MainTableConfig getConfigByEntity(String entityNumber) {
        for (ShardingConfig c : configs(entityNumber)) {
            if (c instanceof MainTableConfig) {
                return (MainTableConfig) c;
            }
        }
        return null;
    }

    /** The main config of the tree that holds the given table. */
    public MainTableConfig getMainConfig(String originalTableName) {
        ShardingConfig c = getConfig(originalTableName);
        return c == null ? null : c.root();
    }

    public void addConfig(ShardingConfig config) {
        configs(config.getEntitynumber()).add(config);
    }

    /** Drops the cached configs of the entity and the all-entities cache. */
    public void reload(String entityNumber) {
        byEntity.remove(entityNumber);
        all = null;
    }

    private Set<ShardingConfig> configs(String entityNumber) {
        Set<ShardingConfig> s = byEntity.get(entityNumber);
        if (s == null) {
            s = load(entityNumber);
            if (s == null) {
                return new CopyOnWriteArraySet<>();
            }
            Set<ShardingConfig> old = byEntity.putIfAbsent(entityNumber, s);
            s = old != null ? old : s;
        }
        return s;
    }

    /** Loads one entity's configs (all entities for null); null when called from inside a load. */
    private Set<ShardingConfig> load(String entityNumber) {
        if (loading.get() != null) {
            return null;
        }
        loading.set(Boolean.TRUE);
        try {
            if (loader == null) {
                loader = ServiceLoader.load(ShardConfigLoader.class).iterator().next();
            }
            if (entityNumber != null) {
                return new CopyOnWriteArraySet<>(loader.load(entityNumber));
            }
            Set<ShardingConfig> all = new CopyOnWriteArraySet<>(loader.loadAll());
            DBShardingRuntime.get().getConfigLoaded().set(true);
            return all;
        } finally {
            loading.remove();
        }
    }

    private static ShardingConfig find(Set<ShardingConfig> configs, String table) {
        for (ShardingConfig c : configs) {
            if (c.getTable().equalsIgnoreCase(table)) {
                return c;
            }
        }
        return null;
    }
}
