// Stand-in for the platform's archive module hook: syncing an entity's archive config drops its cached sharding configs.
package kd.bos.archive.entity;

import kd.bos.xdb.XDBConfig;

public class ArchiveDetailUpgradUtil {
    /** The archive routes are read from the RT table once per loaded config, so the reload makes the next lookup read them fresh. */
    public static void syncEntityArchiveConfig(String entityNumber) {
        XDBConfig.getShardingConfigProvider().reload(entityNumber);
    }
}
