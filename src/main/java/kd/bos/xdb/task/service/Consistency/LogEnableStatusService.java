/*
 * Runs the step that enables a sharding task's logical status only once every cluster has
 * confirmed it. doSharding loads the shard config for the entity and passes its rwmark to
 * clusterTableRWConfirm. If the returned notifier reports that not all clusters confirmed, it sets
 * the task to a warning status, logs, and returns true. Otherwise it returns false.
 */
package kd.bos.xdb.task.service.Consistency;

import java.text.MessageFormat;

import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.xdb.XDBManagerUtil;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.repository.ShardConfigRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.service.ShardingTaskServiceAbst;

/**
 * 允许逻辑库的服务
 */
public final class LogEnableStatusService extends ShardingTaskServiceAbst implements ClusterTableRWConfirm {

    public LogEnableStatusService(ShardTaskEntity taskEntity, Configuration configuration) {
        super(taskEntity, configuration, ShardTaskNodeEnum.LOGSTATUSENABLE);
    }

    /* @return boolean:
     * @Description: 集群未全部确认时置为警告状态并返回 true，否则返回 false
     */
    public boolean doSharding() throws Exception {
        // 一致性回调：更新完所有集群的逻辑状态，才会继续
        ShardConfigEntity configEntity = ShardConfigRepository.get().loadConfig(configuration.getEntitynumber());
        // The entity's rwmark from the freshly loaded shard config is what the clusters are asked
        // to confirm.
        ZKWatichConfirmNotifier confirmNotifier = clusterTableRWConfirm(configuration.getEntitynumber(), configEntity.getRwmark());
        if (!confirmNotifier.isConfirmAll()) {
            setTaskWarningstatus(taskEntity, confirmNotifier, mainProgress);
            XDBManagerUtil.logInfo(MessageFormat.format("ShardTaskMovingHandler LogEnableStatusService warn, entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));
            return true;
        }
        // 没返回，表示执行完成
        return false;
    }
}
