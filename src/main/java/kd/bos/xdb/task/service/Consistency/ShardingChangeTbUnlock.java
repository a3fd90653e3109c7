package kd.bos.xdb.task.service.Consistency;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;

/**
 * Last link of every chain: frees reading and writing of the entity's tables on all clusters.
 * Returning false here makes the base class mark the task successful.
 */
public final class ShardingChangeTbUnlock extends ShardingTaskServiceAbst implements ClusterTableRWConfirm {

    public ShardingChangeTbUnlock(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.CLUSTERTBUNLOCK);
    }

    @Override
    public boolean doSharding() throws Exception {
        return changeTableRW(taskEntity, configuration, mainProgress, true, "clustertbunlock");
    }
}
