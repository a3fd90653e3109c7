// Stand-in for the platform's sharding config loader SPI: the provider finds the module's implementation with ServiceLoader.
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.sharding.config.ShardingConfig;

public interface ShardConfigLoader {
    Set<ShardingConfig> loadAll();

    Set<ShardingConfig> load(String entityName);

    String getEntityMainTable(String entityName);

    void runWithDBAccessible(Runnable r, RequestContextInfo rci);
}
