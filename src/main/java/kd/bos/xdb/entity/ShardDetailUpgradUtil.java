package kd.bos.xdb.entity;

import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * The shard-detail upgrade (per-table detail rows kept by the platform's management app). This
 * module keeps no detail table, so the upgrade counts as done only when the host says so with the
 * system property xdb.shard.detail.upgraded=true.
 */
public class ShardDetailUpgradUtil {

    public static boolean isUpgraded() {
        return Boolean.getBoolean("xdb.shard.detail.upgraded");
    }

    /**
     * Records the privacy table that now shares the entity's sharding.
     */
    public static void initPrivacyShardingDeatil(ShardConfigEntity configEntity, ShardingConfig privacyConfig) {
        XDBManagerUtil.logInfo("Sharding detail of " + configEntity.getEntitynumber() + ": privacy table " + privacyConfig.getTable()
                + " (" + privacyConfig.getName() + ")");
    }
}
