package kd.bos.xdb.task.service.Consistency;

import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;

/**
 * First link of every chain: limits reading and writing of the entity's tables on all clusters
 * while the data changes. The log-based enable keeps them open (its move does not block requests).
 */
public final class ShardingChangeTbLock extends ShardingTaskServiceAbst implements ClusterTableRWConfirm {

    public ShardingChangeTbLock(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.CLUSTERTBLOCK);
    }

    @Override
    public boolean doSharding() throws Exception {
        return changeTableRW(taskEntity, configuration, mainProgress,
                taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE_LOG, "clustertblock");
    }
}
