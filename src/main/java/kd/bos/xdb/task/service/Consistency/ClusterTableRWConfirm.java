package kd.bos.xdb.task.service.Consistency;

import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.xdb.entity.ShardTaskEntity;
import kd.bos.xdb.repository.ShardTaskRepository;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.task.progress.MainProgress;

/**
 * Cluster-wide read/write changes of a task's tables: a new rw mark is sent to every cluster, and
 * the step goes on only when all of them confirmed it.
 */
public interface ClusterTableRWConfirm {

    default ZKWatichConfirmNotifier clusterTableRWConfirm(String entitynumber, String rwmark) {
        return new ZKWatichConfirmNotifier(entitynumber, rwmark);
    }

    /**
     * Leaves the task in warning status at its current node, so a later run confirms again.
     */
    default void setTaskWarningstatus(ShardTaskEntity task, ZKWatichConfirmNotifier notifier, MainProgress mp) {
        ShardTaskRepository.get().setTaskWarningstatus(task.getId(), task.getTasknode());
        mp.setProgressDesc_1("Not every cluster confirmed the table read/write change of " + task.getEntitynumber());
        mp.store(true);
    }

    /**
     * Limits (rw=false) or frees (rw=true) reading and writing of the main table on every
     * cluster. Returns true when not all clusters confirmed (task left in warning status).
     */
    default boolean changeTableRW(ShardTaskEntity task, Configuration configuration, MainProgress mp, boolean rw, String reason) {
        String rwMark = ShardingManager.get().notifyLimitTableRW(configuration.getRootDT().getAlias(), rw, reason);
        ZKWatichConfirmNotifier notifier = clusterTableRWConfirm(configuration.getEntitynumber(), rwMark);
        if (!notifier.isConfirmAll()) {
            setTaskWarningstatus(task, notifier, mp);
            return true;
        }
        mp.setProgressDesc_1(reason + ": " + configuration.getMainTable() + (rw ? " read/write" : " read/write limited"));
        mp.store(true);
        return false;
    }
}
