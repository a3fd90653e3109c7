// Stand-in for the XDB main table config: root of a config tree; it owns the index route and knows its child configs.
package kd.bos.xdb.sharding.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.ShardingStrategy;

public class MainTableConfig extends ShardingConfig {
    private final List<ShardingConfig> children = new CopyOnWriteArrayList<>();

    public MainTableConfig(String entitynumber, String name, String table, ShardingStrategy strategy,
            String[] shardingFields, ShardingOptions options) {
        super(entitynumber, name, table, strategy, shardingFields, options);
        options.indexRoute = new IndexRoute(this);
        ((AbstractShardingStrategy) strategy).setRootConfig(this);
    }

    /** Every child config created below this root, in creation order. */
    public List<ShardingConfig> getChildren() {
        return children;
    }

    @Override
    MainTableConfig root() {
        return this;
    }

    @Override
    public int getLevel() {
        return 0;
    }
}
