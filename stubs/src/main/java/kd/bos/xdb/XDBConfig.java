// Stand-in for the XDB engine's global config: one shared mutable instance, the table manager, config provider and runtime.
package kd.bos.xdb;

import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.tablerw.ShardingRuntime;
import kd.bos.xdb.tablemanager.TableManager;

public class XDBConfig {
    private static final XDBConfig INSTANCE = new XDBConfig();
    private static final ShardingConfigProvider PROVIDER = new ShardingConfigProvider();
    private static final ShardingRuntime RUNTIME = new ShardingRuntime();

    private volatile int queryTimeoutSeconds = 60;

    public static XDBConfig get() {
        return INSTANCE;
    }

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int seconds) {
        this.queryTimeoutSeconds = seconds;
    }

    public static TableManager getTableManager() {
        return TableManager.get();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return PROVIDER;
    }

    public static ShardingRuntime getShardingRuntime() {
        return RUNTIME;
    }
}
