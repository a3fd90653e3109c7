// Stand-in for the XDB sharding config of one table: entity, name, table, strategy, sharding fields and options; children hang off it.
package kd.bos.xdb.sharding.config;

import java.util.Arrays;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public abstract class ShardingConfig {
    private final String entitynumber;
    private final String name;
    private final String table;
    private final ShardingStrategy strategy;
    private final String[] shardingFields;
    private final ShardingOptions options;
    private volatile boolean enabled = true;

    ShardingConfig(String entitynumber, String name, String table, ShardingStrategy strategy, String[] shardingFields,
            ShardingOptions options) {
        this.entitynumber = entitynumber;
        this.name = name;
        this.table = table;
        this.strategy = strategy;
        this.shardingFields = Arrays.stream(shardingFields).map(f -> f.trim().toLowerCase()).toArray(String[]::new);
        this.options = options;
    }

    /** Creates a child config of parent, registered on the root main table config. */
    public static ShardingConfig childrenTable(String name, String table, String joinField, String parentField,
            ShardingConfig parent, boolean isMock) {
        return new ChildrenTableConfig(name, table, joinField, parentField, parent);
    }

    abstract MainTableConfig root();

    /** 0 for the main table, the depth below it for children. */
    public abstract int getLevel();

    public String getEntitynumber() {
        return entitynumber;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public ShardingStrategy getShardingStrategy() {
        return strategy;
    }

    public String[] getShardingFields() {
        return shardingFields;
    }

    public ShardingOptions getOptions() {
        return options;
    }

    /** A PK index table is kept when the strategy says index_pk or when fast indexes are defined. */
    public boolean isIndexPK() {
        IndexDefine[] defines = options.getIndexDefines();
        return ((AbstractShardingStrategy) strategy).isIndexPK() || defines != null && defines.length > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + ", " + table + "]";
    }
}
