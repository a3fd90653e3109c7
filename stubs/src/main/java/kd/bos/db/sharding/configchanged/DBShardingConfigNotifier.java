// Stand-in for the platform's config-changed broadcast: on this one node it drops the entity's cached sharding configs.
package kd.bos.db.sharding.configchanged;

import kd.bos.xdb.XDBConfig;

public class DBShardingConfigNotifier {
    public static void fireReloadShardingConfig(String entityNumber) {
        XDBConfig.getShardingConfigProvider().reload(entityNumber);
    }
}
