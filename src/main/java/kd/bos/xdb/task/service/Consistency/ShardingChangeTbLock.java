package kd.bos.xdb.task.service.Consistency;

import kd.bos.db.sharding.ShardingManager;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardArchiStatusEnum;
import kd.bos.xdb.enums.ShardConfigStatusEnum;
import kd.bos.xdb.enums.ShardFastIndexStatusEnum;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.repository.ShardArchiRepository;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.repository.ShardFastIndexConfigRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;

/**
 * First link of every chain: limits reading and writing of the entity's tables on all clusters
 * while the data changes. The log-based enable keeps them open (its move does not block requests).
 * It also moves the config (and the fast-index or archive plan) into the status that the later
 * nodes move on from: ENABLING, ENABLING_LOG, DISANLING, MOVEINDEX, ARCHIVEMOVE or UNARCHIVEMOVE.
 */
public final class ShardingChangeTbLock extends ShardingTaskServiceAbst implements ClusterTableRWConfirm {

    public ShardingChangeTbLock(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.CLUSTERTBLOCK);
    }

    @Override
    public boolean doSharding() throws Exception {
        ShardConfigRepository configs = ShardConfigRepository.get();
        long configId = configuration.getConfigEntity().getId();
        switch (taskEntity.getTasktype()) {
            case SHARDENABLE:
                configs.setConfigstatus(configId, ShardConfigStatusEnum.DISABLE, ShardConfigStatusEnum.ENABLING);
                break;
            case SHARDENABLE_LOG:
                configs.setConfigstatus(configId, ShardConfigStatusEnum.DISABLE, ShardConfigStatusEnum.ENABLING_LOG);
                break;
            case SHARDDISABLE:
                configs.setConfigstatus(configId, ShardConfigStatusEnum.ENABLE, ShardConfigStatusEnum.DISANLING);
                break;
            case MOVEINDEX:
                configs.setConfigstatus(configuration.getShardFastIndexConfigEntity().getConfigId(), ShardConfigStatusEnum.ENABLE, ShardConfigStatusEnum.MOVEINDEX);
                ShardFastIndexConfigRepository.get().setFastIndexConfigStatus(configuration.getShardFastIndexConfigEntity().getId(),
                        ShardFastIndexStatusEnum.CONFIGURABLE, ShardFastIndexStatusEnum.ENABLING);
                break;
            default:
                configs.setConfigstatus(configuration.getArchiEntity().getConfigId(), ShardConfigStatusEnum.ENABLE,
                        taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDARCHIVE ? ShardConfigStatusEnum.ARCHIVEMOVE : ShardConfigStatusEnum.UNARCHIVEMOVE);
                ShardArchiRepository.get().setShardArchiStatus(configuration.getArchiEntity().getId(), ShardArchiStatusEnum.CONFIGURABLE, ShardArchiStatusEnum.ENABLING);
        }
        // Every node loads the config again, so the new status limits the tables (and, for the
        // archive moves, the moving shard indexes) while the node after this one runs.
        ShardingManager.get().notifyReloadShardingConfig(taskEntity.getEntitynumber());
        return changeTableRW(taskEntity, configuration, mainProgress,
                taskEntity.getTasktype() == ShardTaskTypeEnum.SHARDENABLE_LOG, "clustertblock");
    }
}
