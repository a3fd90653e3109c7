// Stand-in for the platform's metadata sharding helper: table groups added to an entity at run time (none in this host).
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.sharding.config.ShardingConfig;

public class ShardingUtil {
    /** Entity files declare every table group, so no runtime group is added; a new mutable list. */
    public static List<ShardingConfig> getGroupTableShardingConfigsInEntityByNumber(String entityNumber, List configs, boolean isMock) {
        return new ArrayList<>();
    }
}
